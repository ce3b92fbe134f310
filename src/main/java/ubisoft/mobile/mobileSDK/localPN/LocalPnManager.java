/*
 * Keeps an in-memory list of pending local notifications, mirrored to a private file together with
 * a running id counter, and offers static methods to schedule, list and cancel them. Before
 * touching the list, these methods call Init. Init loads the file once, the first time a game
 * activity is available, and drops entries that are already due. Scheduling calls LocalPn.Schedule
 * to set the alarm and then SavePN to append the entry and rewrite the file. Cancelling only
 * clears alarms. SchedulePnCct parses one delimited string into the same fields.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.NotificationManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import ubisoft.mobile.mobileSDK.Utils;

public class LocalPnManager 
{     
	enum MSDK_PN_TYPE
	{
		MSDK_RTC,
		MSDK_ELAPSED_REALTIME
	}
	
	/**
	 * Shared by every method here. Init replaces it with the loaded list; otherwise it starts
	 * empty.
	 */
	private static LinkedList<LocalPn> scheduledLocalPn = new LinkedList<LocalPn>();
	private static boolean initialized = false;
	public static final String MSDK_PREFERENCES_LOCAL_PN = "msdk_local_pn_preferences";
	private static final String TAG = "MSDK Pn";
	/**
	 * Next id given out by SchedulePnCct and SchedulePn(LocalPn), saved after the list. With no
	 * saved file it keeps -1, so the first id assigned is -1.
	 */
	private static int push_id = -1;
	public static long DateToEpoch(String date)
	{		
		// Parses yyyy-MM-dd HH:mm:ss in the default time zone into epoch milliseconds, usable as
		// the time for type 0. An unparseable string yields 0.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		try 
		{
			return fmt.parse(date).getTime();
		} 
		catch (ParseException e) 
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "DateToEpoch Can't parse date: " + date + "\nDate format should be: " +  "yyyy-mm-dd hh:mm:ss");
			return 0;
		}
	}

    private static void Init()
    {
    	if (!initialized)
    	{
    		Context context = Utils.GetGameActivity();
    		if (context != null)
    		{
    			// Set before reading, so a missing or unreadable file is not retried and the list
    			// stays as it was.
    			initialized = true;
    			try
    			{   	            		
    	        	FileInputStream fis = context.openFileInput ("LocalPn.data");
    	            ObjectInputStream ois = new ObjectInputStream(fis);
    	            scheduledLocalPn = (LinkedList<LocalPn>) ois.readObject();
    	            try
    	            {
    	            	// A file written without the trailing counter makes readInt throw, and
    	            	// numbering restarts at 0.
    	            	push_id = ois.readInt();
    	            }
    	            catch (Exception e)
    	            {
    	            	push_id = 0;
    	            }
    	            
    	            fis.close();
    	    	}
    			catch (FileNotFoundException e) 
    			{
    				Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init FileNotFoundException: " + e.getMessage());
    			}
    			catch (IOException e) 
    			{
    				Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init IOException: " + e.getMessage());
    			}
    			catch (ClassNotFoundException e) 
    			{
    				Utils.Log(Utils.MSDK_LOG_WARNING, "LocalPN Init ClassNotFoundException: " + e.getMessage());
    			}
    			
    			if (scheduledLocalPn != null)
    			{
    				Utils.Log(Utils.MSDK_LOG_DBG, "LoadedPN: ");
    				Date date = new Date();
    				
    				Iterator<LocalPn> it = scheduledLocalPn.iterator();
    				while (it.hasNext())
    				{
    					LocalPn pn = it.next();
    					// Keeps only entries strictly in the future. Removal here changes memory
    					// only; the file is not rewritten.
    					if (pn.GetFireDate().compareTo(date) > 0)
    					{
    						Utils.Log(Utils.MSDK_LOG_DBG, pn.toString());
    					}
    					else
    					{
    						it.remove();
    					}
    				}
    			}
    			else
    			{
    				Utils.Log(Utils.MSDK_LOG_WARNING, "scheduledLocalPn is null !");
    			}
    		}
    	}
    }
    
    private static void SavePN(LocalPn pn)
    {
    	// Appended before writing, so the in-memory list gains the entry even when there is no
    	// context or the write fails.
    	scheduledLocalPn.add(pn);
    	Context context = Utils.GetGameActivity();
    	if (context != null)
    	{
	    	try
	    	{
	    		// MODE_PRIVATE truncates, so the whole list and then the counter are rewritten
	    		// each time, in the order Init reads them.
	    		FileOutputStream fos = context.openFileOutput("LocalPn.data", Context.MODE_PRIVATE);
	    		ObjectOutputStream oos = new ObjectOutputStream(fos);
	    		oos.writeObject(scheduledLocalPn);
	    		oos.writeInt(push_id);
	    		oos.close();
	    	}
	    	catch (FileNotFoundException e) 
			{
				Utils.Log(Utils.MSDK_LOG_WARNING, "SavePN FileNotFoundException: " + e.getMessage());
			}
			catch (IOException e) 
			{
				Utils.Log(Utils.MSDK_LOG_WARNING, "SavePN IOException: " + e.getMessage());
			}
    	}
    }

   
    
    /**
     * Schedules a pn on the given time.
     * 
     * @param portal
     * 		the portal ("facebook", "google", etc.)
     * @param pnId
     * 		the push notification id, should be unique
     * @param epochTime
     * 		for type 0, time the push notification should be delivered in MilliSecondes from epoch;
     * 		otherwise the delay in MilliSecondes from now.
     * @param message
     * 		push notification message
     */
	public static void SchedulePn(String portal, int pnId, int pnType, long epochTime, String title, String ticker, String message, String sound, String icon)
    {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:" + pnId + "\n    type: " + pnType  + "\n    fireTime: " + epochTime + "\n    title: " + title + "\n    ticker: " + ticker + "\n    body: " + message);
		Init();
		// Uses the caller's pnId and leaves push_id untouched.
		LocalPn pn = new LocalPn(portal, pnId, pnType, epochTime, title, ticker, message, sound, icon, null);
		pn.Schedule();
		SavePN(pn);
    }

	public static void SchedulePnCct(String params)
	{
		long t = System.currentTimeMillis();
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePnCct("+ params + ")");		
		int pnType = 0;
		long fireTime = 0;
		String title = null;
		String ticker = null;
		String body = null;
		String sound = null;
		String icon = null;
		String portal = "Google";
		String tmpExtraKey = null;
		HashMap<String, String> extra = null;		
		
		// Fields are separated by ;/@ and field 0 is ignored. For example,
		// x;/@1;/@60000;/@T;/@K;/@B;/@s;/@i;/@k;/@v gives type 1 firing 60000 ms from now, title
		// T, ticker K, body B, sound s, icon i and extras {k=v}. split drops trailing empty
		// fields, so those stay null.
		String pnDatas[] = params.split(";/@");

		for (int i = 0; i < pnDatas.length; i++)
		{
			if (i != 0)
			{
				if (i == 1)
				{
					try
					{
						pnType = Integer.parseInt(pnDatas[i]);
					}
					catch (Exception e)
					{
						// An unparseable type falls back to 1, a delay from now.
						pnType = 1;
					}
				}
				else if (i == 2)
				{
					try
					{
						fireTime = Long.parseLong(pnDatas[i]);
					}
					catch (Exception e)
					{
						// An unparseable time falls back to 1 ms.
						fireTime = 1;
					}
				}
				else if (i == 3)
				{
					title = pnDatas[i];
				}
				else if (i == 4)
				{
					ticker = pnDatas[i];
				}
				else if (i == 5)
				{
					body = pnDatas[i];
				}
				else if (i == 6)
				{
					sound = pnDatas[i];
				}				
				else if (i == 7)
				{
					icon = pnDatas[i];
				}				
				else
				{
					if (extra == null)
					{
						extra = new HashMap<String, String>();
					}					
					
					// Check even|odd, even is the 8th one (0 based)
	    			if (i % 2 == 0)
	    			{
	    				tmpExtraKey = pnDatas[i];
	    			}
	    			else
	    			{
	    				String tmpExtraValue = pnDatas[i];
	    				// A key at the last even index with no value after it is never stored; a
	    				// repeated key keeps its last value.
	    				extra.put(tmpExtraKey, tmpExtraValue);
	    			}
				}
			}
		}	
				
		Init();		
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 0: [" + (System.currentTimeMillis() - t) + "]");
		// push_id++ gives this notification the current counter, and SavePN then saves the
		// incremented value.
		LocalPn pn = new LocalPn(portal, push_id++, pnType, fireTime, title, ticker, body, sound, icon, extra);
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 1: [" + (System.currentTimeMillis() - t) + "]");
		pn.Schedule();
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct 2: [" + (System.currentTimeMillis() - t) + "]");
		SavePN(pn);
		Utils.Log(Utils.MSDK_LOG_DBG, "SchedulePnCct: [" + (System.currentTimeMillis() - t) + "]");		
	}
    
    public static void SchedulePn(LocalPn pn)
    {
    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "SchedulePn:" + pn  + "\n");
		Init();
		
		// Overwrites any id the caller set; the fire date was already fixed when pn was built.
		pn.m_Id = push_id++;
		pn.Schedule();
		SavePN(pn);
    }
    
    
    
    public static LinkedList<LocalPn> GetScheduled()
    {
    	// Without an activity the list is not loaded and may be empty.
    	if (Utils.GetGameActivity() != null)
    		Init();
    	
    	Date date = new Date();
    	Iterator<LocalPn> it = scheduledLocalPn.iterator();
		while (it.hasNext())
		{
			LocalPn pn = it.next();
			// Drops only entries strictly in the past, while Init also drops those due now. The
			// shared list itself is returned, so callers see and change live state.
			if (pn.GetFireDate().compareTo(date) < 0)
			{
				it.remove();
			}
		}
		
		Utils.Log(Utils.MSDK_LOG_DBG, "Number of Local PN scheduled: " + scheduledLocalPn.size());
    	return scheduledLocalPn;
    }
    
    public static boolean CancelPn(int pnId)
    {    	
    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelPn("+pnId+")");
    	if (Utils.GetGameActivity() != null)
    	{
    		Init();
    		
    		// Stops at the first entry with this id; the entry stays in the list and in the file.
    		for(LocalPn pn: scheduledLocalPn)
    		{
    			if (pn.GetId() == pnId)
    			{
    				pn.Cancel();    				
    				Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:true");
    				return true;
    			}
    		}    		
    		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:false");
    		return false;
    	}
    	
    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelPn:false");
    	return false;
    }
    
    public static void CancelAllPns()
    {
    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> CancelAllPns()");
    	if (Utils.GetGameActivity() != null)
    	{
    		Init();
    		
    		// Clears every listed alarm but leaves the list and file unchanged.
    		for(LocalPn pn: scheduledLocalPn)
    		{
    			pn.Cancel();
    		}    		
    	}    	

    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- CancelAllPns");
    }
    
    public static void OnResume()
    {
    	// Clear the notification that can be opened in the android home screen
    	Utils.Log(Utils.MSDK_LOG_DBG, "Java LocalPnManager OnResume");
    	
		Context context = Utils.GetGameActivity();
        if (context != null)
        {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes notifications this app has already posted; pending alarms are not affected.
			notificationManager.cancelAll();
        }
    }
}
