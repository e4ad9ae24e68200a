/*
 * Shared base behaviour for the app's Activity and FragmentActivity screens: passcode locking, a
 * close-all broadcast, GCM setup on restart and Flurry ad handling. The logic lives in static
 * helpers that both nested classes call from their lifecycle methods. A pause marks the app as
 * about to lock, a resume on any screen clears that mark, and a stop with the mark still set drops
 * the unlock. A locked resume opens InputPasscodeActivity for a result, which comes back through
 * processUnlockResult.
 */
package jp.elbeza.ccnmsg.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.GCMIntentService;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.utility.Facebook;
import jp.elbeza.ccnmsg.utility.Flurry;

/**
 * Holds only static members and nested classes; screens extend one of the two nested base classes.
 */
public class CocoBaseActivities {

	/**
	 * These flags are static and shared by every base activity, so the lock state spans the whole
	 * app and not one screen.
	 */
	private static boolean about_to_lock = false;
	private static boolean unlocked = false;
	private static boolean dont_lock = false;

	/**
	 * While this is set, stopping never clears the unlocked state; removeTemporaryUnlock must be
	 * called to lock again.
	 */
	public static void unlockTemporarily() {
		dont_lock = true;
	}

	/**
	 * Clearing the flag does not relock by itself; only the next stop that follows a pause does.
	 */
	public static void removeTemporaryUnlock() {
		dont_lock = false;
	}

	private static void handlePause() {
		// Set on every pause of any screen; it turns into a lock only if a stop comes before some
		// resume clears it.
		about_to_lock = true;
	}

	private static void handleResume(Activity activity) {
		// Once unlocked, later resumes skip the passcode check until handleStop clears the flag.
		if (!unlocked) {
			// When no passcode is set, the app counts as unlocked at once and returns early, so
			// about_to_lock is left as set by the last pause and publishInstallAsync is skipped on
			// this resume.
			if (!CocoBaseActivities.checkPasscode(activity)) {
				unlocked = true;
				return;
			} else {
				// Runs while the passcode screen is being started; a correct passcode runs it
				// again in processUnlockResult.
				CocoDirector.getInstance().checkMaintenance();
			}
		}
		// Reached when already unlocked or when the passcode screen was just started; in the
		// second case about_to_lock is cleared while unlocked is still false.
		about_to_lock = false;
		Facebook.publishInstallAsync(activity);
	}

	private static void handleStop() {
		// Locking needs both a pause with no resume in between and no temporary unlock in force,
		// so the stop that comes while moving between app screens normally does not lock, because
		// the next screen's resume clears about_to_lock first.
		if (!dont_lock && about_to_lock) {
			unlocked = false;
		}
	}

	/**
	 * Every CocoBaseActivity and CocoBaseFragmentActivity registers for this action in onCreate
	 * and finishes itself when it arrives, so this closes every live screen of the app.
	 */
	private static void closeAllActivities(Activity activity) {
		// The sender is itself a base activity with the same receiver, so it finishes too.
		activity.sendBroadcast(new Intent("jp.elbeza.ccnmsg.broadcast.close_activity"));
	}

	private static boolean checkPasscode(Activity activity) {
		// Returns true when the passcode screen was started and false when no passcode is set;
		// whether the entered passcode is correct arrives later in onActivityResult.
		boolean result = true;

		if (CocoDirector.getInstance().passcodeLocked()) {
			Intent intent = new Intent(activity, InputPasscodeActivity.class);
			intent.putExtra("ba_for_pass", true);
			// The launch is asynchronous, so this returns before the user enters anything.
			activity.startActivityForResult(intent, 37681);
		} else {
			result = false;
		}
		return result;
	}


	private static boolean processUnlockResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A true result tells the caller that the result was consumed and super.onActivityResult
		// must be skipped.
		boolean handled = true;

