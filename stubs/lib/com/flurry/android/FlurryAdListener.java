// Stand-in (plain) for the Flurry Ads SDK interface com.flurry.android.FlurryAdListener.
// Only the methods the app implements; the FlurryAds stand-in never calls them.
package com.flurry.android;

/**
 * Callbacks about an ad space.
 */
public interface FlurryAdListener {

	void onAdClicked(String adSpace);

	void onAdClosed(String adSpace);

	void onAdOpened(String adSpace);

	void onApplicationExit(String adSpace);

	void onRenderFailed(String adSpace);

	void onRendered(String adSpace);

	void onVideoCompleted(String adSpace);

	boolean shouldDisplayAd(String adSpace, FlurryAdType adType);

	void spaceDidFailToReceiveAd(String adSpace);

	void spaceDidReceiveAd(String adSpace);
}
