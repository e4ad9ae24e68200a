/*
 * Holds a geoid string and an array of FriendModel results.
 */
package jp.elbeza.ccnmsg.service.setting;

import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class GeoResultModel {
	
	public String geoid;
	public FriendModel[] data;
	
}
