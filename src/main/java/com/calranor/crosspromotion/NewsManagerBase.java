/*
 * Holds the state shared by news components: the context, the package name and an optional
 * data-tracking listener. Subclasses supply fetchNewsFromServer to start a download and
 * downloadingCompleted to receive its result. Static helpers decide whether the device has enough
 * free memory and internal storage to go ahead.
 */
package com.calranor.crosspromotion;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.Vector;

abstract class NewsManagerBase {
	
	
	/**
	 * Minimum free internal storage, in megabytes, that isMemoryCriteriaSatisfied requires.
	 */
	public final static long THRESHOLD_AVAILABLE_MBYTES = 5;
	private static final String TAG = "NewsManagerBase";

	protected int m_counter = 0;
	protected Context context;
	protected String packageName;
	/**
	 * Optional; subclasses check it for null before logging events.
	 */
	protected DataTrackeringListener dataTrackingListener;
	
	/**
	 * Constructor for derived classes.
	 * @param context
	 * @param packageName
	 */
	NewsManagerBase(Context context,String packageName) {
		Log.v(TAG,"-----------fetchNewsFromServer-"+TAG);
		this.context = context;
		this.packageName = packageName;
	}
	
	abstract void fetchNewsFromServer();
	abstract void downloadingCompleted(boolean isSuccess, Vector<Integer> vrAdsId);
	
	public void setDataTrackingListener(DataTrackeringListener dataTrackingListener)
	{
		this.dataTrackingListener = dataTrackingListener;
	}
	public DataTrackeringListener getDataTrackingListener()
	{
		return dataTrackingListener; 
	}
	
	/**
	 * Returns the free bytes on the data partition, or -1 if StatFs throws. The block count is
	 * cast to long before multiplying, because 3,000,000 blocks of 4096 bytes (about 12.3 billion)
	 * would overflow an int.
	 */
	public static long getInternalAvailableSpace()
	{
	    long available = -1;

	    try
	    {
	       //The StatFs class retrieves overall information about the space on a filesystem.
	       StatFs internalStatFs = new StatFs( Environment.getDataDirectory().getPath());
	   
	       internalStatFs.restat( Environment.getDataDirectory().getPath() );

	       available = (long)internalStatFs.getAvailableBlocks() * internalStatFs.getBlockSize();
	   }
	   catch( Exception e )
	   {
	      e.printStackTrace();
	   }	

	   return available;
	}
  
    /**
     * Returns boolean true if memory is not low and enough internal space is available.
     */
    public static boolean isMemoryCriteriaSatisfied(Context context) 
    {

    	boolean returnVal = true;
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
        
		// If it's low on memory, don't do anything
		if (memoryInfo.lowMemory) {
			return false;
		}
		
    	// Integer division truncates to whole megabytes. 5,500,000 bytes gives 5, which passes,
    	// while a failed lookup (-1) gives 0, which is below the threshold and fails.
    	long internalAvailableSpaceInMB = getInternalAvailableSpace()/1024/1024;
    	
		if(internalAvailableSpaceInMB < THRESHOLD_AVAILABLE_MBYTES)
		{
			returnVal = false;
		
		}
        return returnVal;
    }

}
