// Stand-in for the Flurry ads SDK's ad type: a banner inside the view group or a full screen takeover.
package com.flurry.android;

public enum FlurryAdType {
	BANNER,
	TAKEOVER
}
