// Stand-in for the Facebook SDK 3 native share dialogs: handed to the Facebook app through an activity started for result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.model.OpenGraphAction;

public class FacebookDialog {

	private static final int DEFAULT_REQUEST_CODE = 0xfacf;

	public enum ShareDialogFeature {
		SHARE_DIALOG, PHOTOS
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	/** The share dialogs are shown by the Facebook app, so they can be presented only when it is installed. */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		// The features are ignored in this stub, unlike the SDK, which also checks that the
		// installed Facebook app supports each requested feature.
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean("com.facebook.platform.extra.DID_COMPLETE");
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
	}

	private final Activity activity;
	private final Intent intent;
	private final int requestCode;

	private FacebookDialog(Activity activity, String action, Bundle params, int requestCode) {
		this.activity = activity;
		this.intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana")
				.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", action).putExtras(params);
		this.requestCode = requestCode;
	}

	public PendingCall present() {
		activity.startActivityForResult(intent, requestCode);
		return new PendingCall(requestCode);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle params = new Bundle();
		private int requestCode = DEFAULT_REQUEST_CODE;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		private ShareDialogBuilder set(String name, String value) {
			params.putString(name, value);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return set("link", link);
		}

		public ShareDialogBuilder setPicture(String picture) {
			return set("picture", picture);
		}

		public ShareDialogBuilder setName(String name) {
			return set("name", name);
		}

		public ShareDialogBuilder setCaption(String caption) {
			return set("caption", caption);
		}

		public ShareDialogBuilder setDescription(String description) {
			return set("description", description);
		}

		public ShareDialogBuilder setPlace(String place) {
			return set("place", place);
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, "com.facebook.platform.action.request.FEED_DIALOG", params, requestCode);
		}
	}

	public static class OpenGraphActionDialogBuilder {
		private final Activity activity;
		private final Bundle params = new Bundle();

		public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String previewPropertyName) {
			this.activity = activity;
			params.putString("com.facebook.platform.extra.ACTION", action.getInnerJSONObject().toString());
			params.putString("com.facebook.platform.extra.PREVIEW_PROPERTY_NAME", previewPropertyName);
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, "com.facebook.platform.action.request.OGACTION_PUBLISH_DIALOG", params, DEFAULT_REQUEST_CODE);
		}
	}
}
