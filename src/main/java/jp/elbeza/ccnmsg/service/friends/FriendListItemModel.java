/*
 * Extends a friend record with the data a list row needs: update time, message counts, a Score for
 * sizing, a talk or group id, a type and participants. createFrom builds an instance from a plain
 * FriendModel, and the setters then fill the list fields. Score maps each level to dimension
 * resource ids for icon size and text size.
 */
package jp.elbeza.ccnmsg.service.friends;

import java.util.List;

import jp.elbeza.ccnmsg.R;

public class FriendListItemModel extends FriendModel
{
	private static final long serialVersionUID = -8607164212058378285L;
	private static final String TAG = FriendListItemModel.class.getSimpleName();
	private long mUpdated;	// 最終更新日時
	private int mTotalMessageCount;		// トータル通数
	private Score mScore;				// スコア
	private int mUnreadMeaageCount;		// 未読件数
	private String mTid;				// トーク画面idかグループIdを入れる

	private String mType;				// typeプロパティを保持
	/**
	 * Holds the same list object that was passed to setParameters or setParticipants; no copy is
	 * made.
	 */
	private List<FriendModel> participants;		// participantsプロパティを保持

	/**
	 * Copies the inherited fields one by one into a new instance. The list-specific fields stay at
	 * 0 or null until their setters run, and reference fields are shared with src rather than
	 * duplicated.
	 */
	public static FriendListItemModel createFrom(FriendModel src)
	{
		FriendListItemModel dest = new FriendListItemModel();
		dest.actiontype = src.actiontype;
		dest.changed = src.changed;
		dest.comment = src.comment;
		dest.frhist = src.frhist;
		dest.is_new_friend = src.is_new_friend;
		dest.local_nickname = src.local_nickname;
		dest.memberstatus = src.memberstatus;
		dest.nickname = src.nickname;
		dest.phonelist = src.phonelist;
		dest.photothumburl = src.photothumburl;
		dest.photourl = src.photourl;
		dest.portraitSize = src.portraitSize;
		dest.relation = src.relation;
		dest.ui_edit = src.ui_edit;
		dest.userkey = src.userkey;
		dest.versioncode = src.versioncode;
		return dest;
	}

	public long getUpdated() {
		return mUpdated;
	}

	public void setUpdated(long updated) {
		this.mUpdated = updated;
	}

	public int getTotalMessageCount() {
		return mTotalMessageCount;
	}

	public void setTotalMessageCount(int totalMessageCount) {
		this.mTotalMessageCount = totalMessageCount;
	}

	public Score getScore() {
		return mScore;
	}

	public void setScore(Score score) {
		this.mScore = score;
	}

	public int getUnreadMeaageCount() {
		return mUnreadMeaageCount;
	}

	public void setUnreadMeaageCount(int unreadMeaageCount) {
		this.mUnreadMeaageCount = unreadMeaageCount;
	}

	public String getTid() {
		return mTid;
	}

	public void setTid(String tid) {
		this.mTid = tid;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type)
	{
		mType = type;
	}

	public List<FriendModel> getParticipants() {
		return participants;
	}

	public void setParticipants(List<FriendModel> participants) {
		this.participants = participants;
	}

	/**
	 * Each level pairs an icon dimen id with a text dimen id: HIGHT uses the default dimens,
	 * MIDDLE the middle ones and LOW the small ones.
	 */
	public enum Score
	{
		HIGHT(R.dimen.friend_list_item_image_size_default, R.dimen.friend_list_item_image_size_default_text),
		MIDDLE(R.dimen.friend_list_item_image_size_middle, R.dimen.friend_list_item_image_size_middle_text),
		LOW(R.dimen.friend_list_item_image_size_small, R.dimen.friend_list_item_image_size_small_text);

		private int mIconSizeDimenResourceId;
		private int mTextSizeDimenResourceId;

		Score(int iconSizeDimenResourceId, int textSizeDimenResourceId)
		{
			mIconSizeDimenResourceId = iconSizeDimenResourceId;
			mTextSizeDimenResourceId = textSizeDimenResourceId;
		}

		/**
		 * Returns a resource id, not a size; the caller must resolve it through Resources to get
		 * pixels.
		 */
		public int getIconSizeDimenResourceId()
		{
			return mIconSizeDimenResourceId;
		}

		public int getTextSizeDimenResourceId()
		{
			return mTextSizeDimenResourceId;
		}
	}
}
