package jp.elbeza.ccnmsg.service.friends;

/**
 * Relation codes are server values, not ordered ranks; banned is -1, which is also FriendModel's
 * default relation.
 */
public class FriendDataConstants {
	// User relation
		/** relation : blocked */
		public static final int RELATION_BLOCKED = 0;

		/** relation : none of relation */
		public static final int RELATION_NONE = 100;

		/** relation : friend */
		public static final int RELATION_FRIEND = 10;

		/** relation : favorite of friend */
		public static final int RELATION_FAVORITE = 20;

		/** relation : Reported user */
		public static final int RELATION_REPORTED = 48375;

		/** relation : retired user */
		public static final int RELATION_RETIRED = 245;

		/** relation : banned user */
		public static final int RELATION_BANNED = -1;

		/** relation : hidden user */
		public static final int RELATION_HIDDEN = 99;

		/** relation : myself info */
		public static final int RELATION_MYSELF = 200;
		
	// Actiontype defines:
		public static final String FRIEND_STATE_UNBLOCK = "UB";
		/**
		 * Action codes sent as friendstate by FriendThread.changefriendstate.
		 */
		public static final String FRIEND_STATE_BLOCK = "B";
		public static final String FRIEND_STATE_FAVORITE = "FF";
		public static final String FRIEND_STATE_FRIEND = "F";

		public static final String FRIEND_STATE_BAN = "BD";
}
