// Stand-in (plain) for the Flurry Ads SDK class com.flurry.android.FlurryAds.
// Only the members the app calls; no ad is ever fetched or shown, and no listener call is made.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Ad calls. No ad is ever ready, so nothing is displayed.
 */
public final class FlurryAds {

	private FlurryAds() { }

	public static void setAdListener(FlurryAdListener listener) {
	}

	/**
	 * @return always false: there is no ad to display
	 */
	public static boolean displayAd(Context context, String adSpace, ViewGroup viewGroup) {
		return false;
	}

	/**
	 * @return always false: no ad is ever served
	 */
	public static boolean isAdReady(String adSpace) {
		return false;
	}

	/**
	 * Fetches nothing here, unlike Flurry, so no ad ever becomes ready or is shown.
	 */
	public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
	}

	public static void removeAd(Context context, String adSpace, ViewGroup viewGroup) {
	}
}
