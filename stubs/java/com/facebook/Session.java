// Stand-in for the Facebook SDK 3 session: login through an activity started for result, token cached per app id.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		/**
		 * A null applicationId is kept as it is here, and the token cache is then named with
		 * "null"; the SDK's builder falls back to the app id in the manifest metadata and throws
		 * when there is none.
		 */
		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		final Activity activity;
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		/** Only the Facebook login activity is played here, so every behaviour logs in the same way. */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}
	}

	public static final class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			this.permissions = permissions;
		}
	}

	private final String applicationId;
	private final SharedPreferences tokenCache;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> permissions = new CopyOnWriteArrayList<String>();
	private volatile SessionState state;
	private volatile String accessToken;
	private OpenRequest pendingRequest;

	Session(Context context, String applicationId) {
		this.applicationId = applicationId;
		tokenCache = context.getSharedPreferences("com.facebook.TokenCache." + applicationId, Context.MODE_PRIVATE);
		accessToken = tokenCache.getString("token", null);
		permissions.addAll(Arrays.asList(TextUtils.split(tokenCache.getString("permissions", ""), ",")));
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		for (String permission : request.permissions)
			if (permission.startsWith("publish_"))
				throw new FacebookException("Cannot pass a publish permission (" + permission + ") to a request for read authorization");
		open(request, false);
	}

	public void openForPublish(OpenRequest request) {
		open(request, true);
	}

	private void open(OpenRequest request, boolean publish) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that has already been opened.");
		if (state == SessionState.CREATED_TOKEN_LOADED && permissions.containsAll(request.permissions)) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		authorize(request, publish);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!state.isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		authorize(request, true);
	}

	private void authorize(OpenRequest request, boolean publish) {
		pendingRequest = request;
		Intent login = new Intent().setClassName(request.activity, "com.facebook.LoginActivity")
				.putExtra("client_id", applicationId)
				.putExtra("scope", TextUtils.join(",", request.permissions))
				.putExtra("publish", publish);
		request.activity.startActivityForResult(login, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/** Completes the pending login from the login activity's result: RESULT_OK with an "access_token" extra opens the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		OpenRequest request = pendingRequest;
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || request == null)
			return false;
		pendingRequest = null;
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			for (String permission : request.permissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
			tokenCache.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).commit();
			setState(state.isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
		} else {
			FacebookException error = resultCode == Activity.RESULT_CANCELED ? new FacebookOperationCanceledException("Log in attempt cancelled.")
					: new FacebookException("Log in attempt failed.");
			setState(state.isOpened() ? state : SessionState.CLOSED_LOGIN_FAILED, error);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		tokenCache.edit().clear().commit();
		accessToken = null;
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	/**
	 * Callbacks run at once on the calling thread, before the call that changed the state returns;
	 * the SDK hands them to a handler or executor instead.
	 */
	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : callbacks)
			callback.call(this, newState, exception);
	}
}
