/*
 * Checks under Robolectric that the static Msdk and Utils entry points forward lifecycle events to
 * the native host stub and read device facts from Android services. Each test starts from a
 * prepared device and a launched game activity. It then calls the static methods and inspects what
 * NativeHost recorded, the shadowed system services, or the main looper. Work that Utils posts to
 * the UI thread appears only after the main looper is idled.
 */
package ubisoft.mobile.mobileSDK;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.calranor.msdk.GoogleCustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import msdk.host.HostExample;
import msdk.host.NativeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsdkTest {

	/**
	 * The launched game activity, used to reach shadowed system services and the package manager.
	 */
	private GoogleCustomActivity activity;

	@Before
	public void setUp() {
		HostExample.prepareDevice();
		activity = HostExample.launchGame(GoogleCustomActivity.class);
	}

	@Test
	public void lifecycleCallsReachTheNativeHost() {
		Bundle state = new Bundle();
		Intent intent = new Intent("open");
		// The lifecycle methods are called in a fixed order so the recorded native names can be
		// compared with one ordered list.
		Msdk.MsdkOnCreate(state);
		Msdk.OnResume();
		Msdk.OnPause();
		Msdk.OnSaveInstanceState(state);
		Msdk.OnStop();
		Msdk.OnRestart();
		Msdk.OnNewIntent(intent);
		Msdk.OnActivityResult(5, 6, intent);
		Msdk.OnDestroy();
		List<String> names = new ArrayList<String>();
		for (NativeHost.Call call : NativeHost.calls())
			names.add(call.method);
		assertEquals(Arrays.asList("MsdkJniOnCreate", "MsdkJniOnResume", "MsdkJniOnPause", "MsdkJniOnSaveInstanceState",
				"MsdkJniOnStop", "MsdkJniOnRestart", "MsdkJniOnNewIntent", "MsdkJniOnActivityResult", "MsdkJniOnDestroy"), names);
		// The bundle must reach the native side as the same object, not a copy.
		assertSame(state, NativeHost.calls().get(0).args[0]);
		// Casting 5 to Object makes Arrays.asList build a List<Object> of the two boxed ints and
		// the intent, matching the recorded argument array.
		assertEquals(Arrays.asList((Object) 5, 6, intent), Arrays.asList(NativeHost.calls("MsdkJniOnActivityResult").get(0).args));
	}

	@Test
	@Config(qualifiers = "mcc208-mnc10")
	public void deviceInformationComesFromTheDevice() {
		assertEquals(GoogleCustomActivity.class, Utils.GetGameActivityClass(RuntimeEnvironment.getApplication()));
		// The JNI path is the activity's class name with each dot replaced by a slash.
		assertEquals("com/calranor/msdk/GoogleCustomActivity", Utils.GetGameActivityJniPath());
		// The test's qualifiers set mobile country code 208 and network code 10, which getMCC and
		// getMNC return as strings.
		assertEquals("208", Utils.getMCC());
		assertEquals("10", Utils.getMNC());
		// getCountry gives the locale's country until the telephony network ISO is set, and gives
		// that ISO afterwards.
		assertEquals(Locale.getDefault().getCountry(), Utils.getCountry());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
		assertEquals("fr", Utils.getCountry());
		assertEquals(Locale.getDefault().getLanguage(), Utils.getLanguage());
		assertEquals(TimeZone.getDefault().getID(), Utils.getTimezone());
		assertTrue(Utils.getDeviceDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("1.0", Utils.getDeviceGameVersion());
		assertTrue(Utils.getExternalStoragePath().endsWith("/"));

		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "x");
		assertEquals("proxy.local", Utils.getProxyName());
		// A port that does not parse as a number yields -1 instead of throwing; the value 3128
		// then parses normally.
		assertEquals(-1, Utils.getProxyPort());
		System.setProperty("http.proxyPort", "3128");
		assertEquals(3128, Utils.getProxyPort());
		// The proxy settings are JVM-wide system properties, so they are cleared to keep later
		// tests unaffected.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");

		assertEquals(false, Utils.isAndroidTv());
		shadowOf((UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertEquals(true, Utils.isAndroidTv());

		assertNull(Utils.GetPrime31ProxyActivityClass());
		ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		app.metaData = new Bundle();
		app.metaData.putString("com.prime31.UnityPlayerProxyActivity", "UnityPlayerActivityProxy");
		// With the metadata key present, the method returns the key in slash form, not the value
		// stored under it.
		assertEquals("com/prime31/UnityPlayerProxyActivity", Utils.GetPrime31ProxyActivityClass());

		Utils.OnMsdkPause();
		// msdkState is a static field that the pause and resume calls switch between the two
		// states.
		assertEquals(Utils.MsdkState.MSDK_PAUSED, Utils.msdkState);
		Utils.OnMsdkResume();
		assertEquals(Utils.MsdkState.MSDK_RUNNING, Utils.msdkState);
	}

	@Test
	public void popupAdViewFileAndUiThreadCalls() throws Exception {
		Utils.msdk_PopupError("Network down");
		// The error dialog is built on the main looper, so it exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Network down", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// GetAdView attaches its view to the activity's decor view and returns that same view on
		// later calls.
		assertSame(activity.getWindow().getDecorView(), Utils.GetAdView().getParent());
		assertSame(Utils.GetAdView(), Utils.GetAdView());

		File dest = new File(activity.getFilesDir(), "copy.txt");
		Utils.PrepareFile("/prepare.txt", dest.getPath());
		assertEquals("asset copied by PrepareFile\n", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

		Utils.CppInUIThrd(11L, 22L);
		// The empty call list before idling shows that CppInUIThrd posts the native call rather
		// than running it inline.
		assertTrue(NativeHost.calls("CallCppFunction").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList((Object) 11L, 22L), Arrays.asList(NativeHost.calls("CallCppFunction").get(0).args));
	}
}
