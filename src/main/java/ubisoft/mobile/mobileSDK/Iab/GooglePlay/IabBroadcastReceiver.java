package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to handle changes in app billing state
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	
	/** Listener interface for IAB broadcasts */
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}
	
	/**
	 * Fixed at construction. A null listener makes every broadcast a no-op.
	 */
	private final IabBroadcastListener mListener;
	
	public IabBroadcastReceiver (IabBroadcastListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent content is ignored. Any received broadcast just triggers the listener.
		if (mListener != null) mListener.receivedBroadcast();
	}
}
