/*
 * Sends the Facebook SDK's install report for the app id that is read from the app_id string
 * resource of the given context.
 */
package jp.elbeza.ccnmsg.utility;

import android.content.Context;

import com.facebook.Settings;

import jp.elbeza.ccnmsg.R;

/**
 * Facebook SDK calls.
 */
public class Facebook {

	private static final String TAG = Facebook.class.getSimpleName();

	/**
	 * Reports the app install to Facebook (install attribution); the SDK sends it in the
	 * background.
	 */
	public static void publishInstallAsync(Context context) {
		Settings.publishInstallAsync(context, context.getString(R.string.app_id));
	}
}
