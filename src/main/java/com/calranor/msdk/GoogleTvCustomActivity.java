/*
 * Runs the Unity player and connects a game controller SDK, Bluetooth connection broadcasts, a
 * license check, push-event intents and native lifecycle hooks to state that the Unity side polls
 * or receives by message. Controller key and motion callbacks fold button and stick input into two
 * shared static bitmasks, which getMogaKeyPressed and getMogaKeyDown hand out. Controller
 * connection status goes to the "MogaControllerManager" game object from
 * checkBtControllerConnected, which runs on create, resume and controller disconnect, and through
 * checkBtControllerStatus once the Bluetooth receiver flags a change. onCreate must run before
 * checkLicense, because it builds the checker and callback that checkLicense uses.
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
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.widget.Toast;

import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.buongiorno.wrapper.util.Utils;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implements ControllerListener so the controller SDK can deliver key, motion and state events to
 * this activity on the handler passed in onCreate.
 */
public class GoogleTvCustomActivity extends UnityPlayerActivity implements ControllerListener {

    private String TAG = "UNITY";

    private Controller m_controller = null;
    /**
     * Public and static so outside code can set it; the private UnitySendMessage passes it as the
     * receiving game object.
     */
    public static String mGameObjectName = null;
    /**
     * Bitmask of MOGA_KEYCODES bits held right now: a bit is set on press and cleared on release,
     * or when the stick returns toward centre.
     */
    public static int m_keyPressed = 0;
    /**
     * Bitmask of bits pressed since the last getMogaKeyDown call, which returns it and resets it
     * to zero.
     */
    public static int m_keyDown = 0;
    /**
     * Input device count that checkBtControllerConnected compares against; onCreate seeds it and
     * the Bluetooth receiver moves it up or down by one per ACL event.
     */
    public static int m_inputDeviceCount = 0;
    /**
     * Set by the Bluetooth receiver; while it is true, checkBtControllerStatus triggers a rescan.
     */
    public static boolean m_checkControllerConnected = false;
    /**
     * Computed once in onCreate from system features; it stays false until then.
     */
    private static boolean m_isGoogleTv = false;
    /**
     * Reflection cache filled by checkLicense; while mUnitySendMessageMethod is null, the private
     * UnitySendMessage only logs.
     */
    private static Class<?> mUnityPlayerClass;
    private static Method mUnitySendMessageMethod;
    private static Field mUnityPlayerActivityField;

    Thread t = new Thread();

    // ***********BLUETOOTH CONNECTION STUFF****************** //
    IntentFilter aclConnectedFilter;
    /**
     * Used in onResume to register m_Receiver for Bluetooth ACL connect and disconnect events.
     */
    IntentFilter aclDisconnectedFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_controller = Controller.getInstance(this);
        m_controller.init();
        // A Handler created here binds to the main thread's looper, so controller callbacks and
        // the static masks they change run on that thread.
        m_controller.setListener(this, new Handler());

        // BROADCAST INITIALISATION

        aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Baseline count taken before the first scan, so that scan finds the counts equal and
        // clears the rescan flag.
        m_inputDeviceCount = InputDevice.getDeviceIds().length;

        checkBtControllerConnected();

        registerReceivers();

        // Treats the device as a TV if any of three TV feature names is present, or if it reports
        // television hardware with neither a touchscreen nor telephony.
        if (getPackageManager().hasSystemFeature("com.google.android.tv")
                || getPackageManager().hasSystemFeature("com.google.android.tv.remote")
                || getPackageManager().hasSystemFeature("com.google.android.tv.frameworkpackagestubs")
                || (getPackageManager().hasSystemFeature("android.hardware.type.television")
                && !getPackageManager().hasSystemFeature("android.hardware.touchscreen")
                    && !getPackageManager().hasSystemFeature("android.hardware.telephony"))) {
            m_isGoogleTv = true;
        }



        // Handles push-event extras carried by the intent that launched the activity.
        checkMessage(getIntent());

