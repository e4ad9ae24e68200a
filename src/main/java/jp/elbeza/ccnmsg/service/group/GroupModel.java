/*
 * Holds one group's data, filled by Gson from server replies and by GroupDbManager from its local
 * table; memberstatus takes one of the status codes declared below.
 */
package jp.elbeza.ccnmsg.service.group;

import java.io.Serializable;

import jp.elbeza.ccnmsg.service.friends.UIEditHelper;

/**
 * グループ情報
 * Gsonパーサーにマッピングする
 *
 */
public class GroupModel extends UIEditHelper implements Serializable {
	/**
	 * Stored as the local table's primary key, so there is one row per group.
	 */
	public long			groupid;          
	public String		groupname;     
	public String		photourl;     
	public int			memCnt;				
	public String 		changed;		// 最終更新日時
	public String		tid;				// TalkID
	public boolean		is_new;				// 新着グループフラグ
	
	public String 		memberstatus;			// グループに対するステータス
	// M：メンバー。I：招待中
	// U：更新通知
	
	
	public final static String	STATUS_MEMBER = "M";
	public final static String	STATUS_INVITED = "I";
	public final static String	STATUS_UPDATED = "U";
}
