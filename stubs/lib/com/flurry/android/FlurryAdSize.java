// Stand-in (plain) for the Flurry Ads SDK enum com.flurry.android.FlurryAdSize.
// Only the constant the app uses.
package com.flurry.android;

/**
 * Size of an ad.
 */
public enum FlurryAdSize {
	FULLSCREEN
}
