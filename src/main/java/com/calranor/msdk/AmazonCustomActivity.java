/*
 * Hosts the Unity player and tells the Unity object MogaControllerManager whether a gamepad is
 * attached. It also forwards activity stop, restart and results to native methods. A Bluetooth ACL
 * receiver, active between onResume and onPause, moves a static device count and raises a static
 * recheck flag on each connect or disconnect. checkBtControllerStatus rescans only while that flag
 * is set, and checkBtControllerConnected clears the flag once the system's device count matches
 * the tracked one.
 */
package com.calranor.msdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AmazonCustomActivity extends UnityPlayerActivity 
{
	/**
	 * Set on every Bluetooth connect or disconnect and left true until a scan sees the device
	 * count settle, so status calls keep rescanning until then.
	 */
	public static boolean m_checkControllerConnected;
	/**
	 * Expected number of input devices, seeded from InputDevice in onCreate and then moved by one
	 * for each Bluetooth event.
	 */
	public static int m_inputDeviceCount;
	IntentFilter aclConnectedFilter, aclDisconnectedFilter;

	
	// Log the signing key hash and start listening for bluetooth connections
    	@Override
    	protected void onCreate(Bundle savedInstanceState) 
    	{
        	super.onCreate(savedInstanceState);
        	
        	try 
        	{
			// Each signing certificate is hashed and logged in Base64; a missing package or digest
			// algorithm only skips this logging, and creation continues.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) 
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
        	} 
        	catch (PackageManager.NameNotFoundException e) 
        	{	
		} 
        	catch (NoSuchAlgorithmException e) 
        	{	
		}

		aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		// Baseline taken before the first check, so that check sees equal counts and clears the
		// recheck flag.
		m_inputDeviceCount = InputDevice.getDeviceIds().length;
		System.out.println("RKN Intent filters registeredddddddddddddddddddddd ");
		checkBtControllerConnected();

    	}
    
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			System.out.println("RKN blueTooth onReceive onReceive onReceive");
			String intentAction = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) 
			{
				System.out.println("RKN blueTooth device connected ");
				m_checkControllerConnected = true;
				// Example: with a baseline of 3, a connect makes this 4; until InputDevice also
				// lists 4 devices, each checkBtControllerStatus call repeats the scan.
				m_inputDeviceCount++;
				Toast toast = Toast.makeText(getApplicationContext(), "Bluetooth Device Connected...",Toast.LENGTH_LONG);
				toast.show();
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) 
			{
				System.out.println("RKN blueTooth device dissssssssssconnected ");
				// A disconnect also sets the flag, because the gamepad list must be rescanned
				// either way.
				m_checkControllerConnected = true;
				m_inputDeviceCount--;
				Toast toast = Toast.makeText(getApplicationContext(), "Bluetooth Device Disconnected...",Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};

	// Tells Unity whether any attached input device is a joystick-class gamepad
	public static void checkBtControllerConnected()
	{
		System.out.println("RKN blueTooth device ckBtControllerConnected ckBtControllerConnected ");
		int[] deviceIds = InputDevice.getDeviceIds();
		// Equal counts mean the system has caught up with the Bluetooth events, so rechecks stop;
		// the assignment keeps the same value.
		if(m_inputDeviceCount==deviceIds.length)
		{	
			m_checkControllerConnected=false;
			m_inputDeviceCount = deviceIds.length;
		}
		for(int deviceId : deviceIds) 
		{
			InputDevice dev = InputDevice.getDevice(deviceId);
			if (dev == null)
				continue;
			System.out.println("RKN Input device list :: " + dev.getName());
			
			// A device counts only when both the joystick source class bits and the gamepad source
			// bits are set; the first match reports connected and ends the scan, and no match
			// reports not connected.
			if ((dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
			{
				if((dev.getSources() & InputDevice.SOURCE_GAMEPAD) != 0)
				{
					UnityPlayer.UnitySendMessage ("MogaControllerManager", "setControllerConnectionStatus", "ControllerConnected");
					System.out.println("RKN Java Input device connected :: " + dev.getName());
					return;
				} 
			}
		}
		UnityPlayer.UnitySendMessage ("MogaControllerManager", "setControllerConnectionStatus", "ControllerNotConnected");

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (m_Receiver != null) {
			unregisterReceiver(m_Receiver);
		}
	}
    @Override
    protected void onResume() {
    	super.onResume();
		if (m_Receiver != null) {
			// Registered here and removed in onPause so the pair stays balanced; unregistering a
			// receiver that is not registered would throw.
			registerReceiver(m_Receiver, aclConnectedFilter);
			registerReceiver(m_Receiver, aclDisconnectedFilter);
		}
		// Events sent while the activity was paused were not received, so the state is rechecked
		// on return.
		checkBtControllerConnected();
    }
    
    @Override
    protected void onStop(){
        super.onStop();
		
		try
		{
			// Wrapped so that an exception from the native call is logged instead of escaping
			// onStop.
			MSDK_onActivityStop(); //Call native from lib
		}
		catch(Exception e)
		{
			System.out.println("exception while MSDK_onStop " + e.toString());
		}
		
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		try
		{
			MSDK_onActivityRestart(); //Call native from lib
		}
		catch(Exception e)
		{
			System.out.println("exception while MSDK_onActivityRestart " + e.toString());
		}
	
	}
	
	public static void checkBtControllerStatus()
	{
		// When nothing has changed this does nothing; the scan and the Unity message happen only
		// while a Bluetooth event is pending.
		if(m_checkControllerConnected)
		{
			System.out.println("RKN checkBtControllerStatus checkBtControllerStatus");
			checkBtControllerConnected();
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code, result code and data are passed unchanged to the native side.
		MSDK_onActivityResult(requestCode, resultCode, data);
	}
  
	
	public static native void MSDK_onActivityResult(int requestCode, int resultCode, Intent data);
	public static native void MSDK_onActivityRestart();
	public static native void MSDK_onActivityStop();
}
