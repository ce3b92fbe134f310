// Stand-in for the Flurry ads SDK's ad size, the one the native MSDK asks for when it fetches an ad.
package com.flurry.android;

public enum FlurryAdSize {
	BANNER_TOP,
	BANNER_BOTTOM,
	FULLSCREEN
}
