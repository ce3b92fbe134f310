package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.buongiorno.wrapper.StartActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that downloads urgentNews.json through a DownloadManager and uses counters kept in
 * SharedPreferences to decide when UrgentNewsActivity is shown.
 */
public class UrgentNews extends NewsManagerBase
{
	private DownloadManager mDThread;
	
    private String mURL;

    //interval between checks for updates
    private long mUpdateInterval;
    
    private final static String PREFS_NAME = "UrgentNewsPrefFile";
	private final static String PREFS_ID_COUNTER = "UrgentNews_Counter";
	private final static String PREFS_ID_ADS_ID = "UrgentNews_adsID";
	private final static String PREFS_ID_IS_SUCCESS = "UrgentNews_isSuccess";
	private final static String PREFS_ID_ISLAUNCHED = "UrgentNews_isLaunched";

	private static final String TAG = "UrgentNews";

    public void setURL(String url)
    {
        mURL = url;
    }
    
    /**
     * Value is in seconds; 0 means startComponent schedules no timer, so nothing is fetched.
     */
    public void setMinimumUpdateIntervalSeconds(long seconds)
    {
        mUpdateInterval = seconds;
    }
    
    private static UrgentNews mObjUrgentNews;
    
    private UrgentNews(final Context ctx, String pkgName) {
        super(ctx,pkgName);
    }
    /**
     * Creates the static instance of this UrgentNews
     * this method must be called before calling the getInstance methods or that will return null
     * the instance is not released - it would following the application life time
     * @param ctx the context
     * @param pkgName the game package name 
     */
    public static void createInstance(final Context ctx, String pkgName) {
    	
    	if (mObjUrgentNews != null){
    		mObjUrgentNews = null;
    	}
    	
    	mObjUrgentNews = new UrgentNews(ctx,pkgName);
    	
    }
    
   
    /**
     * instantiates a new thread for download the urgent news if there isnt any thread running
     */
	void fetchNewsFromServer() {
		// Only one download runs at a time; a call made while the previous thread is still alive
		// starts nothing.
		if (mDThread != null && mDThread.isAlive())
		{
			Log.d(TAG, "fetchNewsFromServer returning");
			return;
		}
				
		
		Log.d(TAG, "fetchNewsFromServer started");
		
		try {
				//the last ads ids are only passed on if the previous download succeeded
				SharedPreferences setting=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				boolean lastAdsIdsSuccess=setting.getBoolean(PREFS_ID_IS_SUCCESS, false);
				// "-1" is both the default when nothing is stored and the value sent after a
				// failed download.
				String lastAdsIds=setting.getString(PREFS_ID_ADS_ID,"-1");
				if (lastAdsIdsSuccess){
					mDThread = new DownloadManager(mURL,packageName, "urgentNews.json",this,lastAdsIds);
					}
				else{
					mDThread = new DownloadManager(mURL,packageName, "urgentNews.json",this,"-1");
					}
				
				mDThread.setUrgentNewsDownloader(true);
				mDThread.start();
			}
		catch (Exception e) {
			Log.d(TAG, "fetchNewsFromServer exception " + e.getMessage());
			}
			
		Log.d(TAG, "fetchNewsFromServer end");
	}

	public static UrgentNews getInstance()
	{
		if (mObjUrgentNews == null)
			Log.e(TAG,"Urgent News Instance is not created Call create instance first ");
		
		return mObjUrgentNews;
	}
	
