package msdk.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.calranor.msdk.GoogleCustomActivity;
import com.sec.android.iap.IAPService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import ubisoft.mobile.mobileSDK.Msdk;
import ubisoft.mobile.mobileSDK.Utils;

/** The start: plays the game's host (Unity and the native MSDK library) around GoogleCustomActivity. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/** The certificate the game is signed with; a device hands it back through the package manager. */
	static final String SIGNING_CERTIFICATE = "308201a53082010ea003020102020101300d06092a864886f70d0101050500";

	/** Loads the native MSDK stand-in, installs the app's signing signature and the stores' (empty) billing services, as a device would. */
	public static void prepareDevice() {
		NativeHost.load();
		// Cleared on every preparation so calls left from an earlier test never count toward the n
		// that awaitCall waits for.
		NativeHost.clear();
		UnityPlayer.clearMessages();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName);
		info.signatures = new Signature[] { new Signature(SIGNING_CERTIFICATE) };
		// The stores keep products and purchases in static state (addProduct is static), so each
		// is reset before its service is bound again.
		InAppBillingService.reset();
		PurchasingService.reset();
		IAPService.reset();
		// A bindService with this action and package reaches the given service instance; a test
		// may bind the same intent to its own IAPConnector instead.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(RuntimeEnvironment.getApplication()));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.sec.android.iap.service.iapService").setPackage("com.sec.android.iap"),
				new ComponentName("com.sec.android.iap", IAPService.class.getName()), new IAPService());
	}

	/** Launches a game activity on the prepared device and hands it to MSDK, as the game does at start. */
	public static <T extends Activity> T launchGame(Class<T> activityClass) {
		// setup() runs create, start and resume before MSDK is handed the activity.
		T game = Robolectric.buildActivity(activityClass).setup().get();
		Utils.SetGameActivity(game, Utils.MSDK_LOG_DBG);
		// Drops the native calls made while launching, so a test counts only its own.
		NativeHost.clear();
		return game;
	}

	/** The arguments of the n-th call of a native callback, running the main looper while other threads answer. */
	public static Object[] awaitCall(String method, int n) throws InterruptedException {
		// n is 1-based; this waits at most 500 rounds of 10 ms, about 5 s, after which get(n - 1)
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < 500 && NativeHost.calls(method).size() < n; i++) {
			// Callbacks posted to the main thread run only when its looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return NativeHost.calls(method).get(n - 1).args;
	}

	@Test
	public void run() {
		prepareDevice();
		ActivityController<GoogleCustomActivity> game = Robolectric.buildActivity(GoogleCustomActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"hello\"}"));
		GoogleCustomActivity.mGameObjectName = "LicenceManager"; // set by the game's Unity script
		game.create();
		// Each lifecycle step runs on the activity first and is then forwarded to Msdk, in the
		// order the host delivers them.
		Utils.SetGameActivity(game.get(), Utils.MSDK_LOG_DBG);
		Msdk.MsdkOnCreate(null);
		game.start().resume();
		Msdk.OnResume();
		game.get().checkLicense();
		shadowOf(game.get().getMainLooper()).idle();

		game.pause();
		Msdk.OnPause();
		Bundle state = new Bundle();
		game.saveInstanceState(state);
		Msdk.OnSaveInstanceState(state);
		game.stop();
		Msdk.OnStop();
		game.restart();
		Msdk.OnRestart();
		game.start().resume();
		Msdk.OnResume();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		game.newIntent(intent);
		Msdk.OnNewIntent(intent);
		game.pause().stop().destroy();
		Msdk.OnDestroy();

		System.out.println("Game activity: " + Utils.GetGameActivityClass(RuntimeEnvironment.getApplication()).getName()
				+ ", version " + Utils.getDeviceGameVersion() + ", language " + Utils.getLanguage());
		System.out.println("Native MSDK calls received:");
		for (NativeHost.Call call : NativeHost.calls())
			System.out.println("  " + call);
		System.out.println("Unity messages received:");
		for (String[] message : UnityPlayer.getMessages())
			System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
		// Only checks that some native callback arrived; the printout is for reading.
		assertFalse(NativeHost.calls().isEmpty());
	}
}
