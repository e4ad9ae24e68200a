/*
 * Holds one invite target as a Kind, either email or SMS, plus its value string; each Kind carries
 * the string resource id for its label.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import jp.elbeza.ccnmsg.R;

public class InviteFriendDialogFragmentListItem {

	private static final String TAG = InviteFriendDialogFragmentListItem.class.getSimpleName();


	public enum Kind {
		EMAIL(R.string.l_common_mail),
		SMS(R.string.l_common_sms),
		;

		private int mLabelResourceId;

		private Kind(final int labelResourceId) {
			mLabelResourceId = labelResourceId;
		}

		public int getLabelResourceId() {
			return mLabelResourceId;
		}
	}


	/**
	 * Both fields are public and mutable, and the constructor stores them without any checks.
	 */
	public Kind kind;
	public String value;

	public InviteFriendDialogFragmentListItem(final Kind kind, final String value) {
		this.kind = kind;
		this.value = value;
	}

}
