/*
 * Shows an invite panel with the user's search id and three buttons, for copying the id or
 * inviting by email or SMS. onCreateDialog builds the window and routes all three buttons to
 * onClick. onActivityCreated fills the explanation text from the profile held by CocoDirector, and
 * each button handler reads that profile again when tapped.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.utility.Clipboard;
import jp.elbeza.sharelib.ShareUtility;

public class MoreFriendsDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = MoreFriendsDialogFragment.class.getSimpleName();

	public static final String DIALOG_TAG = MoreFriendsDialogFragment.class.getSimpleName();

	/**
	 * Set in onCreateDialog and filled in onActivityCreated, which runs later.
	 */
	private TextView mExpleinTextView;

	public static MoreFriendsDialogFragment newInstance() {
		MoreFriendsDialogFragment f = new MoreFriendsDialogFragment();
		return f;
	}

	public MoreFriendsDialogFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Dialog dialog = new Dialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Tapping outside the panel closes it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_fragment_more_friends);

		mExpleinTextView = (TextView) dialog.findViewById(R.id.explain_text_view);

		// All three buttons share this fragment as their listener, and onClick tells them apart by
		// view id.
		dialog.findViewById(R.id.copy_id_button).setOnClickListener(this);
		dialog.findViewById(R.id.invite_via_mail_button).setOnClickListener(this);
		dialog.findViewById(R.id.invite_via_sms_button).setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		CocoDirector cc = CocoDirector.getInstance();
		ProfileData profileData = cc.getProfileData();
		// With no profile the explanation keeps the layout's own text.
		if (profileData != null) {
			String id = profileData.searchId;
			String explain = getString(R.string.m_friend_list_pop_invite_friend, id);
			mExpleinTextView.setText(explain);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids other than the three buttons fall through and do nothing.
		switch (v.getId()) {
			case R.id.copy_id_button: {
				onCopyIdButtonClick();
			} break;
			case R.id.invite_via_mail_button: {
				onInviteViaEmailButtonClick();
			} break;
			case R.id.invite_via_sms_button: {
				onInviteViaSmsButtonClick();
			} break;
		}
	}

	private void onCopyIdButtonClick() {
		ProfileData profileData = CocoDirector.getInstance().getProfileData();
		if (profileData != null) {
			Context context = getActivity();

			// Copies the bare searchId, then confirms with a toast. Both steps are skipped when
			// there is no profile.
			Clipboard.copyText(context, profileData.searchId);

			Toast.makeText(context, R.string.m_friend_list_pop_id_copied, Toast.LENGTH_LONG).show();
		}
	}

	private void onInviteViaEmailButtonClick() {
		Context context = getActivity();

		CocoDirector cc = CocoDirector.getInstance();
		String url = cc.getInviteUrl();
		ProfileData profileData = cc.getProfileData();

		// Email needs both the invite URL and the profile, since the template takes the URL and
		// then the searchId.
		if (profileData != null && url != null) {
			String body = getString(R.string.m_invitation_message_for_email, url, profileData.searchId);
			ShareUtility.inviteViaEmal(context, body);

		}
	}

	private void onInviteViaSmsButtonClick() {
		Context context = getActivity();
		CocoDirector cc = CocoDirector.getInstance();
		ProfileData profileData = cc.getProfileData();
		if (profileData != null) {
			// The SMS message needs only the searchId, so this path does not check the invite URL.
			String message = context.getString(R.string.m_invitation_message_for_sms, profileData.searchId);
			ShareUtility.inviteViaSMS(context, message);
		}
	}
}
