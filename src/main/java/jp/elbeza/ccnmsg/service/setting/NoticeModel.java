/*
 * Pairs an invite URL string with a list of NewsData items.
 */
package jp.elbeza.ccnmsg.service.setting;

import java.util.ArrayList;

public class NoticeModel {
	
	public String inviteUrl;
	public ArrayList<NewsData> list;

}
