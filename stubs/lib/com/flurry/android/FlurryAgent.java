// Stand-in (plain) for the Flurry Analytics SDK class com.flurry.android.FlurryAgent.
// Only the members the app calls; nothing is recorded or sent anywhere.
package com.flurry.android;

import android.content.Context;

/**
 * Analytics session and event calls. Every call is accepted and dropped.
 */
public final class FlurryAgent {

	private FlurryAgent() { }

	public static void setReportLocation(boolean reportLocation) {
	}

	/**
	 * Unlike Flurry, no session starts and no event is ever sent.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}
}
