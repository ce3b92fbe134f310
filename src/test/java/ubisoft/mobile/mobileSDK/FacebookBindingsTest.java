/*
 * Robolectric tests that drive the static entry points of FacebookBindings and
 * FacebookBindingsCommunication on a freshly launched GoogleCustomActivity, then check what comes
 * out. Results are read in four places: the callbacks recorded by NativeHost, the activities
 * started for result, the WebDialog last shown, and the events kept by AppEventsLogger. A login or
 * permission prompt is answered by handing FacebookBindings.onActivityResult the default authorize
 * request code. Some callbacks and login starts come from other threads, so the helpers poll with
 * short sleeps. The helpers also idle the main looper before reading results.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.calranor.msdk.GoogleCustomActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import msdk.host.HostExample;
import msdk.host.NativeHost;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;
import ubisoft.mobile.mobileSDK.social.facebook.FacebookBindingsCommunication;
import ubisoft.mobile.mobileSDK.social.msdk_UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookBindingsTest {

	/**
	 * Application id passed to every binding call in these tests.
	 */
	private static final String APP = "1234567890";

	/**
	 * Replaced before each test; its shadow supplies the activities the bindings started.
	 */
	private GoogleCustomActivity activity;

	@Before
	public void setUp() {
		// The device must be prepared before the game is launched. launchGame clears the recorded
		// native calls after SetGameActivity, so the callback counts in every test start at zero.
		HostExample.prepareDevice();
		activity = HostExample.launchGame(GoogleCustomActivity.class);
		// Events logged by a previous test would otherwise shift the indexes read in
		// appEventsAreLoggedWithTheirValueAndParams.
		AppEventsLogger.clearEvents();
	}

	/** The activity the code started for result (a Graph request starts it from its own thread). */
	private ShadowActivity.IntentForResult started() throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep, roughly five seconds.
		// getNextStartedActivityForResult removes the entry it returns, so successive calls see
		// successive starts.
		for (int i = 0; i < 500; i++) {
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null)
				return started;
			Thread.sleep(10);
		}
		// Reached only if nothing was started within the polling window.
		throw new AssertionError("no activity started");
	}

	/** The Facebook login activity answers; the game activity forwards the result as the native MSDK does. */
	private void answerLogin(int resultCode, String token) throws InterruptedException {
		// The started activity must be the Facebook login, identified by its request code.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, started().requestCode);
		// A token gives a success answer with access_token set; a null token gives an error answer
		// with access_denied.
		Intent data = token != null ? new Intent().putExtra("access_token", token) : new Intent().putExtra("error", "access_denied");
		FacebookBindings.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode, data);
	}

	/** The arguments of the native callback's calls once there are n of them. */
	private static List<Object> call(String method, int n) throws InterruptedException {
		// awaitCall waits for at least n calls. The following check demands exactly n, so an extra
		// or duplicated callback fails the test.
		Object[] args = HostExample.awaitCall(method, n);
		assertEquals(n, NativeHost.calls(method).size());
		return Arrays.asList(args);
	}

	private static WebDialog shownDialog() {
		// The dialog is shown from a posted task, so the main looper is idled before the latest
		// dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void loginAutoConnectLogoutAndPermissions() throws Exception {
		// No session exists yet, so auto-connect reports fail with a null token. In these
		// assertions the third argument is true for FacebookAutoConnect and false for
		// FacebookAuthorize.
		FacebookBindings.FacebookAutoConnect(APP);
		assertEquals(Arrays.asList((Object) "fail", null, true), call("FacebookCallback", 1));

		FacebookBindings.FacebookAuthorize(APP, "email");
		answerLogin(Activity.RESULT_OK, "token-1");
		assertEquals(Arrays.asList((Object) "success", "token-1", false), call("FacebookCallback", 2));
		assertEquals(Collections.singletonList("email"), FacebookBindings.GetUserPermissions());

		// With an open session, auto-connect starts no login activity and reports the existing
		// token.
		FacebookBindings.FacebookAutoConnect(APP);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList((Object) "success", "token-1", true), call("FacebookCallback", 3));

		// Logout empties the permission list, and the next auto-connect fails again.
		FacebookBindings.FacebookLogout();
		assertTrue(FacebookBindings.GetUserPermissions().isEmpty());
		FacebookBindings.FacebookAutoConnect(APP);
		assertEquals(Arrays.asList((Object) "fail", null, true), call("FacebookCallback", 4));
	}

	@Test
	public void cancelledLoginFailsAndPublishPermissionOpensForPublish() throws Exception {
		FacebookBindings.FacebookAuthorize(APP, "email");
		// A cancelled login yields fail with a null token and no permissions.
		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList((Object) "fail", null, false), call("FacebookCallback", 1));

		// Requesting only publish_actions leaves that as the single granted permission.
		FacebookBindings.FacebookAuthorize(APP, "publish_actions");
		answerLogin(Activity.RESULT_OK, "token-2");
		assertEquals(Arrays.asList((Object) "success", "token-2", false), call("FacebookCallback", 2));
		assertEquals(Collections.singletonList("publish_actions"), FacebookBindings.GetUserPermissions());
	}

	@Test
	public void graphRequestsAndPublishPermissionRetry() throws Exception {
		FacebookBindings.FacebookAuthorize(APP, "email");
		answerLogin(Activity.RESULT_OK, "token-3");
		// Seeds the Graph object at path "me". A GET on it reports true, the object's JSON text,
		// and the request id 1 unchanged.
		Request.putObject("me", new JSONObject().put("name", "Ana"));
		FacebookBindings.GraphAPIRequest("me", new Bundle(), null, "GET", (byte) 1);
		assertEquals(Arrays.asList((Object) true, "{\"name\":\"Ana\"}", (byte) 1), call("GraphAPICallback", 1));
		// An unknown path reports false with an empty body, still echoing id 2.
		FacebookBindings.GraphAPIRequest("nobody", new Bundle(), null, "GET", (byte) 2);
		assertEquals(Arrays.asList((Object) false, "", (byte) 2), call("GraphAPICallback", 2));

		// Writes a 4×3 PNG into the cache dir to upload as a photo.
		File image = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bundle params = new Bundle();
		params.putString("message", "My castle");
		Bundle binary = new Bundle();
		// The binary bundle maps a parameter name to a file path; the file is read and sent in
		// place of the path.
		binary.putString("source", image.getPath());
		// Only "email" is granted, so this POST first starts a second login for publish
		// permission, answered with token-4. Only then is the callback made.
		FacebookBindings.GraphAPIRequest("me/photos", params, binary, "POST", (byte) 3);
		answerLogin(Activity.RESULT_OK, "token-4");
		List<Object> posted = call("GraphAPICallback", 3);
		assertEquals(Arrays.asList((Object) true, (byte) 3), Arrays.asList(posted.get(0), posted.get(2)));
		// The response carries the id of the stored photo object, which is looked up to inspect
		// what was sent.
		JSONObject photo = Request.getObject(new JSONObject((String) posted.get(1)).getString("id"));
		assertEquals("My castle", photo.getString("message"));
		JSONArray source = photo.getJSONArray("source");
		// The uploaded bytes are stored as a JSON array of ints and are turned back into a byte
		// array here.
		byte[] jpeg = new byte[source.length()];
		for (int i = 0; i < jpeg.length; i++)
			jpeg[i] = (byte) source.getInt(i);
		// Bytes FF D8, read low byte first, give 0xd8ff, the JPEG start marker. This shows the PNG
		// file was re-encoded as JPEG before upload.
		assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
		// The decoded JPEG keeps the 4-pixel width of the source image.
		assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertTrue(FacebookBindings.GetUserPermissions().contains("publish_actions"));
	}

	@Test
	public void deniedPublishPermissionCancelsTheRequest() throws Exception {
		FacebookBindings.FacebookAuthorize(APP, "email");
		answerLogin(Activity.RESULT_OK, "token-5");
		// A feed POST needs publish permission. Cancelling that login ends the request with false
		// and "user_cancel".
		FacebookBindings.GraphAPIRequest("me/feed", new Bundle(), null, "POST", (byte) 4);
		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList((Object) false, "user_cancel", (byte) 4), call("GraphAPICallback", 1));
		// The pause gives a late second callback time to appear; there must still be exactly one.
		Thread.sleep(100);
		assertEquals(1, NativeHost.calls("GraphAPICallback").size());

		// the login activity may answer a cancel with no intent at all
		FacebookBindings.GraphAPIRequest("me/feed", new Bundle(), null, "POST", (byte) 5);
		// The login was started, and its cancel is delivered with a null intent. This must still
		// give "user_cancel" with id 5.
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, started().requestCode);
		FacebookBindings.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList((Object) false, "user_cancel", (byte) 5), call("GraphAPICallback", 2));
	}

	@Test
	public void appEventsAreLoggedWithTheirValueAndParams() {
		// Parameters are staged under event index 0. Param indexes 4 and 6 come out as fb_level
		// and fb_num_items.
		FacebookBindings.addEventStringParam(0, 4, "7");
		FacebookBindings.addEventIntParam(0, 6, 3);
		// Event 0 is logged twice, once with value 2.5 and once without. Event 1 is then logged as
		// fb_mobile_activate_app, and event 8 as fb_mobile_purchase.
		FacebookBindings.trackEventWithValue(0, 2.5f, APP);
		FacebookBindings.trackEvent(0, APP);
		FacebookBindings.trackEvent(1, APP);
		FacebookBindings.trackEvent(8, APP);
		// Runs any logging posted to the main thread before the events are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<AppEventsLogger.Event> events = AppEventsLogger.getEvents();
		assertEquals(4, events.size());
		assertEquals("fb_mobile_level_achieved", events.get(0).name);
		// The delta is zero, so the value must be exactly 2.5.
		assertEquals(2.5, events.get(0).valueToSum, 0);
		assertEquals("7", events.get(0).parameters.getString("fb_level"));
		assertEquals(3, events.get(0).parameters.getInt("fb_num_items"));
		// The second event-0 log has no parameters: the staged ones went only with the first log.
		assertNull(events.get(1).parameters);
		assertEquals("fb_mobile_activate_app", events.get(2).name);
		assertEquals("fb_mobile_purchase", events.get(3).name);
		// trackEvent without a value leaves valueToSum null.
		assertNull(events.get(3).valueToSum);
	}

	@Test
	public void webDialogsReportSentCancelledAndError() throws Exception {
		Bundle feed = new Bundle();
		feed.putString("name", "Castle");
		FacebookBindingsCommunication.OpenFeedDialog(feed);
		// button1 reports 0. Cancelling reports 1, and button2 also reports 1, as the final list
		// shows.
		shownDialog().findViewById(android.R.id.button1).performClick();
		FacebookBindingsCommunication.OpenFeedDialog(feed);
		shownDialog().cancel();
		// Lets the cancel listener posted by the dialog run before the next dialog opens.
		shadowOf(Looper.getMainLooper()).idle();
		FacebookBindingsCommunication.OpenFeedDialog(feed);
		shownDialog().findViewById(android.R.id.button2).performClick();
		// With no active network no dialog is expected. Only code 2 is reported, read after the
		// looper is idled.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FacebookBindingsCommunication.OpenFeedDialog(feed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0, 1, 1, 2]", argsOf("FacebookRequestDialogCallback"));
	}

	@Test
	public void requestDialogsSendDataAndRecipients() throws Exception {
		// Data is a flat key, value, key, value array. It becomes a JSON string in the exact form
		// {"level":"3", "gift":"gold"}, with ", " between pairs.
		FacebookBindingsCommunication.OpenFacebookRequestDialog("Join me", "Invite", new String[] { "level", "3", "gift", "gold" });
		WebDialog dialog = shownDialog();
		assertEquals("{\"level\":\"3\", \"gift\":\"gold\"}", dialog.getParams().getString("data"));
		dialog.findViewById(android.R.id.button1).performClick();
		// A null data array is accepted and still opens a dialog.
		FacebookBindingsCommunication.OpenFacebookRequestDialog("Join me", "Invite", null);
		shownDialog().findViewById(android.R.id.button2).performClick();

		// Recipient user ids are joined with commas into the dialog's "to" parameter, here
		// "11,22".
		Invitation.msdk_InvitationRequest request = new Invitation.msdk_InvitationRequest();
		request.message = "Help me";
		request.recipients = new msdk_UserInfo[] { new msdk_UserInfo(), new msdk_UserInfo() };
		request.recipients[0].userId = "11";
		request.recipients[1].userId = "22";
		FacebookBindingsCommunication.CallSendRequest(request);
		dialog = shownDialog();
		assertEquals("11,22", dialog.getParams().getString("to"));
		dialog.findViewById(android.R.id.button1).performClick();
		// Three invite callbacks: send 0, close 1, send 0.
		assertEquals("[0, 1, 0]", argsOf("FacebookInviteCallback"));
	}

	private static String argsOf(String method) {
		// Collects the first argument of each recorded call. If there are none, the result is "]"
		// alone, since "[" is added only before the first element.
		StringBuilder s = new StringBuilder();
		for (NativeHost.Call c : NativeHost.calls(method))
			s.append(s.length() == 0 ? "[" : ", ").append(c.args[0]);
		return s.append("]").toString();
	}

	private void answerShare(int requestCode, Bundle extras) {
		// The outcome of a share is carried only in the extras; the result code is RESULT_OK each
		// time.
		FacebookBindings.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtras(extras));
	}

	private static Bundle completion(boolean didComplete, String gesture) {
		Bundle extras = new Bundle();
		// Extra keys of the Facebook platform protocol that describe whether the share completed
		// and by which gesture.
		extras.putBoolean("com.facebook.platform.extra.DID_COMPLETE", didComplete);
		extras.putString("com.facebook.platform.extra.COMPLETION_GESTURE", gesture);
		return extras;
	}

	@Test
	public void shareDialogsGoThroughTheFacebookApp() throws Exception {
		FacebookBindings.FacebookAutoConnect(APP);
		Bundle params = new Bundle();
		params.putString("link", "https://calranor.example/castle");
		// Without the Facebook app package installed, OpenShareDialog returns false and starts
		// nothing.
		assertFalse(FacebookBindingsCommunication.OpenShareDialog(params, null));
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(katana);

		String[] gestures = { "post", "cancel", null };
		// Trace: "post" with completion gives 0, "cancel" with completion gives 1, and no
		// completion with a null gesture (i == 2) gives 2.
		for (int i = 0; i < gestures.length; i++) {
			assertTrue(FacebookBindingsCommunication.OpenShareDialog(params, null));
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult share = started();
			// Share dialogs are started with request code 8007, and the link parameter travels as
			// an intent extra.
			assertEquals(8007, share.requestCode);
			assertEquals("https://calranor.example/castle", share.intent.getStringExtra("link"));
			answerShare(8007, completion(i != 2, gestures[i]));
		}
		assertEquals("[0, 1, 2]", argsOf("FacebookRequestDialogCallback"));

		// The arguments are namespace, action, object type, action properties and object
		// properties. The action type becomes "calranor:defeat", and the object is nested under
		// its type key "monster".
		FacebookBindingsCommunication.OpenGraphActionShareDialog("calranor", "defeat", "monster", new String[] { "score", "5" },
				new String[] { "title", "Dragon" });
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult share = started();
		JSONObject action = new JSONObject(share.intent.getStringExtra("com.facebook.platform.extra.ACTION"));
		assertEquals("calranor:defeat", action.getString("type"));
		assertEquals("5", action.getString("score"));
		assertEquals("Dragon", action.getJSONObject("monster").getString("title"));
		// A result whose extras hold only an error description reports 2.
		Bundle error = new Bundle();
		error.putString("com.facebook.platform.status.ERROR_DESCRIPTION", "Post failed");
		answerShare(share.requestCode, error);
		assertEquals("[0, 1, 2, 2]", argsOf("FacebookRequestDialogCallback"));

		// a user not logged into the app completes the dialog without a gesture
		assertTrue(FacebookBindingsCommunication.OpenShareDialog(params, null));
		shadowOf(Looper.getMainLooper()).idle();
		answerShare(started().requestCode, completion(true, null));
		assertEquals("[0, 1, 2, 2, 0]", argsOf("FacebookRequestDialogCallback"));
	}

	@Test
	public void openWallUsesTheFacebookAppWhenInstalled() {
		FacebookBindingsCommunication.OpenWall("42");
		assertEquals("https://www.facebook.com/42", shadowOf(activity).getNextStartedActivity().getDataString());
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(katana);
		FacebookBindingsCommunication.OpenWall("42");
		assertEquals("fb://profile/42", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
