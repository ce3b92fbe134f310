// Stand-in for the Flurry ads SDK's listener interface: the events FlurryAds reports for an ad space.
package com.flurry.android;

public interface FlurryAdListener {
	void onAdClicked(String adSpaceName);
	void onAdClosed(String adSpaceName);
	void onAdOpened(String adSpaceName);
	void onApplicationExit(String adSpaceName);
	void onRenderFailed(String adSpaceName);
	boolean shouldDisplayAd(String adSpaceName, FlurryAdType type);
	void spaceDidFailToReceiveAd(String adSpaceName);
	void spaceDidReceiveAd(String adSpaceName);
	void onVideoCompleted(String adSpaceName);
	void onRendered(String adSpaceName);
}