		// 37681 must match the request code used in checkPasscode; any other code is passed on to
		// the activity's own onActivityResult.
		if (requestCode == 37681) {
			// Cancelling the passcode screen sends the whole task to the back instead of
			// finishing, so unlocked stays false and the passcode is asked again on the next
			// resume.
			if (resultCode == Activity.RESULT_CANCELED) {
				activity.moveTaskToBack(true);
			} else {
				// With a non-cancel result, data is read without a null check, so the passcode
				// screen must always return an intent carrying "ba_passcode".
				String newcode = data.getStringExtra("ba_passcode");
				// On success both flags change together, so a later stop relocks only after
				// another pause.
				if (CocoDirector.getInstance().checkPasscode(newcode)) {
					unlocked = true;
					about_to_lock = false;
					CocoDirector.getInstance().checkMaintenance();
				} else {
					// A wrong passcode is handled like a cancel: unlocked stays false, so the next
					// resume asks again.
					activity.moveTaskToBack(true);
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	private static void handleRestart() {
		GCMIntentService.setSenderId("YOUR_GCM_SENDER_ID");
		// Runs on every restart of any screen; startGCM registers only when no id is held yet and
		// otherwise just caches the existing id.
		CommonServiceLocator.getInstance().startGCM();
	}

	private static void handleApplicationExit(Activity activity, FrameLayout adLayout) {
	}

	private static List<ActivityManager.RunningTaskInfo> getRunningTaskInfo(Activity activity) {
		final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first 100 tasks are inspected.
		return activityManager.getRunningTasks(100);
	}

	/**
	 * Returns true only if some task whose base activity's package starts with this app's package
	 * holds exactly one activity; otherwise, including for an empty task list, it returns false.
	 */
	private static boolean isLastActivity(Activity activity) {
		boolean result = true;

		List<ActivityManager.RunningTaskInfo> runningTasks = CocoBaseActivities.getRunningTaskInfo(activity);
		final String packageName = activity.getPackageName();

		for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
			// This is a prefix match, so a base package whose name merely begins with this package
			// name also counts.
			String com = runningTaskInfo.baseActivity.getPackageName();
			if (!com.startsWith(packageName)) {
				continue;
			}

			final int size = runningTaskInfo.numActivities;
			// The first matching task with exactly one activity ends the search; a matching task
			// with more activities is passed over.
			if (size == 1) {
				return result;
			}
		}

		return false;
	}

	public static class CocoBaseActivity extends Activity implements FlurryAdListener {

		protected FrameLayout mFlurryAdLayout;

		private BroadcastReceiver closeMe = null;

		private void registerToCloseAll() {

			closeMe = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Finishing is all the receiver does.
					finish();
				}
			};

			final IntentFilter filter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.close_activity");
			// Registered per instance and kept until onDestroy, so a stopped screen in the back
			// stack still closes on the broadcast.
			registerReceiver(closeMe, filter);
		}

		protected void closeAll() {
			CocoBaseActivities.closeAllActivities(this);
		}

		protected boolean isLocked() {
			// Reads the shared static flag, so every screen reports the same lock state.
			return !CocoBaseActivities.unlocked;
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();

			if (closeMe != null) {
				unregisterReceiver(closeMe);
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The close-all receiver is registered before super.onCreate, so onDestroy unregisters
			// it only when it is non-null.
			registerToCloseAll();
			super.onCreate(savedInstanceState);
			// Each instance gets a new empty layout, which the ad helper calls below receive.
			mFlurryAdLayout = new FrameLayout(this);
		}

		@Override
		protected void onPause() {
			// The pause is noted before the framework pause; handleStop later decides whether to
			// lock.
			CocoBaseActivities.handlePause();
			super.onPause();
		}

		@Override
		protected void onResume() {
			// This may start the passcode screen before super.onResume runs.
			CocoBaseActivities.handleResume(this);
			super.onResume();
		}

		@Override
		protected void onStop() {
			super.onStop();

			// Runs after super.onStop so that the lock decision follows the stop itself.
			CocoBaseActivities.handleStop();

			// The ad is removed and the Flurry session ended on every stop, pairing with the start
			// in onStart.
			Flurry.removeAd(this, mFlurryAdLayout);
			Flurry.end(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// The session is started and this screen set as ad listener on every start, pairing
			// with the end in onStop.
			Flurry.start(this);
			Flurry.setAdListener(this);
		}

		@Override
		protected void onRestart() {
			// Runs before super.onRestart, so GCM setup happens each time a stopped screen comes
			// back.
			CocoBaseActivities.handleRestart();
			super.onRestart();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (!CocoBaseActivities.processUnlockResult(this, requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		public void onAdClicked(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onAdClosed(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onAdOpened(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onApplicationExit(String adSpace) {
			CocoBaseActivities.handleApplicationExit(this, mFlurryAdLayout);
		}

		@Override
		public void onRenderFailed(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onRendered(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onVideoCompleted(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
			// Allows ads of every type in every space.
			return true;
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
			DebugManager.logd(adSpace);
		}

		/**
		 * A received ad is not shown by this class.
		 */
		@Override
		public void spaceDidReceiveAd(String adSpace) {
		}

		@Override
		public void onBackPressed() {
			// Checked before super.onBackPressed, while this activity is still counted in its
			// task.
			boolean isLastActivity = CocoBaseActivities.isLastActivity(this);
			if (isLastActivity) {
				// The timer finishes this activity after 500 ms, giving the fetched ad that long
				// before the screen goes away; super.onBackPressed still runs right after.
				TimeOutCountDownTimer timer = new TimeOutCountDownTimer(this);
				timer.start();

				// The fetch begins after the timer starts, so the 500 ms also covers the fetch.
				Flurry.fetchAd(this, mFlurryAdLayout);
			}

			super.onBackPressed();
		}
	}

	public static class CocoBaseFragmentActivity extends FragmentActivity implements FlurryAdListener {

		protected FrameLayout mFlurryAdLayout;

		private BroadcastReceiver closeMe = null;

		private void registerToCloseAll() {

			closeMe = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};

			final IntentFilter filter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.close_activity");
			registerReceiver(closeMe, filter);
		}

		protected void closeAll() {
			CocoBaseActivities.closeAllActivities(this);
		}

		protected boolean isLocked() {
			return !CocoBaseActivities.unlocked;
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();

			if (closeMe != null) {
				unregisterReceiver(closeMe);
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Same order as in CocoBaseActivity: the receiver is registered first, then the
			// framework create runs.
			registerToCloseAll();
			super.onCreate(savedInstanceState);
			mFlurryAdLayout = new FrameLayout(this);
		}

		@Override
		protected void onPause() {
			CocoBaseActivities.handlePause();
			super.onPause();
		}

		@Override
		protected void onResume() {
			CocoBaseActivities.handleResume(this);
			super.onResume();
		}

		@Override
		protected void onStop() {
			super.onStop();

			// The lock decision follows the framework stop, as in CocoBaseActivity.
			CocoBaseActivities.handleStop();

			Flurry.removeAd(this, mFlurryAdLayout);
			Flurry.end(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
			Flurry.start(this);
			Flurry.setAdListener(this);
		}

		@Override
		protected void onRestart() {
			CocoBaseActivities.handleRestart();
			super.onRestart();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (!CocoBaseActivities.processUnlockResult(this, requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		public void onAdClicked(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onAdClosed(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onAdOpened(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onApplicationExit(String adSpace) {
			// This variant logs the exit before calling the shared handler.
			DebugManager.logd(adSpace);

			CocoBaseActivities.handleApplicationExit(this, mFlurryAdLayout);
		}

		@Override
		public void onRenderFailed(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onRendered(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void onVideoCompleted(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
			return true;
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
			DebugManager.logd(adSpace);
		}

		@Override
		public void spaceDidReceiveAd(String adSpace) {
			// Unlike CocoBaseActivity, this class shows a received ad at once.
			Flurry.displayAd(this, mFlurryAdLayout);
		}

		@Override
		public void onBackPressed() {
			boolean isLastActivity = CocoBaseActivities.isLastActivity(this);
			if (isLastActivity) {
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				int fragmentStackCount = fragmentManager.getBackStackEntryCount();
				// Only with an empty fragment back stack does back on the last screen start the ad
				// timeout; the framework back handling is then skipped, and the timer finishes the
				// activity after 500 ms.
				if (fragmentStackCount == 0) {
					TimeOutCountDownTimer timer = new TimeOutCountDownTimer(this);
					timer.start();

					Flurry.fetchAd(this, mFlurryAdLayout);
					return;
				}
			}

			// Reached on any screen that is not last, or on the last one with fragments still
			// stacked, where the framework pops the top entry.
			super.onBackPressed();
		}
	}

	/**
	 * Holds the activity weakly so a pending timer does not keep a destroyed activity alive; if it
	 * has been collected, onFinish does nothing.
	 */
	private static class TimeOutCountDownTimer extends CountDownTimer {

		WeakReference<Activity> mActivityReference;

		private static final long FLURRY_AD_TIMEOUT = 500L;
		private static final long TICK_INTERVAL = 500L;

		public TimeOutCountDownTimer(Activity activity) {
			// With the tick interval equal to the total time, the countdown runs 500 ms and then
			// calls onFinish.
			super(FLURRY_AD_TIMEOUT, TICK_INTERVAL);
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void onFinish() {
			Activity activity = mActivityReference.get();
			if (activity != null) {
				// finish is called even if the activity is already finishing, for example after
				// the framework back press in CocoBaseActivity.
				activity.finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
