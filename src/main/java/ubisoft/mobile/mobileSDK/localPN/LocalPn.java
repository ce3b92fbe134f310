/*
 * Describes one local notification and registers it with AlarmManager so that, at its fire time, a
 * broadcast carrying its text fields and extras reaches MsdkGcmReceiver. The fire date is fixed at
 * construction, from either an absolute epoch time or a delay from now. Schedule and Cancel build
 * intents with the same action, id URI, receiver and request code, so Cancel finds the alarm that
 * Schedule set. Instances are Serializable so LocalPnManager can save them to a file.
 */
package ubisoft.mobile.mobileSDK.localPN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.serverPN.MsdkGcmReceiver;

public class LocalPn implements Serializable
{ 
	private static final String TAG = "MSDK Pn";
	 
	/**
	 * Fixed so that files written by LocalPnManager stay readable after the class is recompiled;
	 * changing it makes old saved lists fail to deserialize.
	 */
	private static final long serialVersionUID = 3803130603411776414L;
	

	public LocalPn(String _portal, int _id, int _type, long _timeFire, String _title, String _ticker, String _body, String _sound, String _icon, HashMap<String, String> _extras) 
	{
    	m_Id = _id;
    	m_pnType = _type;
    	m_Portal = _portal;
    	
    	// Type 0 treats _timeFire as milliseconds since the epoch. Any other type treats it as a
    	// delay, so type 1 with 60000 fires one minute after construction, not one minute after
    	// Schedule.
    	if (_type == 0)
    		m_fireDate = new Date(_timeFire);
    	else
    	{
    		m_fireDate = new Date();
    		m_fireDate.setTime(m_fireDate.getTime() + _timeFire);
    	}
    	
    	m_Title = _title;
    	m_Ticker = _ticker;
    	m_Body = _body;
    	m_Sound = _sound;
    	m_Icon = _icon;
    	
    	m_Extras = _extras;
    }  
	
	/**
	 * Fires at the moment of construction; m_Portal is not set and stays null.
	 */
	public LocalPn ()
	{
		m_Id = 0;
		m_pnType = 0;
		m_fireDate = new Date();
		m_Title = "";
		m_Ticker = "";
		m_Body = "";
		m_Sound = "";
		m_Icon = "";
		
		m_Extras = null;	
	}
	
    public void Schedule()
    {
        // Get the global context.
        Context context = Utils.GetGameActivity();
        if (context != null)
        {
        	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        	// PendingIntent matching compares action, data URI and component but not extras, so
        	// Cancel must rebuild exactly these three.
        	Intent i = new Intent("com.intent.action.SOMEACTION.XYZ", Uri.parse(Integer.toString(m_Id)), context, MsdkGcmReceiver.class);
        	i.putExtra("isLocal", 1);
        	
        	if (m_Title != null)
        		i.putExtra("title",  m_Title);
        	if (m_Body != null)
        		i.putExtra("body",  m_Body);
        	if (m_Sound != null)
        		i.putExtra("sound", m_Sound);
        	if (m_Icon != null)
        		i.putExtra("icon", m_Icon);
        	if (m_Ticker != null)
        		i.putExtra("ticker", m_Ticker);
        	
        	// Extras are added after the fixed fields, so an extra named title, body and so on
        	// replaces that field.
        	if (m_Extras != null)
        	{
				for (Map.Entry<String, String> entry : m_Extras.entrySet())
				{
					i.putExtra(entry.getKey(), entry.getValue());
				}
			}
        	
        	// Put last, so it overrides any extra named id; the receiver gets the id as a String.
        	i.putExtra("id",Integer.toString(m_Id)); 
        
        	// m_Id is also the request code, which Cancel repeats so that the match succeeds.
        	PendingIntent pi = PendingIntent.getBroadcast(context, m_Id, i, 0);
        	Utils.Log(Utils.MSDK_LOG_VERBOSE, "Alarm prepared");
        	// RTC uses wall-clock time and does not wake the device; the broadcast is delivered
        	// once the device is awake after the fire time.
        	am.set(AlarmManager.RTC, m_fireDate.getTime(), pi);    		
        }
        else
        {
        	Utils.Log(Utils.MSDK_LOG_WARNING, "Can't setup local push, context is NULL !!");
        }
    }
    
    public void Cancel()
    {
    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "-> Cancel()");
    	
    	 Context context = Utils.GetGameActivity();
         if (context != null)
         {
        	 Utils.Log(Utils.MSDK_LOG_DBG, "Jave Cancel "+ this);
        	 AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
             Intent i = new Intent("com.intent.action.SOMEACTION.XYZ", 
             		Uri.parse(Integer.toString(m_Id)), context, MsdkGcmReceiver.class);
         
             PendingIntent pi = PendingIntent.getBroadcast(context, m_Id, i, 0);
             // Only the alarm is removed; notifications already shown and the manager's saved list
             // are left as they are.
             am.cancel(pi);    
         }
         
    	 Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<- Cancel");
    }
    
    /**
     * Default field serialization, so every field, including the extras map, must stay
     * Serializable.
     */
    private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, java.io.IOException
    {
        stream.defaultReadObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException
    {
        stream.defaultWriteObject();
    }
        
    public Date GetFireDate()
    {
    	return m_fireDate;
    }
    
    public String GetFormatedFireDate()
    {
    	if (m_fireDate != null)
    	{
            // Same pattern as LocalPnManager.DateToEpoch, in the default locale and time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return fmt.format(m_fireDate);
    	}    	
    	
    	return null;
    }
    
    public String GetBody()
    {
    	return m_Body;
    }
    
    public String GetTitle()
    {
    	return m_Title;
    }
    
    public String GetIcon()
    {
    	return m_Icon;
    }
    
    public String GetSound()
    {
    	return m_Sound;
    }
    
    /**
     * Returns number of milliSecondes before pn should be sent from
     * now.
     * 
     * @return Number of milliSecondes before pn should be sent from
     *  now.
     */
    public long GetFireTime()
    {
    	// Negative once the fire date has passed.
    	if (m_fireDate != null)
    	{
    		Date now = new Date();
    		return m_fireDate.getTime() - now.getTime();
    	}
    	
    	return -1;
    }
    
    public int GetId()
    {
    	return m_Id;
    }

    /**
     * Public so that LocalPnManager.SchedulePn can assign an id from its counter.
     */
    public int m_Id;
    private int m_pnType;
    private String m_Portal;
    
    private Date m_fireDate;
    private String m_Title;
    private String m_Ticker;
    private String m_Body;
    private String m_Sound;
    private String m_Icon;
    private HashMap<String, String> m_Extras;

	@Override
	public String toString() {
		return "PN[" + m_Id + "] " + "Type[" + m_pnType + "] Date[" + m_fireDate + "] Title[" + m_Title + "]";
	}
    
    
}
