/*
 * Shows the TrialPay offer wall in a WebView inside its own activity and reports its life cycle to
 * native code. Preload stores the device id and builds a static WebView that loads the offer wall
 * URL and reports whether the base page loaded. StartActivity then opens this activity, and
 * onCreate wraps that same WebView with a title bar and close button. The static view outlives the
 * activity until DeleteAd or the next Preload destroys it. Back and close step toward the base
 * page first and send AD_TP_CLOSED when leaving.
 */
package ubisoft.mobile.mobileSDK.ads.trialpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.buongiorno.wrapper.StartActivity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import ubisoft.mobile.mobileSDK.Utils;

public 
class OfferwallActivity
    extends Activity
{
    /**
     * Only ordinals reach AndroidTrialpayEventCallback, so constant order is the contract with
     * native code: AD_TP_CLICKED is 0 and AD_TP_FAIL_PRELOAD is 4.
     */
    private enum TP_EVENT_TYPE
    {
        AD_TP_CLICKED,
        AD_TP_CLOSED,
        AD_TP_OPENED,
        AD_TP_FINISH_PRELOAD,
        AD_TP_FAIL_PRELOAD,
    }

    private static final String m_offerwallUrl           = "https://www.trialpay.com/dispatch/";
    /**
     * Set only by Preload; StartActivity refuses to open the activity while it is null.
     */
    private static       String m_deviceId;
    /**
     * Public so other code can set it before the URL is built; it becomes the path segment right
     * after the dispatch address.
     */
    public  static       String m_campaignID             = "Not_present_in_msdk";

    /**
     * Static so the page loaded during Preload survives into the activity, which moves it into its
     * own layout.
     */
    private static       WebView m_offerWallWebView      = null;


    public static native
    void AndroidTrialpayEventCallback(int notificationType);


    // Start the offerwall activity; Preload must have been called first.
    public static
    void StartActivity()      
    {
        Log.v("MSDK", "Enter java StartActivity()");

        if(m_deviceId != null)
        {
	        Activity activity = Utils.GetGameActivity();
	        // Launched with the game activity as the starting context, because no
	        // OfferwallActivity exists when this is called.
	        StartActivity.startActivity(activity, new Intent(activity, OfferwallActivity.class));

	        Log.v("MSDK", "Leave java StartActivity");
        }
        else
        {
        	Log.w("MSDK", "OfferwallActivity.StartActivity : can't load page because device udid is null! Did you called Preload first ?");
        }
    }


    /**
     * Detaches the shared WebView from whatever layout holds it before destroying it, then clears
     * the field; calling it again when the field is null does nothing.
     */
    public static void DeleteAd()
    {
    	if(m_offerWallWebView != null)
    	{
	    	ViewGroup parent = (ViewGroup) m_offerWallWebView.getParent();
	    	if(parent != null)
	    	{
	    		parent.removeView(m_offerWallWebView);
	    	}
	    	m_offerWallWebView.destroy();
	    	m_offerWallWebView = null;
    	}
    }


    /**
     * Returns the first interface that has a hardware address as lowercase hex with no separators,
     * so bytes 0x0A 0x1B 0x2C 0x3D 0x4E 0x5F give "0a1b2c3d4e5f"; the result is empty if no
     * address is found or enumeration throws.
     */
    public static
    String getMacAddress()
    {
    	String macAddress = "";
    	try
    	{
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces)
	        {
	            byte[] mac = intf.getHardwareAddress();
	            if (mac == null)
	                continue;
	            StringBuilder buf = new StringBuilder(18);
	            for (byte aMac : mac) {
	                buf.append(String.format("%02x", aMac));
	            }
	            macAddress = buf.toString();
	            // Only the first interface with an address is used, so enumeration order decides
	            // which one is reported.
	            break;
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}


        if ( macAddress.contains(":") )
           macAddress = macAddress.replaceAll(":", "");

        Log.d("MSDK", "TrialPay mac adress: "+ macAddress);
        return macAddress;
    }


    /**
     * Builds the dispatch address plus campaign id plus "?sid=" plus device id, then appends
     * optional parameters. With campaign "c1", device "d1" and version "1.2", the URL ends in
     * "c1?sid=d1&appver=1.2", followed by androidid and imei when non-null and mac when non-empty.
     */
    private static
    String getCompleteURL()
    {
        String l_completeURL = null;
        l_completeURL = m_offerwallUrl +
                        m_campaignID +
                        "?sid=" +
                        m_deviceId;

        Context l_context = Utils.GetGameActivity();

        // "0.0.0" doubles as the not-found marker, so an app whose real versionName is "0.0.0"
        // also gets no appver parameter.
        String l_version = "0.0.0";
        try
        {
            final PackageInfo l_packInfo = l_context.getPackageManager().getPackageInfo(l_context.getPackageName(), 0);
            // The package info passes through the wrapper library's filter before its versionName
            // is read.
            com.buongiorno.wrapper.util.Utils.filterPackageInfo(l_packInfo);

            l_version = l_packInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // Keep 0.0.0
        }

        final String l_androidId    = Settings.Secure.getString(l_context.getContentResolver(),Settings.Secure.ANDROID_ID);
        // Reading the device id needs the READ_PHONE_STATE permission.
        final String l_imeiNumber   = ( (TelephonyManager)l_context.getSystemService(Context.TELEPHONY_SERVICE) ).getDeviceId();
        final String l_mac          = getMacAddress();


        if(l_version.equals("0.0.0") == false) { l_completeURL += "&appver=" + l_version;  }
        if(l_androidId != null)                { l_completeURL += "&androidid=" + l_androidId;   }
        if(l_imeiNumber != null)               { l_completeURL += "&imei=" + l_imeiNumber;  }
        if(l_mac != null && l_mac.equals("") == false)                    { l_completeURL += "&mac=" + l_mac;        }

        return l_completeURL;
    }


    /**
     * Must run on the main thread, since it creates a WebView, and before StartActivity. It
     * replaces any earlier view through DeleteAd, so calling it again reloads the offer wall from
     * scratch.
     */
    public static 
    void Preload(String p_deviceId)
    {
        Log.v("MSDK", "Enter java OfferwallActivity.Preload(" + p_deviceId + ")");

        m_deviceId = p_deviceId;
        DeleteAd();
        // The view is created with the game activity as its context because no OfferwallActivity
        // exists at preload time.
        m_offerWallWebView = new WebView(Utils.GetGameActivity());

        m_offerWallWebView.setWebViewClient(new WebViewClient());
        m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
        m_offerWallWebView.getSettings().setUseWideViewPort(true);
        m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);
        m_offerWallWebView.getSettings().setBuiltInZoomControls(true);
        m_offerWallWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        m_offerWallWebView.loadUrl(getCompleteURL());

        m_offerWallWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public
            boolean shouldOverrideUrlLoading(WebView view, String p_url)
            {
                // URLs starting with "http", which also covers https, stay in the web view;
                // returning true below means every navigation goes through one of these two
                // branches.
                if(p_url.startsWith("http"))
                {
                    //Keep browsing in TrialPay web view
                    view.loadUrl(p_url);
                }
                else
                {
                    //Strip the tpbow prefix and open the link outside the web view.
                    String l_url = p_url;
                    if(l_url.startsWith("tpbow"))
                    {
                        // "tpbow" is five characters long, so "tpbowmarket:x" becomes "market:x",
                        // which is then opened by an external activity.
                        l_url = p_url.substring(5);
                    }

                    Intent l_intent =   new Intent(Intent.ACTION_VIEW, Uri.parse(l_url));

                    StartActivity.startActivity(Utils.GetGameActivity(), l_intent);
                }

                return true;
            }


            @Override
            public 
            void onPageFinished(WebView p_view, String p_url) 
            {
                Log.v("MSDK", "Finish loading : "+ p_url);
                // Only a page whose URL contains tp_base_page=1 counts as preload finished; other
                // pages load without sending an event.
                if(p_url.contains("tp_base_page=1"))
                {
                    AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_FINISH_PRELOAD.ordinal());
                }
            }


            @Override
            public 
            void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
            {
                Log.v("MSDK", "onReceivedError : " + errorCode + " check: http://developer.android.com/reference/android/webkit/WebViewClient.html for more info");
                // Any load error, including one on a page after the base page, is reported as
                // AD_TP_FAIL_PRELOAD.
                AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_FAIL_PRELOAD.ordinal());
            }
        });

        m_offerWallWebView.loadUrl(getCompleteURL());

        Log.v("MSDK", "Leave java OfferwallActivity.Preload(" + p_deviceId + ")");
    }


    /**
     * Builds a vertical layout: a title bar with the app icon on the left, the app label in the
     * centre and an "X" close button on the right, followed by the shared WebView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout.LayoutParams ll_params =   new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                                                                               ViewGroup.LayoutParams.FILL_PARENT);
        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // requestWindowFeature has to come before setContentView, which is called at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = Utils.GetGameActivity();

        // Create custom title bar
        RelativeLayout l_titleLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        ImageView l_imageView = new ImageView(this.getApplicationContext());
        // The icon and label come from the game activity's application info, not from this
        // activity.
        l_imageView.setBackgroundResource(context.getApplicationInfo().icon);

        RelativeLayout.LayoutParams rl_params_icon = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl_params_icon.setMargins(3, 3, 3, 3);
        rl_params_icon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        l_titleLayout.addView(l_imageView, rl_params_icon);

        // Use application label for the TrialPay view title.
        final int labelRes = context.getApplicationInfo().labelRes;
        TextView l_title = new TextView(context);
        l_title.setText(context.getString(labelRes));
        RelativeLayout.LayoutParams rl_params_text = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl_params_text.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl_params_text.addRule(RelativeLayout.CENTER_VERTICAL);

        l_titleLayout.addView(l_title, rl_params_text);

        Button l_btnClose = new Button(this);

        // Set the close button text.
        l_btnClose.setText("X");
        l_btnClose.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) {
                // Close on the base page, otherwise return to it
                if(m_offerWallWebView.getUrl() == null || m_offerWallWebView.getUrl().contains("tp_base_page=1"))
                {
                    setResult(RESULT_OK);
                    // AD_TP_CLOSED is sent before finish; the WebView stays alive in the static
                    // field after the activity ends.
                    AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
                    OfferwallActivity.this.finish();
                }
                else
                {
                    m_offerWallWebView.loadUrl(getCompleteURL());
                    m_offerWallWebView.clearHistory();
                }
            }
        });

        RelativeLayout.LayoutParams rl_params_button = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,   ViewGroup.LayoutParams.WRAP_CONTENT);
        rl_params_button.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        l_titleLayout.addView(l_btnClose, rl_params_button);
        // Fallback when the static view is null: it builds the same configured WebView with this
        // activity as context, but with a plain client, so the preload events and tpbow handling
        // from Preload do not apply.
        if(m_offerWallWebView == null)
        {
            m_offerWallWebView = new WebView(this);
            m_offerWallWebView.setWebViewClient(new WebViewClient());
            m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
            m_offerWallWebView.getSettings().setUseWideViewPort(true);
            m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);
            m_offerWallWebView.getSettings().setBuiltInZoomControls(true);
            m_offerWallWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            m_offerWallWebView.loadUrl(getCompleteURL()); 
        }

        rootView.addView(l_titleLayout, rl_params);

        // The web view may still sit in an offerwall that was closed or recreated
        if(m_offerWallWebView.getParent() != null)
        {
            ((ViewGroup) m_offerWallWebView.getParent()).removeView(m_offerWallWebView);
        }
        rootView.addView(m_offerWallWebView);

        // Sent from onCreate, so every recreation of the activity sends AD_TP_OPENED again.
        AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_OPENED.ordinal());
        setContentView(rootView, ll_params);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean l_result = false;

        // Back is consumed and handed to goBack while the WebView is visible; other keys, and Back
        // with a hidden view, go to the else branch.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_offerWallWebView.getVisibility() == WebView.VISIBLE)) 
        {
            goBack(keyCode, event);
            l_result = true;
        }
        else
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
            }
            l_result = super.onKeyDown(keyCode, event);
        }

        return l_result;
    }


    /**
     * Steps back through the WebView history; with none left, it sends AD_TP_CLOSED and passes the
     * key to the Activity's default handling.
     */
    private 
    void goBack(int keyCode, KeyEvent event)
    {
        // Navigate back in the web view, or close when there is no history.
        if(m_offerWallWebView.canGoBack())
        {
            m_offerWallWebView.goBack();
        }
        else
        {
            AndroidTrialpayEventCallback(TP_EVENT_TYPE.AD_TP_CLOSED.ordinal());
            super.onKeyDown(keyCode, event);
        }
    }
}
