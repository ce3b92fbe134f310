package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.buongiorno.wrapper.StartActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Singleton that loads the news page into an off-screen WebView and compares the version the page
 * reports with the last version shown.
 */
public class WebNews extends NewsManagerBase
{
    private String mURL;
    private WebView mWebView;
    private boolean mHasNewWebNews;
    private boolean mIsNewsAvailable;
    
    private int mCurAdOnServer;
    

    //interval between checks for updates
    private long mUpdateInterval;
    
    private final static String PREFS_NAME = "WebNewsPrefFile";
	private final static String PREFS_ID_ADS_ID = "WebNews_ID";
    

	private static final String TAG = "WebNews";

    public boolean isNewsAvailable()
    {
        return mIsNewsAvailable;
    }

    public boolean hasNewWebNews() { return mHasNewWebNews; }
    public void setURL(String url)
    {
        mURL = url;
    }
    
    public void setMinimumUpdateIntervalSeconds(long seconds)
    {
        mUpdateInterval = seconds;
    }
    
    private static WebNews mObjWebNews;
    
    private WebNews(final Context ctx, String pkgName)
    {
    	super(ctx,pkgName);
				
    	SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		int curID = prfs.getInt(PREFS_ID_ADS_ID, -1);
		// With no stored version (-1), the news counts as new.
		mHasNewWebNews = (curID == -1);
		
    
        mIsNewsAvailable = false;
                
        mCurAdOnServer = -1;
    }
    
    /**
     * Creates the static instance of this WebNews.
     * this method must be called before calling the getInstance methods or that will return null
     * the instance is not released - it would following the application life time
     * @param ctx the context
     * @param pkgName the game pack name 
     */
    public static void createInstance(final Context ctx, String pkgName)
    {
    	if (mObjWebNews != null)
    	{
    		mObjWebNews = null;
    	}
    	
    	mObjWebNews = new WebNews(ctx,pkgName);
    }
    
    private void createWebView()
    {
        try
        {
            mWebView = new WebView(context);
            mWebView.getSettings().setJavaScriptEnabled(true);
            
            /*exposes this object to the loaded page as MY_JS
             * it does not have any visual consequences */
            mWebView.addJavascriptInterface(this, "MY_JS");
            
            mWebView.setWebViewClient(new WebViewClient()
            {
            	/*asks the page for its version id*/
            	public void onPageFinished (WebView view, String url)
            	{
            		Log.v(TAG, "onPageFinished");
                    
            		// Runs after every page load and sends the text of the element with id
            		// "version" to receiveVersionFromJs.
            		String funcCall = "javascript:window.MY_JS.receiveVersionFromJs(document.getElementById('version').innerHTML);";
            		view.loadUrl(funcCall);
            	}
            	
            	public void onPageStarted(WebView view,String url,Bitmap favicon)
            	{
            		Log.v(TAG,"onPageStarted ");
            		
            		// Set when a load starts, not when it succeeds. Nothing in this class sets it
            		// back to false.
            		mIsNewsAvailable = true;
            	}
            	
            });
        }
        catch(Exception e)
        {
            Log.e(TAG, "exception " + e.getMessage());
        }
    }
    
    /** 
     * loads the Web page
     */
    void fetchNewsFromServer()
    {
    	Log.d(TAG, "fetchNewsFromServer started");
    	
        ((Activity) context).runOnUiThread(new Runnable() {
        	// Captures mURL when the Runnable is created, not when it runs.
        	final String url = mURL;
			public void run() {
			    // things to do on the main thread
				mWebView.loadUrl(url);
			}
		  });
    }
    
    /**
     * Receives the version id of the loaded html page
     * @param id 
     */
    public void receiveVersionFromJs(String id)
    {
    	Log.v(TAG,"receiveVersionFromJs " + id);
        
        // Throws NumberFormatException for text that is not a plain integer, such as a number with
        // spaces around it.
        int iVersion = Integer.parseInt(id);
        
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        int curID = prfs.getInt(PREFS_ID_ADS_ID,-1);
        
        mCurAdOnServer = iVersion;
        
        // This is the only place that sets the flag to true; showWebNewsDialog clears it.
        if (curID != iVersion)
        {
        	mHasNewWebNews = true;
    	}
    }
    
    public static WebNews getInstance()
    {
        if (mObjWebNews == null)
        	Log.e(TAG,"Web News Instance is not created. : ");
        
        return mObjWebNews;
    }

    /** Starts the WebNews
	 * Sets a timer that repeatedly loads the news page when an update interval is set
	 * */
    public void startComponent()
    {
    	if(! isMemoryCriteriaSatisfied(context) )
			return;
    	
    	if(mObjWebNews != null)
    	{
    		Log.v(TAG,"WebNews Started");
    		final long updateInterval = mUpdateInterval;
    	    ((Activity) context).runOnUiThread(new Runnable() {
    	    	
    			public void run() {
    				
    			    // we need to make this inside the ui thread - creating a webview
    				createWebView();
    				
    				if(updateInterval != 0)
    		        {
    					 //this timer makes repeated call to fetch url as per time intervals
    			        Timer timer = new Timer();
    			        // The first load runs at once, then every updateInterval seconds. Because
    			        // this is scheduled after createWebView on the UI thread, mWebView exists
    			        // before the first fetch.
    			        timer.schedule(new TimerTask() {
    			          @Override
    			          public void run() {
    			        	  WebNews.this.fetchNewsFromServer();
    			        	  return;
    			          }
    			        }, 0, updateInterval * 1000);
    		        }
    			}
		  });
		}
    }
    
	/** Shows the WebNews dialog if there is something new to show*/
  	public void showWebNewsDialog()
  	{
        Log.v(TAG,"showWebNewsDialog");
        
		// The check uses only mIsNewsAvailable; mHasNewWebNews does not decide whether the page is
		// shown.
		if(mIsNewsAvailable)
		{
			m_counter++;
    		if(dataTrackingListener != null)
    			dataTrackingListener.onLogEvent("CrossPromotion : WebNews shown");
    		
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    		SharedPreferences.Editor ed = sharedPrefs.edit();
    		// Stores the last version the page reported, or -1 if none arrived yet, in which case
    		// the next instance treats the news as new again.
    		ed.putInt(PREFS_ID_ADS_ID, mCurAdOnServer);
    		ed.commit();
			
        	Intent intent = new Intent(context, WebNewsActivity.class);
        	intent.putExtra("URL", mURL);
    		StartActivity.startActivity(context,intent);

        	mHasNewWebNews = false;
        	Log.v(TAG,"Started WebNewsActivity Intent");
		}
  	}

	@Override
	void downloadingCompleted(boolean is_success, Vector<Integer> listIds) {
	}

}
