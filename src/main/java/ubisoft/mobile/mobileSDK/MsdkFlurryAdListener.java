/*
 * Bridges Flurry ad events between the ad library and native code. displayFlurryAd hands the
 * display call to the game activity's main thread through a one-shot Handler. The listener
 * callbacks, called by the ad library, pass ad availability to native code as a 1 or 0 flag
 * through AndroidFlurryCallback. Clicks, closes and opens go to native code as EVENT_TYPE ordinals
 * through AndroidFlurryEventCallback. The other callbacks only log, and shouldDisplayAd also
 * returns true.
 */
package ubisoft.mobile.mobileSDK;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashMap;

public class	MsdkFlurryAdListener implements FlurryAdListener
{
	public	MsdkFlurryAdListener()
	{
	}

	/**
	 * Returns before the ad is shown: FlurryAds.displayAd runs later, when the main looper handles
	 * the posted message. Utils.SetGameActivity must have run first, because GetGameActivity is
	 * dereferenced both here and again inside handleMessage.
	 */
	public static	void	displayFlurryAd(String p_adSpace, ViewGroup p_adView)
	{
		Handler				handler = new Handler(Utils.GetGameActivity().getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				FlurryAds.displayAd(Utils.GetGameActivity(), p_adSpace, p_adView);
			}
		};
		// One empty message is enough, since handleMessage ignores its argument and uses the
		// captured ad space and view.
		handler.sendMessage(handler.obtainMessage());
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java displayFlurryAd");
	}
	
	
    HashMap<String, Byte>	m_requestDictionary = new HashMap<String, Byte>();
    
    /**
     * Native code receives ordinals, not names: AD_CLICKED is 0, AD_CLOSED is 1 and AD_OPENED is
     * 2. Reordering or inserting constants changes what native code is told.
     */
    private	enum EVENT_TYPE
	{
    	AD_CLICKED,
    	AD_CLOSED,
    	AD_OPENED,
	}

	
	/**
	 * p_hasAdForSpace is 1 from spaceDidReceiveAd and 0 from spaceDidFailToReceiveAd.
	 */
	native	void	AndroidFlurryCallback(String adSpaceName, int p_hasAdForSpace);
	/**
	 * p_event carries an EVENT_TYPE ordinal, and adSpaceName is passed through unchanged.
	 */
	native	void	AndroidFlurryEventCallback(int p_event, String adSpaceName);

    
	/**
	 * Forwards an ad click to native code.
	 */
	@Override
	public void onAdClicked(final String adSpaceName)
	{
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLICKED.ordinal(), adSpaceName);
	}

	/**
	 * Forwards the closing of an ad to native code.
	 */
	@Override
	public void onAdClosed(final String adSpaceName)
	{
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLOSED.ordinal(), adSpaceName);
	}
	
	/**
	 * Forwards the opening of an ad to native code.
	 */
	@Override
	public void onAdOpened(final String adSpaceName)
	{
		AndroidFlurryEventCallback(EVENT_TYPE.AD_OPENED.ordinal(), adSpaceName);
	}
	
	@Override
	public void onApplicationExit(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onApplicationExit");
	}
    
	@Override
	public void onRenderFailed(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onRenderFailed");
	}
    
    /**
     * Always allows the ad to be displayed.
     */
	@Override
	public boolean shouldDisplayAd(final String adSpaceName, final FlurryAdType type)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: shouldDisplayAd");
		return	true;
	}
    
    /**
     * Reports to native code that no ad is available for the space.
     */
	@Override
	public void spaceDidFailToReceiveAd(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "spaceDidFailToReceiveAd(" + adSpaceName + ")");
		AndroidFlurryCallback(adSpaceName, 0);
	}
    
    /**
     * Reports to native code that an ad is available for the space.
     */
	@Override
	public void spaceDidReceiveAd(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "spaceDidReceiveAd(" + adSpaceName + ")");
		AndroidFlurryCallback(adSpaceName, 1);
	}
    
	@Override
	public void onVideoCompleted(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onVideoCompleted");
	}
	
	@Override
	public void onRendered(final String adSpaceName)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "TODO Implement: onRendered");
	}
}
