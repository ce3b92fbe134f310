/*
 * Forwards Tapjoy banner and full-screen ad results to native code. Each instance carries an ad id
 * and a native interface pointer given at construction. Each callback passes them to
 * MsdkTapjoyUtils.AndroidTapjoyCallback together with an EVENT_TYPE ordinal and, where there is
 * one, the error text or the banner view.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;
import android.view.View;

import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;

public
class MsdkTapjoyNotifier
implements
    TapjoyDisplayAdNotifier,
    TapjoyFullScreenAdNotifier
{
    /**
     * Stored unchanged and sent back with every callback, so native code can tell which ad request
     * is answering.
     */
    byte       m_adId;
    long       m_adInterfacePointer;

    
    MsdkTapjoyNotifier(byte p_adId, long p_adInterfacePointer)
    {
        Log.v("MSDK", "ctor MsdkTapjoyNotifier(" + p_adId + ", " + p_adInterfacePointer + ")");
        m_adId               = p_adId;
        m_adInterfacePointer = p_adInterfacePointer;
    }


    /**
     * Only ordinals cross to native code, so the order of constants is the contract:
     * AD_FULLSCREEN_RECEIVED is 0, AD_BANNER_RECEIVED is 2 and AD_DID_CLOSE is 7, and inserting or
     * reordering a constant shifts every later value.
     */
    public enum EVENT_TYPE
    {
        AD_FULLSCREEN_RECEIVED,
        AD_FULLSCREEN_RECEIVED_FAIL,
        AD_BANNER_RECEIVED,
        AD_BANNER_RECEIVED_FAIL,
        AD_EARNED_VIRTUAL_CURRENCY,
        AD_DID_OPEN,
        AD_REMOVED,
        AD_DID_CLOSE
    }


    @Override
    public
    void getDisplayAdResponseFailed(String p_error)
    {
        Log.v("MSDK", "MsdkTapjoyNotifier.getDisplayAdResponseFailed(" + p_error + ")");
        MsdkTapjoyUtils.AndroidTapjoyCallback(EVENT_TYPE.AD_BANNER_RECEIVED_FAIL.ordinal(), m_adId, m_adInterfacePointer, null /*p_stringData*/, null /*p_objectData*/);
    }


    @Override
    public
    void getDisplayAdResponse(View p_view)
    {
        Log.v("MSDK", "MsdkTapjoyNotifier.getDisplayAdResponse(p_view)");
        // The received banner view goes to native code as the object argument; this notifier does
        // not add it to any layout itself.
        MsdkTapjoyUtils.AndroidTapjoyCallback(EVENT_TYPE.AD_BANNER_RECEIVED.ordinal(), m_adId, m_adInterfacePointer, null /*p_stringData*/, p_view /*p_objectData*/);
    }


    @Override
    public
    void getFullScreenAdResponse()
    {
        Log.v("MSDK", "MsdkTapjoyNotifier.getFullScreenAdResponse()");
        MsdkTapjoyUtils.AndroidTapjoyCallback(EVENT_TYPE.AD_FULLSCREEN_RECEIVED.ordinal(), m_adId, m_adInterfacePointer, null /*p_stringData*/, null /*p_objectData*/);
    }


    @Override
    public
    void getFullScreenAdResponseFailed(int p_error)
    {
        Log.v("MSDK", "MsdkTapjoyNotifier.getFullScreenAdResponse(" + p_error + ")");
        // The int error code is turned into text, so 3 becomes "3", because the callback carries
        // extra text only through p_stringData.
        MsdkTapjoyUtils.AndroidTapjoyCallback(EVENT_TYPE.AD_FULLSCREEN_RECEIVED_FAIL.ordinal(), m_adId, m_adInterfacePointer, p_error + "" /*p_stringData*/, null /*p_objectData*/);
    }
}
