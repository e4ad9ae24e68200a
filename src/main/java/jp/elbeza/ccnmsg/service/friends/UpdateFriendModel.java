/*
 * Carries only the user key of a friend to update.
 */
package jp.elbeza.ccnmsg.service.friends;

@SuppressWarnings("serial")
public class UpdateFriendModel{
	public String userkey;
}
