// Stand-in (plain) for the Flurry Ads SDK enum com.flurry.android.FlurryAdType.
// The app only uses it as a parameter type.
package com.flurry.android;

/**
 * Kind of an ad.
 */
public enum FlurryAdType {
	WEB_BANNER,
	WEB_TAKEOVER,
	VIDEO_TAKEOVER
}
