/*
 * Serializable news item with a sequence number, type, action, text and start and end times; its
 * three ui_ flags default to false.
 */
package jp.elbeza.ccnmsg.service.setting;

import java.io.Serializable;

public class NewsData implements Serializable{

	/**
	 * Named values for type.
	 */
	public static final int NEWS_TYPE_NORMAL = 0;
	public static final int NEWS_TYPE_POPUP = 2;
	
	public int seq;
	public int type;
	public int action;
	public String title;
	public String contents;
	public long starttime;
	public long endtime;
	
	public boolean ui_visibility = false;
	public boolean ui_loaded = false;
	public boolean ui_new = false;
}
