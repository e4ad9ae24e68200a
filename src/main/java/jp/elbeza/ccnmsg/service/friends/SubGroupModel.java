/*
 * Holds a friend group's title, base index and child edit-flag holders.
 */
package jp.elbeza.ccnmsg.service.friends;

import java.util.List;

/**
 * @brief フレンドグループView表示用のモデル<br/>
 */
public class SubGroupModel {
	public String title;
	public int base_index;
	public List<UIEditHelper> children;
}
