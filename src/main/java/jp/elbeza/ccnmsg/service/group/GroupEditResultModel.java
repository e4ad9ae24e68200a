/*
 * Holds Gson-mapped fields of a group edit reply: image URLs and a success flag.
 */
package jp.elbeza.ccnmsg.service.group;

/**
 * グループ編集結果
 *
 */
public class GroupEditResultModel {
	public String		url;
	public String		thumb;
	public boolean 		editresult;	
}
