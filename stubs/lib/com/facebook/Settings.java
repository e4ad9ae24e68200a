// Stand-in (plain) for the Facebook Android SDK 3.x class com.facebook.Settings.
// Only the member the app calls; it does nothing and returns at once.
package com.facebook;

import android.content.Context;

/**
 * SDK settings. Install attribution is not published anywhere.
 */
public final class Settings {

	private Settings() { }

	/**
	 * Returns without publishing anything, where the Facebook SDK sends the install event to
	 * Facebook in the background.
	 */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