        mHandler = new Handler();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)),BASE64_PUBLIC_KEY);

        checkHashKey();
    }

    /**
     * Public key that LicenseChecker uses to verify signed license server responses.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Only a denial produces an outcome; allow and applicationError just return.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

        }

        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Reaches the Unity side only if checkLicense has already cached the reflective send
            // method; otherwise the call is just logged.
            UnitySendMessage("LicenceTestFailed", "");

        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

    }

    /**
     * Returns false until onCreate has run the feature check.
     */
    public static boolean isGoogleTv() {
        return (m_isGoogleTv);
    }

    /**
     * Sends exactly one status message per call: "ControllerConnected" if any input device reports
     * both the joystick source class and gamepad source bits, otherwise "ControllerNotConnected".
     */
    public static void checkBtControllerConnected() {
        boolean found = false;
        int[] deviceIds = InputDevice.getDeviceIds();
        // If the stored count matches the current device list, the rescan flag is cleared. If it
        // differs (e.g., the receiver raised the count to 5 while 4 ids exist), the flag stays set
        // and each later status poll rescans again.
        if (m_inputDeviceCount == deviceIds.length) {
            m_checkControllerConnected = false;
            m_inputDeviceCount = deviceIds.length;
        }
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // getDevice can return null when a device disappears between reading the ids and
            // looking them up.
            if (dev == null)
                continue;
            int sources = dev.getSources();

            // Verify that the device has both control sticks and gamepad buttons.
            if (((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                    && ((sources & InputDevice.SOURCE_GAMEPAD) != 0)) {

                UnityPlayer.UnitySendMessage("MogaControllerManager", "setControllerConnectionStatus",
                        "ControllerConnected");
                found = true;
                // Stops at the first match, so only one "ControllerConnected" message is sent.
                break;
            }
        }

        if (!found) {
            UnityPlayer.UnitySendMessage("MogaControllerManager", "setControllerConnectionStatus",
                    "ControllerNotConnected");
        }

    }

    /**
     * Native hooks called from onStop and onRestart; their exceptions are caught and printed
     * there.
     */
    public static native void MSDK_onActivityStop();

    public static native void MSDK_onActivityRestart();

    /**
     * Caches the UnityPlayer reflection handles first, then starts the asynchronous license check.
     * Its result comes back on MyLicenseCheckerCallback, so dontAllow can forward a denial only if
     * the reflection lookup succeeded.
     */
    public void checkLicense() {
        try {
            // Pre-cache the things
            mUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            mUnityPlayerActivityField = mUnityPlayerClass.getField("currentActivity");
            mUnitySendMessageMethod = mUnityPlayerClass.getMethod("UnitySendMessage", String.class,
                    String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());
        }

        // Throws NullPointerException if called before onCreate has created mChecker.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    // Replace with a random, app-specific salt.
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0};

    private Handler mHandler;

    private LicenseChecker mChecker;

    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate (the JCA name "SHA" means SHA-1). A
     * missing package or algorithm is silently ignored.
     */
    public void checkHashKey() {
        // Print out the key hash
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Utils.filterPackageInfo(info);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Last stick X value from onMotionEvent, polled by the game; getMogaAxisY works the same way
     * for Y.
     */
    static public float getMogaAxisX() {
        return axisX;
    }

    static public float getMogaAxisY() {
        return axisY;
    }

    /**
     * Sends a message to mGameObjectName through the cached reflective handle; if the handle is
     * missing, it only logs the method and parameter.
     */
    private void UnitySendMessage(String methodName, String parameter) {
        if (mUnitySendMessageMethod != null) {
            try {
                // The receiver is null because UnityPlayer.UnitySendMessage is static.
                mUnitySendMessageMethod.invoke(/* activity */null, mGameObjectName, methodName,
                        parameter);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }

            catch (Exception e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            Log.i(TAG, "UnitySendMessage: " + mUnitySendMessageMethod + ", " + methodName
                    + ", " + parameter);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intentData) {
        // Results for request codes 9001 and 9002 stop here; every other result is passed to the
        // native handler.
        if (requestCode == 9001 || requestCode == 9002)
            return;

        MSDK_onActivityResult(requestCode, responseCode, intentData);
    }

    static native void MSDK_onActivityResult(int requestCode, int responseCode, Intent intent);

    // Unity Pushwoosh Code

    public void registerReceivers() {
        // The action is the package name plus "." plus the push library's constant, so only
        // broadcasts built for this package match.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + "." + "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");

        // Registered once in onCreate and unregistered in onDestroy through unregisterReceivers.
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    public void unregisterReceivers() {
        // Exceptions are swallowed, such as the IllegalArgumentException thrown when the receiver
        // was not registered.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // pass.
        }
    }

    /**
     * Push registration broadcasts take the same path as launch and new intents, through
     * checkMessage.
     */
    BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {

        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);
        }

    };

    /**
     * Dispatches at most one event per intent, checking the extras in a fixed order: received
     * message, registered, unregistered, registration error, unregistration error. A null intent
     * is ignored.
     */
    private void checkMessage(Intent intent) {
        if (null != intent) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                doOnMessageReceive(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
            } else if (intent.hasExtra("REGISTER_EVENT")) {
                doOnRegistered(intent.getExtras().getString("REGISTER_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                doOnUnregistered(intent.getExtras().getString("UNREGISTER_EVENT"));
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                doOnRegisteredError(intent.getExtras().getString("REGISTER_ERROR_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                doOnUnregisteredError(intent.getExtras().getString("UNREGISTER_ERROR_EVENT"));
            }

            // Works on the activity's own intent, not necessarily the one passed in, so a later
            // checkMessage(getIntent()) does not dispatch the same event again.
            resetIntentValues();
        }
    }

    /**
     * Only logs; the registration id is not stored or forwarded.
     */
    public void doOnRegistered(String registrationId) {
        // Registration OK
        Log.i("Pushwoosh", "pushwoosh doOnRegistered registrationId: " + registrationId);
    }

    public void doOnRegisteredError(String errorId) {
        // Registration error
        Log.e("Pushwoosh", "Pushwoosh doOnRegisteredError errorId" + errorId);
    }

    public void doOnUnregistered(String registrationId) {
        // Unregistration OK
        Log.i("Pushwoosh", "Pushwoosh doOnUnregistered registrationId " + registrationId);
    }

    public void doOnUnregisteredError(String errorId) {
        // Unregistration error
        Log.e("Pushwoosh", "Pushwoosh doOnUnregisteredError errorId " + errorId);
    }

    /**
     * Only logs the payload; the game is not notified.
     */
    public void doOnMessageReceive(String message) {
        Log.i("Pushwoosh", "Pushwoosh doOnMessageReceive message " + message);
    }

    /**
     * Uses the same order as checkMessage and removes only the first event extra found, so an
     * intent with two event extras needs two passes to clear both.
     */
    private void resetIntentValues() {
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Push intents sent to the already running activity arrive here instead of through
        // onCreate.
        checkMessage(intent);
    }

    /**
     * Per-direction latches for the stick. Each turns on past 0.75 and off below 0.25, so small
     * jitter around one threshold does not toggle key bits.
     */
    private boolean m_right = false;
    private boolean m_left = false;
    private boolean m_down = false;
    private boolean m_up = false;

    @Override
    protected void onPause() {
        // The controller pauses with the activity, and Bluetooth ACL events are not received until
        // onResume registers the receiver again.
        super.onPause();

        if (m_controller != null)
            m_controller.onPause();
        if (m_Receiver != null)
            unregisterReceiver(m_Receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (m_controller != null)
            m_controller.onResume();
        if (m_Receiver != null) {
            registerReceiver(m_Receiver, aclConnectedFilter);
            registerReceiver(m_Receiver, aclDisconnectedFilter);
        }
        // Rescans because devices may have connected or disconnected while the activity was
        // paused.
        checkBtControllerConnected();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            MSDK_onActivityStop();
        } catch (Exception e) {
            System.out.println("exception while MSDK_onStop " + e.toString());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            MSDK_onActivityRestart();
        } catch (Exception e) {
            System.out.println("exception while MSDK_onActivityRestart " + e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the base class tears down, then the license checker
        // and push receiver are released.
        if (m_controller != null) {
            m_controller.exit();
        }

        super.onDestroy();
        mChecker.onDestroy();
        unregisterReceivers();

    }

    /**
     * On ACTION_DOWN the key's bit is set in both masks; any other action clears it from
     * m_keyPressed. For example, pressing A sets bit 2 (KEY_A = 1<<1) in both masks; releasing A
     * clears it only from m_keyPressed, so getMogaKeyDown still reports it once.
     */
    @Override
    public void onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    m_keyDown |= MOGA_KEYCODES.KEY_A;
                    m_keyPressed |= MOGA_KEYCODES.KEY_A;
                    break;

                case KeyEvent.KEYCODE_BUTTON_B:
                    m_keyDown |= MOGA_KEYCODES.KEY_B;
                    m_keyPressed |= MOGA_KEYCODES.KEY_B;
                    break;

                case KeyEvent.KEYCODE_BUTTON_X:
                    m_keyDown |= MOGA_KEYCODES.KEY_X;
                    m_keyPressed |= MOGA_KEYCODES.KEY_X;
                    break;

                case KeyEvent.KEYCODE_BUTTON_Y:
                    m_keyDown |= MOGA_KEYCODES.KEY_Y;
                    m_keyPressed |= MOGA_KEYCODES.KEY_Y;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    m_keyDown |= MOGA_KEYCODES.KEY_UP;
                    m_keyPressed |= MOGA_KEYCODES.KEY_UP;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    m_keyDown |= MOGA_KEYCODES.KEY_DOWN;
                    m_keyPressed |= MOGA_KEYCODES.KEY_DOWN;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    m_keyDown |= MOGA_KEYCODES.KEY_LEFT;
                    m_keyPressed |= MOGA_KEYCODES.KEY_LEFT;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    m_keyDown |= MOGA_KEYCODES.KEY_RIGHT;
                    m_keyPressed |= MOGA_KEYCODES.KEY_RIGHT;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    m_keyDown |= MOGA_KEYCODES.KEY_L1;
                    m_keyPressed |= MOGA_KEYCODES.KEY_L1;
                    break;

                case KeyEvent.KEYCODE_BUTTON_R1:
                    m_keyDown |= MOGA_KEYCODES.KEY_R1;
                    m_keyPressed |= MOGA_KEYCODES.KEY_R1;
                    break;

                case KeyEvent.KEYCODE_BUTTON_START:
                    m_keyDown |= MOGA_KEYCODES.KEY_START;
                    m_keyPressed |= MOGA_KEYCODES.KEY_START;
                    break;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    m_keyDown |= MOGA_KEYCODES.KEY_SELECT;
                    m_keyPressed |= MOGA_KEYCODES.KEY_SELECT;
                    break;

                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_A;
                    break;

                case KeyEvent.KEYCODE_BUTTON_B:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_B;
                    break;

                case KeyEvent.KEYCODE_BUTTON_X:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_X;
                    break;

                case KeyEvent.KEYCODE_BUTTON_Y:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_Y;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_UP;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // D-pad down is the only key whose release also clears m_keyDown, so a press
                    // and release between two getMogaKeyDown calls is not reported for it.
                    m_keyDown &= ~MOGA_KEYCODES.KEY_DOWN;
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_DOWN;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_LEFT;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_RIGHT;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_L1;
                    break;

                case KeyEvent.KEYCODE_BUTTON_R1:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_R1;
                    break;

                case KeyEvent.KEYCODE_BUTTON_START:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_START;
                    break;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    m_keyPressed &= ~MOGA_KEYCODES.KEY_SELECT;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stick axes written by onMotionEvent and read by the static getters; they keep their last
     * value between events.
     */
    static public float axisX = 0.0f;
    static public float axisY = 0.0f;

    /**
     * Turns stick movement into key bits with hysteresis. For example, X at 0.8 sets
     * JOYSTICK_RIGHT in both masks, 0.5 changes nothing, and 0.2 clears it from m_keyPressed.
     * Release checks run before press checks, so a jump from 0.8 to -0.8 in one event clears right
     * and then sets left.
     */
    @Override
    public void onMotionEvent(MotionEvent event) {
        axisX = event.getAxisValue(MotionEvent.AXIS_X);
        axisY = event.getAxisValue(MotionEvent.AXIS_Y);

        if (m_right && axisX < 0.25) {
            m_keyPressed &= ~MOGA_KEYCODES.JOYSTICK_RIGHT;
            m_right = false;
        }

        if (m_left && axisX > -0.25) {
            m_keyPressed &= ~MOGA_KEYCODES.JOYSTICK_LEFT;
            m_left = false;
        }

        // The vertical stick reuses the D-pad bits KEY_DOWN and KEY_UP, so the game cannot tell
        // the two inputs apart.
        if (m_down && axisY < 0.25) {
            m_keyPressed &= ~MOGA_KEYCODES.KEY_DOWN;
            m_down = false;
        }

        if (m_up && axisY > -0.25) {
            m_keyPressed &= ~MOGA_KEYCODES.KEY_UP;
            m_up = false;
        }

        if (axisX > .75 && !m_right) {
            m_keyDown |= MOGA_KEYCODES.JOYSTICK_RIGHT;
            m_keyPressed |= MOGA_KEYCODES.JOYSTICK_RIGHT;
            m_right = true;
        }

        if (axisX < -.75 && !m_left) {
            m_keyDown |= MOGA_KEYCODES.JOYSTICK_LEFT;
            m_keyPressed |= MOGA_KEYCODES.JOYSTICK_LEFT;
            m_left = true;
        }

        if (axisY > .75 && !m_down) {
            m_keyDown |= MOGA_KEYCODES.KEY_DOWN;
            m_keyPressed |= MOGA_KEYCODES.KEY_DOWN;
            m_down = true;
        }

        if (axisY < -.75 && !m_up) {
            m_keyDown |= MOGA_KEYCODES.KEY_UP;
            m_keyPressed |= MOGA_KEYCODES.KEY_UP;
            m_up = true;
        }
    }

    @Override
    public void onStateEvent(StateEvent event) {
        // A controller connect is reported directly as "MogaConnected". A disconnect triggers a
        // rescan, so another gamepad that is still attached is still reported as connected.
        if (event.getState() == StateEvent.STATE_CONNECTION) {
            final int action = event.getAction();
            switch (action) {
                case StateEvent.ACTION_CONNECTED:
                    UnityPlayer.UnitySendMessage("MogaControllerManager", "setControllerConnectionStatus",
                                                 "MogaConnected");
                    break;
                case StateEvent.ACTION_DISCONNECTED:
                    checkBtControllerConnected();
                    break;
                default:
                    break;
            }
        }
    }

    // ***********Blue tooth code*****************//
    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        // Fires for ACL links of any Bluetooth device, not only controllers. It moves the count by
        // one and sets the flag, so the next checkBtControllerStatus poll rescans.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                m_checkControllerConnected = true;
                m_inputDeviceCount++;
                Toast.makeText(getApplicationContext(), "Bluetooth Device Connected...", Toast.LENGTH_LONG).show();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                m_checkControllerConnected = true;
                m_inputDeviceCount--;
                Toast.makeText(getApplicationContext(), "Bluetooth Device Disconnected...", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Current held-key mask; unlike getMogaKeyDown, reading it does not change it.
     */
    public static int getMogaKeyPressed() {
        return m_keyPressed;
    }

    /**
     * Cheap enough to poll often: the device scan and message run only after the Bluetooth
     * receiver has set the flag.
     */
    public static void checkBtControllerStatus() {
        if (m_checkControllerConnected) {
            checkBtControllerConnected();
        }
    }

    /**
     * Returns the presses since the last call and clears them. For example, A pressed and released
     * between polls returns 2 once, and the next call returns 0.
     */
    public static int getMogaKeyDown() {
        int keydown = m_keyDown;
        if (m_keyDown != 0)
            m_keyDown = 0;
        return keydown;
    }
}
