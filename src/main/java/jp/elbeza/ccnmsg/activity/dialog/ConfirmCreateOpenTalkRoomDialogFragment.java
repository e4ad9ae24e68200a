/*
 * Asks whether to join the open talk room whose id is stored in preferences, keeping at most one
 * instance under DIALOG_TAG. A positive answer invites the current user's userkey into that thread
 * through a TalkThread. On success it refreshes the thread from the server, sets the
 * open-talk-created preference and sends a broadcast. Any dismissal, whether positive, negative or
 * back, records the first-time confirmation as done.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.talk.TalkThread;

import org.json.JSONArray;

public class ConfirmCreateOpenTalkRoomDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String TAG = ConfirmCreateOpenTalkRoomDialogFragment.class.getSimpleName();

	private static final String DIALOG_TAG = ConfirmCreateOpenTalkRoomDialogFragment.class.getSimpleName();
	/**
	 * Argument key for the message string resource; when it is 0 or missing, the dialog shows only
	 * its buttons.
	 */
	private static final String ARG_PARAM_MESSAGE_RESOURCE_ID = "arg_param_message_resource_id";

	private int mMessageResourceId;


	/**
	 * Returns the fragment under DIALOG_TAG only when it is this class; a missing fragment or one
	 * of another type gives null.
	 */
	public static ConfirmCreateOpenTalkRoomDialogFragment findMe(final FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
		if (fragment == null || !(fragment instanceof ConfirmCreateOpenTalkRoomDialogFragment)) {
			fragment = null;
		}
		return (ConfirmCreateOpenTalkRoomDialogFragment) fragment;
	}

	/**
	 * dismissAllowingStateLoss lets this run even after the host has saved its state.
	 */
	public static void hideMe(final FragmentManager fragmentManager) {
		final ConfirmCreateOpenTalkRoomDialogFragment fragment = findMe(fragmentManager);
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Hiding first means a repeated call replaces the dialog instead of stacking a second one.
	 */
	public static void showMe(final FragmentManager fragmentManager, final int messageResourceId) {
		hideMe(fragmentManager);

		final ConfirmCreateOpenTalkRoomDialogFragment dialog = newInstance(messageResourceId);
		dialog.show(fragmentManager, DIALOG_TAG);
	}


	/**
	 * The message id travels in the arguments, so it survives when the framework recreates the
	 * fragment through the empty constructor.
	 */
	public static ConfirmCreateOpenTalkRoomDialogFragment newInstance(final int messageResourceId) {
		final Bundle args = new Bundle();
		args.putInt(ARG_PARAM_MESSAGE_RESOURCE_ID, messageResourceId);

		final ConfirmCreateOpenTalkRoomDialogFragment fragment = new ConfirmCreateOpenTalkRoomDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public ConfirmCreateOpenTalkRoomDialogFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			mMessageResourceId = args.getInt(ARG_PARAM_MESSAGE_RESOURCE_ID, 0);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.talk_opentalk_confirm_yes, this);
		builder.setNegativeButton(R.string.talk_opentalk_confirm_no, this);
		// Only a positive id is set as the message; the default 0 leaves the dialog without one.
		if (mMessageResourceId > 0) {
			builder.setMessage(mMessageResourceId);
		}

		final Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Both buttons report here. AlertDialog closes itself after a button click, and the negative
	 * path calls dismiss as well.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				onNegativeButtonClick();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				onPositiveButtonClick();
				break;

			default:
				break;
		}
	}

	/**
	 * With no stored open talk id, nothing is sent and the dialog just closes.
	 */
	private void onPositiveButtonClick() {
		final Context context = getActivity();

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		final String tid = sharedPreferences.getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");
		if (TextUtils.isEmpty(tid)) {
			return;
		}

		// 自分の userkey で OpenTalk に joinする。
		final String myUserKey = CocoDirector.getInstance().getMyUserkey();

		// senders is a JSON array with exactly one entry, the current user's key.
		final List<String> senders = new ArrayList<String>();
		senders.add(myUserKey);
		final JSONArray jsonArray = new JSONArray(senders);
		final TalkThread talkThread = new TalkThread("/rpc/talk/thread/invite");
		talkThread.addParam("tid", tid);
		talkThread.addParam("senders", jsonArray);
		// On failure the listener does nothing, so the created flag stays unset and no broadcast
		// goes out. It uses the context captured at click time, not the fragment.
		talkThread.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if(result.isSuccess()){
					CocoDirector.checkThreadFromServer(context, null, null, tid);

					// OpenTalk 作成済みフラグを保存。
					final SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("jp.elbeza.ccnmsg.pref.open_talk_created", true);
					// commit writes synchronously, so the flag is already stored when broadcast
					// receivers run.
					editor.commit();

					// OpenTalk 作成をブロードキャスト。
					final Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast_create_open_talk_room");
					context.sendBroadcast(intent);
				}
			}
		});
		talkThread.start();
	}

	private void onNegativeButtonClick() {
		dismiss();
	}

	/**
	 * onDismiss runs however the dialog closes, so the first-time flag is cleared whatever the
	 * answer was.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		final Context context = getActivity();

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// 初回確認済みとして保存。
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("jp.elbeza.ccnmsg.pref.confirm_first_time", false);
		editor.commit();

		super.onDismiss(dialog);
	}
}
