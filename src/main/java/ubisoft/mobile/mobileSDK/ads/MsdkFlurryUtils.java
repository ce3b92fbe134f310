/*
 * Posts a Flurry ad fetch onto the game activity's main thread, so a caller on any thread can
 * request an ad. FlurryFetchAd stores its arguments in a FetchAdHandler bound to the main looper
 * and sends it one empty message. handleMessage then calls FlurryAds.fetchAd with the stored
 * values.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

import ubisoft.mobile.mobileSDK.Utils;

public 
class MsdkFlurryUtils
{
    /**
     * Handler whose only job is to replay one stored fetchAd call on the looper it was built with;
     * the message content is ignored.
     */
    private static class FetchAdHandler
    extends Handler
    {
        String         m_adSpace;
        Context        m_context;
        ViewGroup      m_viewGroup;
        FlurryAdSize   m_flurryAdSize;


        FetchAdHandler(Looper mainLooper, Context p_context, String p_adSpace, ViewGroup p_viewGroup, FlurryAdSize p_flurryAdSize)
        {
            super(mainLooper);

            m_adSpace        = p_adSpace;
            m_viewGroup      = p_viewGroup;
            m_flurryAdSize   = p_flurryAdSize;
            m_context        = p_context;
        }

    
        @Override
        public void handleMessage(Message msg)
        {
            FlurryAds.fetchAd(m_context, m_adSpace, m_viewGroup, m_flurryAdSize);
        }
    }

    public static
    void FlurryFetchAd(Context p_context, String p_adSpace, ViewGroup p_viewGroup, FlurryAdSize p_flurryAdSize)
    {
        Log.v("MSDK", "Enter FlurryFetchAd(p_context, " + p_adSpace + ", p_viewGroup p_flurryAdSize)");

        // The looper comes from the game activity, not from p_context, so the fetch runs on the
        // main thread whatever context is passed.
        Handler fetchAdHandler = new FetchAdHandler(Utils.GetGameActivity().getMainLooper(), p_context, p_adSpace, p_viewGroup, p_flurryAdSize);

        // sendMessage returns at once, so the fetch happens later, after this method has logged
        // its exit.
        fetchAdHandler.sendMessage(fetchAdHandler.obtainMessage());

        Log.v("MSDK", "Leave FlurryFetchAd");
    }
}
