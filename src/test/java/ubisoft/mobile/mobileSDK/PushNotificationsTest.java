/*
 * Drives local and server push notifications under Robolectric. Local pushes are scheduled as
 * alarms, GCM and ADM broadcasts go to their receivers, and registration goes through a local
 * PushRegistrationServer. Before each launch, and again wherever a test calls for a restart,
 * reflection resets the static fields of LocalPnManager and MsdkAdm so the classes look as they do
 * in a fresh process. Utils' paused state decides where a push goes. While running, a GCM or local
 * push reaches PushNotificationCallback. While paused, it posts a notification, and GCM pushes are
 * also stored for GetPushes. Broadcasts take effect only after the loopers are idled, and services
 * the receivers start are run by hand.
 */
package ubisoft.mobile.mobileSDK;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calranor.msdk.GoogleCustomActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import msdk.host.HostExample;
import msdk.host.NativeHost;
import msdk.host.PushRegistrationServer;
import ubisoft.mobile.mobileSDK.localPN.LocalPn;
import ubisoft.mobile.mobileSDK.localPN.LocalPnManager;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkAdm;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkAmzHandler;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.ServerPnManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * Intent actions on which the GCM and ADM receivers get their messages.
	 */
	private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ADM_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	private Application app;
	private GoogleCustomActivity game;

	@Before
	public void setUp() throws Exception {
		HostExample.prepareDevice();
		app = RuntimeEnvironment.getApplication();
		// The statics are reset before the launch so whatever the launch sets up starts from the
		// fresh-process state.
		newProcess();
		game = HostExample.launchGame(GoogleCustomActivity.class);
	}

	@After
	public void tearDown() {
		// Stops the local registration server after every test, including tests that never started
		// it.
		PushRegistrationServer.stop();
	}

	/** The MSDK classes as a new process of the game finds them. */
	private static void newProcess() throws Exception {
		// The field names are looked up as strings, so renaming any of these fields makes
		// getDeclaredField throw NoSuchFieldException and fails every test at setup.
		setStatic(LocalPnManager.class, "initialized", false);
		setStatic(LocalPnManager.class, "scheduledLocalPn", new LinkedList<LocalPn>());
		setStatic(LocalPnManager.class, "push_id", -1);
		setStatic(MsdkAdm.class, "adm", null);
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on the owner itself; passing null as the
		// target to set works because every field reset here is static.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String title(Notification n) {
		// Reads the title the notification builder placed in the extras; a notification without a
		// title throws NullPointerException here.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static void idle() {
		// Idles every looper Robolectric knows, not only the main one, so work posted to any of
		// them runs before the assertions.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
	}

	/** Plays Android: runs the services the receivers started. */
	private static void runStartedServices() {
		Intent started;
		// Robolectric records startService calls instead of running them. Each recorded intent is
		// fed to a freshly built MsdkAmzHandler, which assumes every started service is that
		// handler. Idling afterwards runs whatever the handler posted.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildService(MsdkAmzHandler.class, started).create().startCommand(0, 1);
		idle();
	}

	private static List<String> args(String method) {
		List<String> result = new ArrayList<String>();
		// Takes the first argument of each recorded call to the named native method and casts it
		// to String; a non-String first argument would throw ClassCastException.
		for (NativeHost.Call call : NativeHost.calls(method))
			result.add((String) call.args[0]);
		return result;
	}

	@Test
	public void localPnSetsAnAlarmThatReachesTheGame() throws Exception {
		// One hour from now, so the alarm lies in the future and its exact trigger time can be
		// compared.
		long fire = System.currentTimeMillis() + 3600000L;
		LocalPnManager.SchedulePn("Google", 7, 0, fire, "Title", "Ticker", "Body", "chime", "icon");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(fire, alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MsdkGcmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Title", intent.getStringExtra("title"));
		assertEquals("Body", intent.getStringExtra("body"));
		assertEquals("chime", intent.getStringExtra("sound"));
		assertEquals("icon", intent.getStringExtra("icon"));
		assertEquals("Ticker", intent.getStringExtra("ticker"));
		// The numeric id 7 passed to SchedulePn travels in the alarm intent as the string "7",
		// next to an isLocal flag of 1.
		assertEquals("7", intent.getStringExtra("id"));
		assertEquals(1, intent.getIntExtra("isLocal", 0));

		// Firing the pending intent while the game is running hands the push to the native
		// callback and posts no notification.
		alarm.operation.send();
		idle();
		JSONObject pushed = new JSONObject(args("PushNotificationCallback").get(0));
		assertEquals("Body", pushed.getString("body"));
		// Unlike server pushes, which carry IsLocalPn "0", the JSON from a local push has no
		// IsLocalPn key at all.
		assertFalse(pushed.has("IsLocalPn"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// When paused, the same alarm posts a notification under id 1 instead, and
		// LocalPnManager.OnResume removes it again.
		Utils.OnMsdkPause();
		alarm.operation.send();
		idle();
		assertEquals("Title", title(shadowOf(notifications()).getNotification(1)));
		LocalPnManager.OnResume();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void localPnCctParsesItsFieldsAndDelaysFromNow() {
		long before = System.currentTimeMillis();
		// The string is split on ";/@". The third field, 60000, is a delay in milliseconds from
		// now. The next five fields are title, ticker, body, sound and icon, and the remaining
		// fields pair up as extra keys and values (k to v, k2 to v2).
		LocalPnManager.SchedulePnCct("x;/@1;/@60000;/@title;/@ticker;/@body;/@sound;/@icon;/@k;/@v;/@k2;/@v2");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Bounding the trigger time by clock readings taken before and after the call allows for
		// time passing during scheduling.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertArrayEquals(new String[] { "title", "ticker", "body", "sound", "icon", "v", "v2" }, new String[] { intent.getStringExtra("title"),
				intent.getStringExtra("ticker"), intent.getStringExtra("body"), intent.getStringExtra("sound"), intent.getStringExtra("icon"),
				intent.getStringExtra("k"), intent.getStringExtra("k2") });
	}

	@Test
	public void scheduledPnsSurviveARestartAndCancelTheirAlarms() throws Exception {
		LocalPnManager.SchedulePn("Google", 10, 1, 60000, "one", null, "b", null, null);
		LocalPnManager.SchedulePn("Google", 11, 0, 1000, "past", null, "b", null, null);
		LocalPnManager.SchedulePnCct("x;/@1;/@120000;/@cct");
		// The two LocalPn objects use id 0, yet the four restored pushes end up with four distinct
		// ids.
		LocalPnManager.SchedulePn(new LocalPn("Google", 0, 1, 180000, "obj1", null, "b", null, null, null));
		LocalPnManager.SchedulePn(new LocalPn("Google", 0, 1, 240000, "obj2", null, "b", null, null, null));
		assertEquals(5, alarms().getScheduledAlarms().size());

		// The restart empties the static list, so GetScheduled must rebuild the pushes from
		// something outside the static fields.
		newProcess();
		List<String> titles = new ArrayList<String>();
		List<Integer> ids = new ArrayList<Integer>();
		for (LocalPn pn : LocalPnManager.GetScheduled()) {
			titles.add(pn.GetTitle());
			ids.add(pn.GetId());
		}
		// Only the pushes scheduled with 1 as the third argument come back, along with the
		// concatenated one; the push scheduled with 0 ("past") is not returned.
		assertEquals(Arrays.asList("one", "cct", "obj1", "obj2"), titles);
		assertEquals(4, new HashSet<Integer>(ids).size());

		// CancelPn returns true and drops that push's alarm for a known id (5 alarms become 4),
		// and returns false for an unknown id.
		assertTrue(LocalPnManager.CancelPn(10));
		assertFalse(LocalPnManager.CancelPn(99));
		assertEquals(4, alarms().getScheduledAlarms().size());
		LocalPnManager.CancelAllPns();
		// CancelAllPns cancels the four restored pushes, leaving only the alarm of the push that
		// GetScheduled did not return.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1000, alarms().getNextScheduledAlarm().triggerAtTime); // the past one, fired at once on a device
	}

	@Test
	public void gcmPushShownWhenPausedAndHandedBackByGetPushes() throws Exception {
		assertNull(MsdkGcmReceiver.GetPushes());
		Utils.OnMsdkPause();
		// Two pushes arrive while paused and become notifications 0 and 1; the second one has no
		// body.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("title", "Sale").putExtra("body", "50%").putExtra("id", "p41"));
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("title", "Event").putExtra("id", "p42"));
		idle();
		assertEquals("Sale", title(shadowOf(notifications()).getNotification(0)));
		Notification tapped = shadowOf(notifications()).getNotification(1);
		assertTrue(args("PushNotificationCallback").isEmpty());

		Intent launch = shadowOf(tapped.contentIntent).getSavedIntent();
		// A tap is simulated by launching the activity from the notification's saved content
		// intent. SetGameActivity then lets GetPushes hand back what was stored.
		GoogleCustomActivity relaunched = Robolectric.buildActivity(GoogleCustomActivity.class, launch).setup().get();
		Utils.SetGameActivity(relaunched, Utils.MSDK_LOG_DBG);
		String[] pushes = MsdkGcmReceiver.GetPushes();
		assertEquals("1", pushes[0]);
		// pushes[1] holds the stored JSON objects separated by commas, so wrapping it in brackets
		// parses it as an array; here both pushes come back.
		JSONArray stored = new JSONArray("[" + pushes[1] + "]");
		assertEquals("50%", stored.getJSONObject(0).getString("body"));
		assertEquals("0", stored.getJSONObject(1).getString("IsLocalPn"));
		// Fetching the stored pushes clears both posted notifications and the store, so the next
		// GetPushes returns null.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(MsdkGcmReceiver.GetPushes());

		// Back to the running state, the push goes straight to the callback marked IsLocalPn "0",
		// and nothing is stored.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("title", "Live"));
		idle();
		JSONObject live = new JSONObject(args("PushNotificationCallback").get(0));
		assertEquals("Live", live.getString("title"));
		assertEquals("0", live.getString("IsLocalPn"));
		assertNull(MsdkGcmReceiver.GetPushes());
	}

	@Test
	public void gcmErrorsAreIgnoredAndActionsChooseWhatTheNotificationOpens() {
		Utils.OnMsdkPause();
		// Messages typed send_error or deleted_messages are dropped even though they carry a
		// title: no notification and nothing stored.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("message_type", "send_error").putExtra("title", "x"));
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("message_type", "deleted_messages").putExtra("title", "x"));
		idle();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(MsdkGcmReceiver.GetPushes());

		// The action extra chooses what a tap opens. LAUNCH, or no action, opens the game activity
		// with the push id under a package-prefixed extra key. URL opens an ACTION_VIEW intent on
		// the url extra.
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("action", "LAUNCH").putExtra("id", "a"));
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("action", "URL").putExtra("url", "market://details?id=com.calranor.msdk"));
		app.sendBroadcast(new Intent(GCM_RECEIVE).putExtra("id", "c"));
		idle();
		Intent launch = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(GoogleCustomActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("a", launch.getStringExtra(app.getPackageName() + ".msdk_PN_id"));
		Intent url = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("market://details?id=com.calranor.msdk", url.getDataString());
		Intent plain = shadowOf(shadowOf(notifications()).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(GoogleCustomActivity.class.getName(), plain.getComponent().getClassName());
		assertEquals("c", plain.getStringExtra(app.getPackageName() + ".msdk_PN_id"));
	}

	@Test
	public void serverRegistrationKeepsTheIdPerAppVersion() throws Exception {
		// start returns the server's base URL; until addProduct is called, the server does not
		// accept the product id.
		String url = PushRegistrationServer.start();
		PushRegistrationServer.addProduct("calranor");
		// Register returns the registration id it sent to the server as gcm_regid, along with the
		// device, locale and app details checked below.
		String id = ServerPnManager.Register("sender1", url, "calranor", "dev-1", "google");
		assertNotNull(id);
		Map<String, String> query = PushRegistrationServer.requests().get(0);
		assertEquals("register_device", query.get("action"));
		assertEquals("calranor", query.get("productid"));
		assertEquals("google", query.get("devicetype"));
		assertEquals("dev-1", query.get("deviceuid"));
		assertEquals(id, query.get("gcm_regid"));
		assertEquals(Utils.getTimezone(), query.get("timezone"));
		assertEquals(android.os.Build.MODEL, query.get("os_model"));
		assertEquals(android.os.Build.DEVICE, query.get("os_device"));
		assertEquals(Utils.getLanguage(), query.get("lang"));
		assertEquals("1.0", query.get("appversion"));
		assertEquals("google", query.get("store"));
		assertEquals("1.13", query.get("msdk_version"));

		// For the same app version the kept id is reused and sent again.
		assertEquals(id, ServerPnManager.Register("sender1", url, "calranor", "dev-1", "google"));
		assertEquals(id, PushRegistrationServer.requests().get(1).get("gcm_regid"));

		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Raising the versionCode makes Register obtain a new id instead of reusing the kept one.
		info.versionCode = 2;
		String renewed = ServerPnManager.Register("sender1", url, "calranor", "dev-1", "google");
		assertNotEquals(id, renewed);
		assertEquals(renewed, PushRegistrationServer.requests().get(2).get("gcm_regid"));
	}

	@Test
	public void registrationFailuresKeepNoId() throws Exception {
		String url = PushRegistrationServer.start();
		// An empty sender id returns null without contacting the server.
		assertNull(ServerPnManager.Register("", url, "calranor", "dev-1", "google"));
		assertTrue(PushRegistrationServer.requests().isEmpty());

		// A refused registration still returns an id, but the id is not kept: the next call after
		// the product is accepted gets a different one.
		String refused = ServerPnManager.Register("sender1", url, "calranor", "dev-1", "google");
		assertNotNull(refused);
		PushRegistrationServer.addProduct("calranor");
		String next = ServerPnManager.Register("sender1", url, "calranor", "dev-1", "google");
		assertNotEquals(refused, next);
		assertEquals(next, PushRegistrationServer.requests().get(1).get("gcm_regid"));
	}

	@Test
	public void admRegistersThroughItsReceiverOnceThenReusesTheId() throws Exception {
		// Init's registration result comes back through a receiver and a started service, ending
		// in exactly one CallbackRegistration with a non-null id.
		MsdkAdm.Init();
		idle();
		runStartedServices();
		List<String> ids = args("CallbackRegistration");
		assertEquals(1, ids.size());
		assertNotNull(ids.get(0));

		// After a restart, Init reports the saved id before any idling and starts no service.
		newProcess();
		MsdkAdm.Init();
		assertEquals(ids.get(0), args("CallbackRegistration").get(1));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void admInitWithoutItsReceiverAnswersNull() {
		// With the package's receivers cleared, Init reports a null registration at once.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).receivers = null;
		MsdkAdm.Init();
		assertEquals(Collections.singletonList((String) null), args("CallbackRegistration"));
	}

	@Test
	public void admMessageShownAndCalledBackOrStored() throws Exception {
		// While running, an ADM message posts a notification and also reaches the native callback
		// with IsLocalPn "0".
		app.sendBroadcast(new Intent(ADM_RECEIVE).putExtra("title", "Raid").putExtra("body", "now").putExtra("id", "r1"));
		idle();
		runStartedServices();
		assertEquals("Raid", title(shadowOf(notifications()).getNotification(0)));
		JSONObject pushed = new JSONObject(args("PushNotificationCallback").get(0));
		assertEquals("now", pushed.getString("body"));
		assertEquals("0", pushed.getString("IsLocalPn"));

		// While paused, an ADM message posts a notification without calling back and is saved in
		// shared preferences under ADM_PN_0; the earlier notification's content intent still
		// carries its push id.
		Utils.OnMsdkPause();
		app.sendBroadcast(new Intent(ADM_RECEIVE).putExtra("title", "Later").putExtra("id", "r2"));
		idle();
		runStartedServices();
		assertEquals("Later", title(shadowOf(notifications()).getNotification(1)));
		assertEquals(1, args("PushNotificationCallback").size());
		Intent launch = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
		assertEquals("r1", launch.getStringExtra(app.getPackageName() + ".msdk_PN_id"));
		String stored = app.getSharedPreferences("msdk_adm_push_notification", Context.MODE_PRIVATE).getString("ADM_PN_0", null);
		assertEquals("Later", new JSONObject(stored).getString("title"));
	}
}
