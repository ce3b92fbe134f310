/*
 * Static helpers shared by the SDK's Java side: leveled logging, a process-wide holder for the
 * game activity and its application context, device and locale queries, and posting work onto the
 * main looper. SetGameActivity must run before the helpers that dereference s_activity, which
 * covers the device, asset, dialog and ad-view helpers. It also writes the activity's Class to a
 * private file, so GetGameActivityClass can recover it later from just a Context. msdkState is set
 * to running by SetGameActivity and OnMsdkResume, and to paused by OnMsdkPause.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	public static final String MSDK_VERSION = "1.13";

	public static final String TAG = "MSDK";
	public static final String MSDK_TAG_COMMON = "Common";
	public static final String MSDK_TAG_TRACKING = "Tracking";
	public static final String MSDK_TAG_SOCIAL = "Social";
	public static final String MSDK_TAG_COMMUNICATION = "Comm";
	public static final String MSDK_TAG_PN = "Pn";
	public static final String MSDK_TAG_UP = "UP";
	public static final String MSDK_TAG_IAB = "IAB";
	public static final String MSDK_TAG_DEVICE = "Device";
	public static final boolean DEBUG = true;

	// log level
	public static final int MSDK_LOG_DBG = 0;
	public static final int MSDK_LOG_VERBOSE = 1;
	public static final int MSDK_LOG_INFORMATION = 2;
	public static final int MSDK_LOG_WARNING = 3;
	public static final int MSDK_LOG_ERR = 4;
	public static final int MSDK_LOG_NO_LOG = 5;

	/**
	 * Starts at MSDK_LOG_NO_LOG (5), so nothing is printed until SetGameActivity lowers it. Log
	 * and LogT print only levels at or above this value.
	 */
	public static int MINIMAL_LOG_LEVEL = MSDK_LOG_NO_LOG;

	public static final int REQUEST_RESOLVE = 8002;
	public static final int REQUEST_UNUSED = 8003;

	public static final int REQUEST_LEADERBOARD = 8001;
	public static final int REQUEST_ACHIEVEMENT = 8005;

	public static final int REQUEST_WALL_POST = 8006;
	public static final int REQUEST_FACEBOOK_SHARE_DIALOG = 8007;

	public static final int REQUEST_GOOGLE_PLAY_PURCHASE = 8004;
	public static final int REQUEST_QUEST = 8008;

	public static enum MsdkState
	{
		MSDK_RUNNING,
		MSDK_PAUSED
	}
	/**
	 * Stays paused until SetGameActivity or OnMsdkResume marks it running.
	 */
	public static MsdkState msdkState = MsdkState.MSDK_PAUSED;

	public static enum msdk_Gender
	{
		MSDK_MALE,
		MSDK_FEMALE,
		MSDK_UNDEFINED
	}

	public static enum msdk_Service
	{
		MSDK_UNDEFINED,
		MSDK_FACEBOOK,
		MSDK_GAME_CENTER,
		MSDK_GAME_CIRCLE,
		MSDK_GAME_SERVICES,
		MSDK_GOOGLE_ANALYTICS,
		MSDK_FLURRY,
		MSDK_MAGNET,
		MSDK_APPSPERSE,
		MSDK_TAPJOY,
		MSDK_TRIALPAY,
		MSDK_XBOX_LIVE,
		MSDK_SINA_WEIBO,
		MSDK_SERVER_NOTIFICATION,
		MSDK_LOCAL_NOTIFICATION
	}

	private static Context s_context;
	private static Activity s_activity;

	/**
	 * Maps levels 0 to 4 onto Log.d, v, i, w and e under TAG. Any other level prints nothing, even
	 * when it passes the threshold. For example, with MINIMAL_LOG_LEVEL 2, a level 1 message is
	 * dropped, level 3 goes to Log.w, and level 5 matches no branch.
	 */
	public static void	Log(int p_level, String p_str)
	{
		if (p_level >= MINIMAL_LOG_LEVEL)
		{
			if (p_level == MSDK_LOG_DBG)
				Log.d(TAG, p_str);
			else if (p_level == MSDK_LOG_VERBOSE)
				Log.v(TAG, p_str);
			else if (p_level == MSDK_LOG_INFORMATION)
				Log.i(TAG, p_str);
			else if (p_level == MSDK_LOG_WARNING)
				Log.w(TAG, p_str);
			else if (p_level == MSDK_LOG_ERR)
				Log.e(TAG, p_str);
		}
	}

	/**
	 * Same filtering and level mapping as Log, but under the caller's tag.
	 */
	public static void LogT(String p_tag, int p_level, String p_str)
	{
		if (p_level >= MINIMAL_LOG_LEVEL)
		{
			if (p_level == MSDK_LOG_DBG)
				Log.d(p_tag, p_str);
			else if (p_level == MSDK_LOG_VERBOSE)
				Log.v(p_tag, p_str);
			else if (p_level == MSDK_LOG_INFORMATION)
				Log.i(p_tag, p_str);
			else if (p_level == MSDK_LOG_WARNING)
				Log.w(p_tag, p_str);
			else if (p_level == MSDK_LOG_ERR)
				Log.e(p_tag, p_str);
		}
	}

	public static Activity GetGameActivity()
	{
		return s_activity;
	}

	public static Context GetAppContext()
	{
		return s_context;
	}

	/**
	 * Turns the activity's canonical class name into slash form, e.g. "a.b.Game" becomes
	 * "a/b/Game". Returns null when no activity has been set.
	 */
	public static String	GetGameActivityJniPath()
	{
		String	className = null;
		if (s_activity != null)
		{
			className = s_activity.getClass().getCanonicalName();
			className = className.replace('.', '/');
			Log(MSDK_LOG_DBG, "GetGameActivityJniPath return: " + className);
		}

		return	className;
	}

	/**
	 * Scans the application's manifest meta-data for an entry whose string value equals the marker
	 * compared below, and returns that entry's key with dots replaced by slashes. Returns null
	 * when no entry matches, the package is not found, or the package has no meta-data.
	 */
	public static String	GetPrime31ProxyActivityClass()
	{
		LogT(TAG, MSDK_LOG_DBG, "->GetPrime31ProxyActivityClass()");

		try
		{
			ApplicationInfo app = GetGameActivity().getPackageManager().getApplicationInfo(GetGameActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle	bundle = app.metaData;

			// metaData is null when the manifest declares none; keySet then throws the
			// NullPointerException caught below. Which key matches first follows the Bundle's
			// iteration order.
			for (String	key : bundle.keySet())
			{
				// getString gives null for non-string values, so those entries are skipped.
				String	valueStr = bundle.getString(key);
				if (valueStr != null)
				{
					LogT(TAG, MSDK_LOG_DBG, "metadata [" + key + " : " + valueStr + "]");

					if (valueStr.equals("UnityPlayerActivityProxy"))
					{
						key = key.replace('.', '/');
						LogT(TAG, MSDK_LOG_DBG, "<-GetPrime31ProxyActivityClass: " + key);

						return	key;
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogT(TAG, MSDK_LOG_WARNING, "Failed to load meta-data, NameNotFound: " + e.getMessage());
			return	null;
		}
		catch (NullPointerException e)
		{
			LogT(TAG, MSDK_LOG_WARNING, "Failed to load meta-data, NullPointer: " + e.getMessage());
			return	null;
		}

		LogT(TAG, MSDK_LOG_DBG, "<-GetPrime31ProxyActivityClass: null");
		return	null;
	}

	/**
	 * Must be called before the other activity-based helpers. The log threshold is set before the
	 * version message, so that message obeys the new level. Errors while writing the class file
	 * are only logged, and the activity and state stay set.
	 */
	public static void SetGameActivity(Activity p_gameActivity, int p_logLevel)
	{
		s_activity = p_gameActivity;
		s_context = s_activity.getApplicationContext();

		MINIMAL_LOG_LEVEL = p_logLevel;
		Log(MSDK_LOG_INFORMATION, "JAVA MSDK VERSION: " + MSDK_VERSION);

		msdkState = MsdkState.MSDK_RUNNING;

		// Class objects are serializable, and the file is overwritten on each call. This lets
		// GetGameActivityClass recover the class from a Context when no activity is at hand.
		try (ObjectOutputStream out = new ObjectOutputStream(s_activity.openFileOutput("GameActivity.ser", Context.MODE_PRIVATE)))
		{
			out.writeObject(p_gameActivity.getClass());
		}
		catch (FileNotFoundException e)
		{
			Log(MSDK_LOG_WARNING, "SetGameActivity FileNotFoundException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log(MSDK_LOG_WARNING, "SetGameActivity IOException: " + e.getMessage());
		}
	}


	/**
	 * Reads back the Class written by SetGameActivity. Returns null when the file is missing,
	 * cannot be read, or names a class that cannot be loaded.
	 */
	public static Class<?> GetGameActivityClass(Context p_appContext)
	{
		try (FileInputStream fis = p_appContext.openFileInput("GameActivity.ser"))
		{
			ObjectInputStream is = new ObjectInputStream(fis);
			Class<?> result = (Class<?>) is.readObject();
			return	result;
		}
		catch (FileNotFoundException e)
		{
			Log(MSDK_LOG_WARNING, "GetGameActivityClass FileNotFoundException: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log(MSDK_LOG_WARNING, "GetGameActivityClass IOException: " + e.getMessage());
		}
		catch (ClassNotFoundException e)
		{
			Log(MSDK_LOG_WARNING, "GetGameActivityClass ClassNotFoundException: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Only logs and flips msdkState.
	 */
	public static void OnMsdkPause()
	{
		Utils.Log(MSDK_LOG_DBG, "JAVA OnMsdkPause");
		msdkState = MsdkState.MSDK_PAUSED;
	}

	public static void OnMsdkResume()
	{
		Utils.Log(MSDK_LOG_DBG, "JAVA OnMsdkResume");
		msdkState = MsdkState.MSDK_RUNNING;
	}

	/**
	 * Returns the app-specific external files directory with a trailing "/". Returns null when
	 * getExternalFilesDir gives none or the canonical path cannot be resolved.
	 */
	public static String getExternalStoragePath()
	{
		try
		{
			File dir = s_activity.getExternalFilesDir(null);
			if (dir == null)
				return null;
			return dir.getCanonicalPath() + "/";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mobile country code from the resource configuration, rendered as a decimal string.
	 */
	public static String getMCC()
	{
		return Integer.toString(s_activity.getResources().getConfiguration().mcc);
	}

	/**
	 * Carries one pair of native pointers per posted call, stored as longs and passed unchanged to
	 * CallCppFunction when the message is handled.
	 */
	private static class CallCppFunctionHandler extends Handler
	{
		long	m_functionPointer;
		long	m_paramPointer;

		CallCppFunctionHandler(Looper p_looper, long p_functionPointer, long p_paramPointer)
		{
			super(p_looper);
			m_functionPointer = p_functionPointer;
			m_paramPointer = p_paramPointer;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Utils.Log(Utils.MSDK_LOG_VERBOSE, "Calling CallCppFunction(" + m_functionPointer + ", " + m_paramPointer + ")");
			Utils.CallCppFunction(m_functionPointer, m_paramPointer);
		}
	}

	// Implemented in native code.
    public static native void CallCppFunction(long p_functionPointer, long p_paramPointer);

	/**
	 * Queues the native call on the main looper and returns at once, so the native function runs
	 * later on the UI thread. Both pointers must stay valid until it does.
	 */
	public static void	CppInUIThrd(long p_functionPointer, long p_paramPointer)
	{
		Log(MSDK_LOG_VERBOSE, "Java: CppInUIThrd(" + p_functionPointer + ", " + p_paramPointer + ")");

		// A new handler per call keeps each pointer pair with its own message, so concurrent calls
		// cannot overwrite each other's arguments.
		Handler				handler = new CallCppFunctionHandler(GetGameActivity().getMainLooper(), p_functionPointer, p_paramPointer);
		handler.sendMessage(handler.obtainMessage());
	}

	public static String getMNC()
	{
		return Integer.toString(s_activity.getResources().getConfiguration().mnc);
	}

	/**
	 * Prefers the network country from telephony and falls back to the default locale's country
	 * when the carrier reports an empty string.
	 */
	public static String getCountry()
	{
		TelephonyManager tm = (TelephonyManager) s_activity.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getNetworkCountryIso();
		if (!country.equals(""))
		{
			Log(MSDK_LOG_VERBOSE, "country from carrier : " + country);
			return country;
		}
		country = Locale.getDefault().getCountry();
		Log(MSDK_LOG_VERBOSE, "country from locale : " + country);
		return country;
	}

	/**
	 * Local time in the default time zone, on a 24-hour clock, with no zone suffix.
	 */
	public static String getDeviceDateTime()
	{
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String formattedDate = dateFormat.format(date);
		return formattedDate;
	}

	/**
	 * Returns the manifest versionName, or "1.0.0" when the package lookup fails. versionName is
	 * read only after filterPackageInfo has been called on the PackageInfo.
	 */
	public static String getDeviceGameVersion()
	{
		String version = "1.0.0";
		Activity gameActivity = Utils.GetGameActivity();
		try
		{
			PackageInfo pInfo = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0);
			com.buongiorno.wrapper.util.Utils.filterPackageInfo(pInfo);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log(MSDK_LOG_ERR, "Can't get game version from manifest : " + e.getMessage());
		}
		return version;
	}

	public static String getDeviceMac()
	{
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String formattedDate = dateFormat.format(date);
		return formattedDate;
	}

	public static String getLanguage()
	{
		// ISO language code of the default locale, e.g. "en".
		return Locale.getDefault().getLanguage();
	}

	public static String getTimezone()
	{
		// Time zone ID such as "Europe/Paris", not an offset.
		return TimeZone.getDefault().getID();
	}

    /**
     * Shows the body in a dialog whose single "Ok" button only dismisses it. The dialog is posted
     * to the main looper, so the leave log is written before the dialog appears.
     */
    public static void	msdk_PopupError(final String p_body)
    {
		Log(MSDK_LOG_DBG, "java enter msdk_PopupError(" + p_body + ")");

		Handler	handler = new Handler(Utils.GetGameActivity().getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The activity is read again when the message runs, rather than being captured
				// when the dialog was requested.
				if (Utils.GetGameActivity() != null)
				{
					new AlertDialog.Builder(Utils.GetGameActivity())
					.setMessage(p_body)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
				}
				else
				{
					Utils.Log(Utils.MSDK_LOG_ERR, "java msdk_PopupError: activity is null");
				}
			}
		};
		handler.sendMessage(handler.obtainMessage());

		Log(MSDK_LOG_DBG, "java leave msdk_PopupError");
	}

	/**
	 * Lazily created once and then cached for the process. Later calls to GetAdView return this
	 * same layout, even after SetGameActivity is given a new activity.
	 */
	static RelativeLayout adLayout = null;

	/**
	 * On the first call, creates a full-screen RelativeLayout and attaches it to the window's root
	 * view, or failing that to the first child of the content frame. Because it adds views to the
	 * hierarchy, it belongs on the thread that owns the activity's views. If neither attachment
	 * works, the layout is still cached and returned, but it is not attached.
	 */
	public static ViewGroup GetAdView()
	{
		Log(MSDK_LOG_VERBOSE, "Enter Java.GetAdView()");

		if (adLayout == null)
		{
			adLayout = new RelativeLayout(GetGameActivity());
			RelativeLayout.LayoutParams adsLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			adLayout.setLayoutParams(adsLP);

			ViewGroup tempRootView = (ViewGroup) Utils.GetGameActivity().getWindow().getDecorView().getRootView();

			Log(MSDK_LOG_DBG, "rootView: " + tempRootView);

			if (ViewGroup.class.isAssignableFrom(tempRootView.getClass()))
				tempRootView.addView(adLayout);
			else
			{
				Log(MSDK_LOG_WARNING, "tempRootView.getClass().isAssignableFrom(ViewGroup.class) == false class=" + tempRootView.getClass().getName());

				Class<ViewGroup> ref = ViewGroup.class;
				// Fallback path: the first child of android.R.id.content is tried as the parent
				// instead.
				ViewGroup layout = (ViewGroup) Utils.GetGameActivity().findViewById(android.R.id.content);
				final ViewGroup nextChild = (ViewGroup) layout.getChildAt(0);

				if (ref.isAssignableFrom(nextChild.getClass()))
					nextChild.addView(adLayout);
				else
					Log(MSDK_LOG_ERR, "impossible to find a valid root view");
			}
		}

		Log(MSDK_LOG_VERBOSE, "Leave Java.GetAdView: " + adLayout);

		return adLayout;
	}

	/**
	 * Copies an asset to a filesystem path. One leading '/' or '\' is stripped because asset paths
	 * are relative, e.g. "/data/x.bin" becomes "data/x.bin". A missing asset or a failed copy is
	 * only logged.
	 */
	public static void PrepareFile(String pathfilename, String destpath)
	{
		Log(MSDK_LOG_VERBOSE, "Enter Java PrepareFile(" + pathfilename + ", " + destpath + ")");

		InputStream is = null;
		if (pathfilename.startsWith("/") || pathfilename.startsWith("\\"))
			pathfilename = pathfilename.substring(1);
		try
		{
			is = s_activity.getAssets().open(pathfilename);
		}
		catch (IOException e) {
			Log(MSDK_LOG_ERR, "IOException: Error while opening the file: " + e.getMessage());
		}

		try
		{
			if (is != null)
			{
				// the asset exists, copy it to the destination
				File file = new File(destpath);
				OutputStream out = new FileOutputStream(file);
				// Copies 1024 bytes at a time; read returns -1 at the end of the asset, which ends
				// the loop.
				byte buf[] = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0)
					out.write(buf, 0, len);
				out.close();
				is.close();
			}
			else
				Log(MSDK_LOG_ERR, "is == null");
		}
		catch (IOException e)
		{
			Log(MSDK_LOG_ERR, "IOException: Error while copying file: " + e.getMessage());
		}
	}


	// The proxy settings are read from the system properties.
	public static String	getProxyName()
	{
		// Null when the http.proxyHost property is not set.
		String	result = System.getProperty("http.proxyHost");

		Utils.Log(Utils.MSDK_LOG_INFORMATION, "getProxyName : " + result);

		return	result;
	}

	/**
	 * Returns the http.proxyPort property as an int, or -1 when it is absent, cannot be parsed, or
	 * is 0. For example, "8080" gives 8080, while "0" and "abc" both give -1.
	 */
	public static int	getProxyPort()
	{
		String	portStr = System.getProperty("http.proxyPort");

		if (portStr != null)
		{
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "getProxyPort: " + portStr);
			try
			{
				int	result = Integer.parseInt(portStr);

				if (result != 0)
					return	result;
			}
			catch(NumberFormatException n)
			{
				Utils.Log(Utils.MSDK_LOG_ERR, "getProxyPort can't parse port: " + portStr);
			}
		}
		else
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "getProxyPort: -1");

		return	-1;
	}

	/**
	 * True only when the current UI mode type is television.
	 */
	public static boolean isAndroidTv()
	{
		UiModeManager uiModeManager = (UiModeManager) GetGameActivity().getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			return true;
		else
			return false;
	}
}
