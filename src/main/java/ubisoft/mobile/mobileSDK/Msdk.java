package ubisoft.mobile.mobileSDK;

import android.content.Intent;
import android.os.Bundle;

/**
 * Class which is the interface between Msdk and Java
 */
public class Msdk
{
  //Debugging
  private static final String       TAG                     = "[MSDK Java]";
  
  /**
   *  Native functions forwarding the activity events
   */
  private static native void MsdkJniOnCreate(Bundle savedInstanceState);
  /**
   * These must be bound by the native library before the wrappers run. Until then any call throws
   * UnsatisfiedLinkError.
   */
  private static native void MsdkJniOnDestroy();
  private static native void MsdkJniOnStop();
  private static native void MsdkJniOnSaveInstanceState(Bundle outState);
  private static native void MsdkJniOnRestart();
  private static native void MsdkJniOnPause();
  private static native void MsdkJniOnResume();
  private static native void MsdkJniOnNewIntent(Intent intent);
  private static native void MsdkJniOnActivityResult(int requestCode, int resultCode, Intent data);
  
  
  /**
   * Function to be called from your activity onCreate event
   */
  public static void MsdkOnCreate(Bundle savedInstanceState)
  {
    // Catching Error rather than Exception turns an UnsatisfiedLinkError from an unloaded library
    // into a log line instead of a crash. Any other Error from the native side is swallowed the
    // same way, and the event is dropped.
    try
    {
      MsdkJniOnCreate(savedInstanceState);
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnCreate. Did you call msdk_init prior to call MsdkOnCreate java method?");
    }
  }
  
  /**
   * Function to be called from your activity onResume event
   */
  public static void OnResume() {
    // Same pattern as MsdkOnCreate: forward to native, and log if the binding is absent.
    try
    {
      MsdkJniOnResume();
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnResume. Did you call msdk_init prior to call MsdkOnResume java method?");
    }
  }
  
  /**
   * Function to be called from your activity onPause event
   */
  public static void OnPause() {
    try
    {
      MsdkJniOnPause();
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnPause. Did you call msdk_init prior to call MsdkOnPause java method?");
    }
  }
  
  /**
   * Function to be called from your activity onStop event
   */
  public static void OnStop() {
    try
    {
      MsdkJniOnStop();
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnStop. Did you call msdk_init prior to call MsdkJniOnStop java method?");
    }
  }
  
  /**
   * Function to be called from your activity OnRestart event
   */
  public static void OnRestart() {
    try
    {
      MsdkJniOnRestart();
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnRestart. Did you call msdk_init prior to call MsdkOnRestart java method?");
    }
  }
  
  /**
   * Function to be called from your activity onDestroy event
   */
  public static void OnDestroy() {
    try
    {
      MsdkJniOnDestroy();
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnDestroy. Did you call msdk_init prior to call MsdkOnDestroy java method?");
    }
  }
  
  /**
   * Function to be called from your activity onSaveInstanceState event
   */
  public static void OnSaveInstanceState(Bundle outState) {
    try
    {
      MsdkJniOnSaveInstanceState(outState);
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnSaveInstanceState. Did you call msdk_init prior to call MsdkOnSaveInstanceState java method?");
    }
  }
  
  /**
   * Function to be called from your activity onNewIntent event
   * @param intent the new intent to send
   */
  public static void OnNewIntent(Intent intent) {
    // The intent is handed to native as received, with no copy made here.
    try
    {
      MsdkJniOnNewIntent(intent);
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnNewIntent. Did you call msdk_init prior to call MsdkOnNewIntent java method?");
    }
  }

  /**
   * Function to be called from your activity OnActivityResult event
   * @param requestCode request code transmitted to the OnActivityResult call
   * @param resultCode result code transmitted to the OnActivityResult call
   * @param data data transmitted to the OnActivityResult call
   */
  public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
    // data is forwarded as given and can be null when the finished activity returned no intent.
    try
    {
      MsdkJniOnActivityResult(requestCode, resultCode, data);
    }
    catch (Error e)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't call MsdkJniOnActivityResult. Did you call msdk_init prior to call MsdkOnActivityResult java method?");
    }
  }
 

}