	/** Starts the UrgentNews
	 * Sets a timer that repeatedly downloads the news when an update interval is set
	 * */
	public void startComponent()
	{
		Log.e(TAG,"UrgentNews started");
		
		if(! isMemoryCriteriaSatisfied(context) )
			return;
		
		if(mObjUrgentNews != null)
		{
			// Copied into a final local so the Runnable can read it; later setter calls do not
			// change a timer that is already scheduled.
			final long updateInterval = mUpdateInterval;
		    ((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
				    // things to do on the main thread
					if(updateInterval != 0)
			        {
						//this timer makes repeated call to fetch url as per time intervals
				        Timer timer = new Timer();
				        // The first fetch runs at once (delay 0), then every updateInterval
				        // seconds, e.g. 300 gives a period of 300000 ms. The task runs on the
				        // Timer's own thread, not the UI thread.
				        timer.schedule(new TimerTask() {
				          @Override
				          public void run() {
				        	  UrgentNews.this.fetchNewsFromServer();
				        	  return;
				          }
				        }, 0, updateInterval * 1000);
			        }
				}
			  });
		}
	}
	
	/**
	 * Method that checks if the conditions for launching the urgent news
	 * were met
	 * @return true if the Urgent News can be launched, false otherwise
	 */
	boolean canLaunchUrgentNews(){
		
		SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		//urgent news were already launched, do not launch anymore until next session launch
		if (prfs.getBoolean(PREFS_ID_ISLAUNCHED, false)){
			Log.e(TAG,"canLaunchUrgentNews isAlreadyLaunched");
			return false;
		}
		
		//load up the counter number
		m_counter = prfs.getInt(PREFS_ID_COUNTER, 0);
		
		// Stays 0 when the file is missing or cannot be parsed, which makes the news launchable
		// right away.
		int launchesUntilView = 0;
		
		//parse the json file
		try
		{
			String dirPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName;
    		File jsonFile = new File(dirPath, "urgentNews.json");
	        
	        if (jsonFile.exists())
	        {
	        	StringBuilder sb = new StringBuilder();
	        	BufferedReader br = new BufferedReader(new FileReader(jsonFile));
	        	String line;
	        	
	        	while ((line = br.readLine()) != null)
                    sb.append(line);
	        	br.close();

		        JSONArray dataArray = new JSONArray(sb.toString());
		        // Only the first element of the array is read.
		        JSONObject dataObj = dataArray.getJSONObject(0);
		        launchesUntilView = dataObj.getInt("launchesUntilView");
	        }
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error while checking can launch counter parameter."+e.getMessage());
		}
		
		boolean showUrgentNews = (launchesUntilView == 0);

		//show once the launch count reaches the threshold
		if(++m_counter >= launchesUntilView) showUrgentNews = true;
		
		//store
		SharedPreferences.Editor ed = prfs.edit();

		// Example with launchesUntilView 3 and a stored counter of 0: the first two calls store 1
		// and 2 and return false; the third reaches 3, returns true and stores 0.
		if (showUrgentNews)
			m_counter = 0;
		
		ed.putInt(PREFS_ID_COUNTER, m_counter);
		ed.commit();
		
		return showUrgentNews;
	}

	/** Shows the Urgent News dialog if there is something new to show*/
	public void showUrgentNewsDialog()
	{
		// This call rewrites the stored counter even when nothing is shown below.
		if(!canLaunchUrgentNews())
			return;
		
		// Shows only after a download thread from this process has finished; before the first
		// fetch mDThread is null and nothing is shown.
		if ( mDThread!= null && !mDThread.isAlive())
		{
			m_counter++;

    		if(dataTrackingListener != null)
    			dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews shown");		

    		((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prfs.edit();
					// Blocks further launches until downloadingCompleted stores a changed id list
					// from a successful download.
					ed.putBoolean(PREFS_ID_ISLAUNCHED , true);
					ed.commit();
					
					Intent intent = new Intent(context, UrgentNewsActivity.class);
					intent.putExtra("packageName",packageName);
					StartActivity.startActivity(context,intent);		        

					return;
				}
			});	
			return;
		}
	} 

	/**
	 * The ids are joined in order, e.g. [3, 7, 12] becomes "3,7,12".
	 */
	void downloadingCompleted(boolean is_success,Vector<Integer> listIds)
	{
		String adsIdString="";
		for(int i=0;i<listIds.size();i++)
			{
			if(i!=0){adsIdString=adsIdString+",";}
			adsIdString=adsIdString+listIds.elementAt(i);
			}
		
		//nothing to update when the stored ads ids are unchanged
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // An empty id list matches the "" default, so a first empty result stores nothing.
	    String lastAdsIds=settings.getString(PREFS_ID_ADS_ID, "");

	    
	    if (lastAdsIds.equalsIgnoreCase(adsIdString))
	    	return;
	    
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_ID_IS_SUCCESS,is_success);
        editor.putString(PREFS_ID_ADS_ID,adsIdString);
        // A changed id list restarts the launch count. The launched flag is cleared only on
        // success, so a failed download does not show the news again.
        editor.putInt(PREFS_ID_COUNTER, 0);
        if (is_success)
        	editor.putBoolean(PREFS_ID_ISLAUNCHED, false);
        editor.commit();
	}
}
