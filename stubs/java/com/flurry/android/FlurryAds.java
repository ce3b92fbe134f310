// Stand-in for the Flurry ads service: fetches a placeholder ad view per space and reports the listener events.
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FlurryAds {

	private static FlurryAdListener listener;
	private static final Map<String, View> fetched = new HashMap<String, View>();

	public static void setAdListener(FlurryAdListener adListener) {
		listener = adListener;
	}

	/** Fetches an ad for the space: a placeholder view (the ad, then an X closing it), kept until displayed. */
	public static void fetchAd(Context context, final String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
		if (context == null || viewGroup == null || size == null) {
			listener.spaceDidFailToReceiveAd(adSpace);
			return;
		}
		final LinearLayout ad = new LinearLayout(context);
		TextView body = new TextView(context);
		body.setText(adSpace);
		body.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onAdClicked(adSpace);
			}
		});
		Button close = new Button(context);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ViewGroup) ad.getParent()).removeView(ad);
				listener.onAdClosed(adSpace);
			}
		});
		ad.addView(body);
		ad.addView(close);
		ad.setTag(size);
		fetched.put(adSpace, ad);
		listener.spaceDidReceiveAd(adSpace);
	}

	/** Shows the ad fetched for the space in the view group, once. */
	public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
		View ad = fetched.get(adSpace);
		if (ad == null || viewGroup == null) {
			listener.onRenderFailed(adSpace);
			return;
		}
		FlurryAdType type = ad.getTag() == FlurryAdSize.FULLSCREEN ? FlurryAdType.TAKEOVER : FlurryAdType.BANNER;
		if (!listener.shouldDisplayAd(adSpace, type))
			return;
		fetched.remove(adSpace);
		viewGroup.addView(ad);
		listener.onRendered(adSpace);
		listener.onAdOpened(adSpace);
	}
}
