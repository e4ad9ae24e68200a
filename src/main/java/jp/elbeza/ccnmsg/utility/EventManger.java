/*
 * Reads the saved event key and period from the default shared preferences. Only for the
 * friend-invite event, and only while the current time lies in that period, it posts
 * EventConfirmDialogFragment.showMe to the UI thread.
 */
package jp.elbeza.ccnmsg.utility;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import jp.elbeza.ccnmsg.activity.dialog.EventConfirmDialogFragment;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.service.event.EventThread;

/**
 * Shows the dialogs of server-side events saved by EventThread.EventInfoThreadHander.
 */
public class EventManger {

	private static final String TAG = EventManger.class.getSimpleName();

	/**
	 * Shows the event confirmation dialog when the saved event is the friend-invite event and now
	 * is within its period. May be called from a worker thread.
	 */
	public static void showInviteFriendEventDialog(final Activity activity, final FragmentManager fragmentManager) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final String eventKey = prefs.getString(COCO_Variables.PREF_KEY_EVENT_KEY, "");
		final long startTime = prefs.getLong(COCO_Variables.PREF_KEY_EVENT_START_TIME, 0L);
		// With no saved period both bounds fall back to 0, and any current time is above an end of
		// 0, so nothing is shown.
		final long endTime = prefs.getLong(COCO_Variables.PREF_KEY_EVENT_END_TIME, 0L);
		final long now = System.currentTimeMillis();

		// Both bounds are inclusive: with start 1000 and end 2000, a now of 2000 still shows the
		// dialog and a now of 2001 does not.
		if (!EventThread.EventKey.FRIEND_INVITE.getKey().equals(eventKey) || now < startTime || now > endTime) {
			return;
		}

		// The fragment manager must be used on the UI thread, so the dialog is posted there;
		// runOnUiThread runs it at once when the call is already on that thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EventConfirmDialogFragment.showMe(fragmentManager);
			}
		});
	}
}
