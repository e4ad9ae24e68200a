/*
 * Serializable holder for a single flag marking group edit mode.
 */
package jp.elbeza.ccnmsg.service.friends;

import java.io.Serializable;

public class UIEditHelper implements Serializable {
	
	/**
	* グループ編集フラグ
	*/
	public boolean ui_edit;
}
