package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * Signs the player in to Google Play game services (and Google+ when requested) and tells the listener how it went.
 */
public class MobilesdkGameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface MobilesdkGameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final String TAG = "MobilesdkGameHelper";

	/**
	 * Replaced on each onStart, so a sign-in screen starts from the activity that is current.
	 */
	private Activity m_Activity;
	private final int m_RequestedClients;
	private boolean m_DebugLog = false;
	/**
	 * True only from a user-asked connect until its outcome; only then may a failure show a
	 * screen.
	 */
	private boolean m_UserInitiatedSignIn = false;
	private GoogleApiClient m_Client = null;
	private MobilesdkGameHelperListener m_Listener = null;

	public MobilesdkGameHelper(Activity activity, int requestedClients)
	{
		m_Activity = activity;
		m_RequestedClients = requestedClients;
	}

	public void enableDebugLog(boolean enabled)
	{
		m_DebugLog = enabled;
	}

	private void debugLog(String message)
	{
		if (m_DebugLog)
			Log.d(TAG, message);
	}

	/** Builds the client: games always, Google+ when CLIENT_PLUS is requested. */
	public void setup(MobilesdkGameHelperListener listener)
	{
		m_Listener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity, this, this).addApi(Games.API);
		if ((m_RequestedClients & GameServicesUtils.CLIENT_PLUS) != 0)
			builder.addApi(Plus.API);
		m_Client = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return m_Client;
	}

	/** Automatic sign-in: a failure is reported without showing any screen. */
	public void onStart(Activity activity)
	{
		m_Activity = activity;
		debugLog("onStart: connecting");
		m_Client.connect();
	}

	public void onStop()
	{
		debugLog("onStop: disconnecting");
		m_Client.disconnect();
	}

	/** Sign-in asked by the user: a failure that a screen can resolve shows that screen. */
	public void beginUserInitiatedSignIn()
	{
		// Already connected: report success at once instead of connecting again.
		if (m_Client.isConnected())
		{
			m_Listener.onSignInSucceeded();
			return;
		}
		m_UserInitiatedSignIn = true;
		debugLog("beginUserInitiatedSignIn: connecting");
		m_Client.connect();
	}

	public boolean isSignedIn()
	{
		// Null-checked so it may be asked before setup().
		return m_Client != null && m_Client.isConnected();
	}

	public void signOut()
	{
		debugLog("signOut");
		m_Client.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		// Cleared so that a later automatic reconnect that fails shows no screen.
		m_UserInitiatedSignIn = false;
		m_Listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed: " + result.getErrorCode());
		if (m_UserInitiatedSignIn && result.hasResolution())
		{
			try
			{
				// The answer comes back through onActivityResult. The flag stays set, so a failure
				// of the connect made there can again show a screen.
				result.startResolutionForResult(m_Activity, Utils.REQUEST_RESOLVE);
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
				// the sign-in screen cannot be started: the sign-in fails below
			}
		}
		m_UserInitiatedSignIn = false;
		m_Listener.onSignInFailed();
	}

	/** The answer of the sign-in screen: OK connects again, anything else fails the sign-in. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// Results for other request codes belong to other callers.
		if (requestCode != Utils.REQUEST_RESOLVE)
			return;
		debugLog("onActivityResult: " + responseCode);
		if (responseCode == Activity.RESULT_OK)
			m_Client.connect();
		else
		{
			m_UserInitiatedSignIn = false;
			m_Listener.onSignInFailed();
		}
	}
}
