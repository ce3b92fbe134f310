/*
 * Runs the Google, Google TV and Amazon game activities under Robolectric and checks what they
 * pass on: native calls recorded by NativeHost, messages sent through UnityPlayer, registered
 * receivers, log lines and the MOGA controller state read through static getters. runLifecycle
 * records the native calls of one whole activity life. The MOGA tests feed key, motion and state
 * events through the ControllerListener interface, and the rest cover controller detection,
 * licence failure and push events.
 */
package com.calranor.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import msdk.host.HostExample;
import msdk.host.NativeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivitiesTest {

	@Before
	public void setUp() {
		HostExample.prepareDevice();
	}

	/** Runs an activity through its whole life and returns the native calls it made. */
	private static List<String> runLifecycle(Class<? extends Activity> activityClass, Runnable afterCreate) {
		// Delivers results for request codes 9001, 9002 and 42, then pauses, stops, restarts,
		// resumes, sends a new intent and destroys the activity. Each recorded call becomes its
		// method name followed by its first argument, if any, for example MSDK_onActivityResult42.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
		Activity activity = controller.get();
		afterCreate.run();
		invokeActivityResult(activity, 9001);
		invokeActivityResult(activity, 9002);
		invokeActivityResult(activity, 42);
		// The expected lists hold two stop calls and one restart, and nothing for start, resume,
		// pause, new intent or destroy.
		controller.pause().stop().restart().start().resume().newIntent(new Intent()).pause().stop().destroy();
		List<String> names = new ArrayList<String>();
		for (NativeHost.Call call : NativeHost.calls())
			names.add(call.method + (call.args.length > 0 ? call.args[0] : ""));
		return names;
	}

	private static void invokeActivityResult(Activity activity, int requestCode) {
		// An activity that is neither Google class is cast to AmazonCustomActivity, so any other
		// class would throw ClassCastException.
		if (activity instanceof GoogleCustomActivity)
			((GoogleCustomActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
		else if (activity instanceof GoogleTvCustomActivity)
			((GoogleTvCustomActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
		else
			((AmazonCustomActivity) activity).onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
	}

	/**
	 * Matches by substring, so an empty text matches any message and only asks whether something
	 * was logged under the tag.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	/**
	 * The Google activities are expected to pass on only the result for request code 42, not those
	 * for 9001 and 9002.
	 */
	private static final List<String> GOOGLE_NATIVE_CALLS = java.util.Arrays.asList(
			"MSDK_onActivityResult42", "MSDK_onActivityStop", "MSDK_onActivityRestart", "MSDK_onActivityStop");

	private final Runnable receiversRegistered = new Runnable() {
		public void run() {
			List<String> actions = new ArrayList<String>();
			// Only the first action of each registered filter is collected.
			for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				if (w.getIntentFilter().countActions() > 0)
					actions.add(w.getIntentFilter().getAction(0));
			assertTrue(actions.contains("android.bluetooth.device.action.ACL_CONNECTED"));
			assertTrue(actions.contains("android.bluetooth.device.action.ACL_DISCONNECTED"));
			assertTrue(logged("MY KEY HASH:", ""));
		}
	};

	@Test
	public void googleActivityLaunchesAndForwardsItsLifecycle() {
		Runnable checks = new Runnable() {
			public void run() {
				receiversRegistered.run();
				// The push registration action is the application's package name followed by a
				// fixed suffix.
				String pushAction = RuntimeEnvironment.getApplication().getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
				assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(pushAction)));
				assertFalse(GoogleCustomActivity.isGoogleTv());
			}
		};
		assertEquals(GOOGLE_NATIVE_CALLS, runLifecycle(GoogleCustomActivity.class, checks));
	}

	@Test
	public void googleTvActivityLaunchesAndForwardsItsLifecycle() {
		// Declaring the TV system feature before launch makes isGoogleTv report true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
		Runnable checks = new Runnable() {
			public void run() {
				receiversRegistered.run();
				assertTrue(GoogleTvCustomActivity.isGoogleTv());
			}
		};
		assertEquals(GOOGLE_NATIVE_CALLS, runLifecycle(GoogleTvCustomActivity.class, checks));
	}

	@Test
	public void amazonActivityForwardsEveryActivityResult() {
		Runnable checks = new Runnable() {
			public void run() {
				assertTrue(logged("KeyHash", ""));
			}
		};
		// The Amazon activity is expected to pass on all three results.
		assertEquals(java.util.Arrays.asList("MSDK_onActivityResult9001", "MSDK_onActivityResult9002", "MSDK_onActivityResult42",
				"MSDK_onActivityStop", "MSDK_onActivityRestart", "MSDK_onActivityStop"), runLifecycle(AmazonCustomActivity.class, checks));
	}

	@Test
	public void bothGoogleActivitiesGiveTheSameMogaMasks() {
		ControllerListener google = Robolectric.buildActivity(GoogleCustomActivity.class).setup().get();
		ControllerListener tv = Robolectric.buildActivity(GoogleTvCustomActivity.class).setup().get();
		// Each row pairs a controller key code with the MOGA mask bit it should set.
		int[][] keys = {
				{ KeyEvent.KEYCODE_BUTTON_A, MOGA_KEYCODES.KEY_A }, { KeyEvent.KEYCODE_BUTTON_B, MOGA_KEYCODES.KEY_B },
				{ KeyEvent.KEYCODE_BUTTON_X, MOGA_KEYCODES.KEY_X }, { KeyEvent.KEYCODE_BUTTON_Y, MOGA_KEYCODES.KEY_Y },
				{ KeyEvent.KEYCODE_BUTTON_L1, MOGA_KEYCODES.KEY_L1 }, { KeyEvent.KEYCODE_BUTTON_R1, MOGA_KEYCODES.KEY_R1 },
				{ KeyEvent.KEYCODE_BUTTON_START, MOGA_KEYCODES.KEY_START }, { KeyEvent.KEYCODE_BUTTON_SELECT, MOGA_KEYCODES.KEY_SELECT },
				{ KeyEvent.KEYCODE_DPAD_UP, MOGA_KEYCODES.KEY_UP }, { KeyEvent.KEYCODE_DPAD_DOWN, MOGA_KEYCODES.KEY_DOWN },
				{ KeyEvent.KEYCODE_DPAD_LEFT, MOGA_KEYCODES.KEY_LEFT }, { KeyEvent.KEYCODE_DPAD_RIGHT, MOGA_KEYCODES.KEY_RIGHT } };
		for (int[] key : keys) {
			google.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
			tv.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
			// getMogaKeyDown returns the keys pressed since the last call and then resets, so an
			// immediate second call gives 0. getMogaKeyPressed keeps the bit while the key is
			// held.
			assertEquals(key[1], GoogleCustomActivity.getMogaKeyDown());
			assertEquals(key[1], GoogleTvCustomActivity.getMogaKeyDown());
			assertEquals(0, GoogleCustomActivity.getMogaKeyDown());
			assertEquals(key[1], GoogleCustomActivity.getMogaKeyPressed() & key[1]);
			assertEquals(GoogleCustomActivity.getMogaKeyPressed(), GoogleTvCustomActivity.getMogaKeyPressed());
		}
		for (int[] key : keys) {
			google.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0]));
			tv.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0]));
			// Releasing a key clears only its own bit from the held mask.
			assertEquals(0, GoogleCustomActivity.getMogaKeyPressed() & key[1]);
			assertEquals(GoogleCustomActivity.getMogaKeyPressed(), GoogleTvCustomActivity.getMogaKeyPressed());
		}
		// Stick samples as x and y. An x of 0.9 sets JOYSTICK_RIGHT and 0.1 is too small to set
		// anything. A negative y sets KEY_UP and a positive y KEY_DOWN, so (-0.9, -0.9) gives
		// JOYSTICK_LEFT with KEY_UP.
		float[][] sticks = { { 0.9f, 0f }, { 0.1f, 0f }, { -0.9f, -0.9f }, { 0f, 0.9f }, { 0f, 0f } };
		int[] expected = { MOGA_KEYCODES.JOYSTICK_RIGHT, 0, MOGA_KEYCODES.JOYSTICK_LEFT | MOGA_KEYCODES.KEY_UP, MOGA_KEYCODES.KEY_DOWN, 0 };
		for (int i = 0; i < sticks.length; i++) {
			google.onMotionEvent(new MotionEvent(sticks[i][0], sticks[i][1]));
			tv.onMotionEvent(new MotionEvent(sticks[i][0], sticks[i][1]));
			assertEquals(expected[i], GoogleCustomActivity.getMogaKeyPressed());
			assertEquals(expected[i], GoogleTvCustomActivity.getMogaKeyPressed());
			// The raw axis values are kept unchanged.
			assertEquals(sticks[i][0], GoogleTvCustomActivity.getMogaAxisX(), 0f);
			assertEquals(sticks[i][1], GoogleCustomActivity.getMogaAxisY(), 0f);
		}
		// Clears earlier messages so the count covers just the two connection events. The third
		// field of a message is its argument.
		UnityPlayer.clearMessages();
		google.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		tv.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		assertEquals(2, UnityPlayer.getMessages().size());
		assertEquals("MogaConnected", UnityPlayer.getMessages().get(1)[2]);
	}

	@Test
	public void mogaPressIsKeptUntilTheGamePolls() {
		ControllerListener[] activities = { Robolectric.buildActivity(GoogleCustomActivity.class).setup().get(),
				Robolectric.buildActivity(GoogleTvCustomActivity.class).setup().get() };
		// Empties any key-down mask still pending from earlier events.
		GoogleCustomActivity.getMogaKeyDown();
		GoogleTvCustomActivity.getMogaKeyDown();
		for (ControllerListener activity : activities) {
			activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
			activity.onMotionEvent(new MotionEvent(0.9f, 0f));
			activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		}
		// Key downs between polls accumulate, and the stick push counts as a press too, so one
		// poll returns all three bits for both activities.
		int presses = MOGA_KEYCODES.KEY_A | MOGA_KEYCODES.JOYSTICK_RIGHT | MOGA_KEYCODES.KEY_B;
		assertEquals(presses, GoogleCustomActivity.getMogaKeyDown());
		assertEquals(presses, GoogleTvCustomActivity.getMogaKeyDown());
	}

	/**
	 * Checks that the last Unity message is a connection-status call on MogaControllerManager and
	 * returns its argument.
	 */
	private static String lastConnectionStatus() {
		List<String[]> messages = UnityPlayer.getMessages();
		String[] last = messages.get(messages.size() - 1);
		assertEquals("MogaControllerManager.setControllerConnectionStatus", last[0] + "." + last[1]);
		return last[2];
	}

	@Test
	public void controllerStatusFollowsTheInputDevices() {
		GoogleCustomActivity.checkBtControllerConnected();
		assertEquals("ControllerNotConnected", lastConnectionStatus());
		InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
		// A device reporting joystick and gamepad sources counts as a connected controller for
		// every activity class.
		shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("pad")
				.setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD).build());
		GoogleCustomActivity.checkBtControllerConnected();
		assertEquals("ControllerConnected", lastConnectionStatus());
		GoogleTvCustomActivity.checkBtControllerConnected();
		assertEquals("ControllerConnected", lastConnectionStatus());
		AmazonCustomActivity.checkBtControllerConnected();
		assertEquals("ControllerConnected", lastConnectionStatus());
	}

	@Test
	public void refusedLicenceReachesUnity() {
		// Each class keeps its own static object name, set before its activity is built, and its
		// failure message goes to that object.
		GoogleCustomActivity.mGameObjectName = "LicenceChecker";
		GoogleCustomActivity google = Robolectric.buildActivity(GoogleCustomActivity.class).setup().get();
		GoogleTvCustomActivity.mGameObjectName = "TvLicenceChecker";
		GoogleTvCustomActivity tv = Robolectric.buildActivity(GoogleTvCustomActivity.class).setup().get();
		UnityPlayer.clearMessages();
		google.checkLicense();
		tv.checkLicense();
		// Idles the main looper so queued work runs before the messages are read.
		shadowOf(google.getMainLooper()).idle();
		List<String[]> messages = UnityPlayer.getMessages();
		assertEquals(2, messages.size());
		assertEquals("LicenceChecker.LicenceTestFailed", messages.get(0)[0] + "." + messages.get(0)[1]);
		assertEquals("TvLicenceChecker.LicenceTestFailed", messages.get(1)[0] + "." + messages.get(1)[1]);
	}

	@Test
	public void pushwooshEventsReachTheirHandlers() {
		// A launch intent carrying a push payload is expected to be logged and then lose that
		// extra.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "hello");
		GoogleCustomActivity activity = Robolectric.buildActivity(GoogleCustomActivity.class, launch).setup().get();
		assertTrue(logged("Pushwoosh", "doOnMessageReceive message hello"));
		assertFalse(activity.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		// A registration broadcast on the package-prefixed action reaches the registered receiver
		// once the looper runs.
		activity.sendBroadcast(new Intent(activity.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION")
				.putExtra("REGISTER_EVENT", "id-1"));
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(logged("Pushwoosh", "doOnRegistered registrationId: id-1"));
	}
}
