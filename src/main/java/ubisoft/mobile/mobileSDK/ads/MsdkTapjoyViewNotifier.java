/*
 * Turns Tapjoy view open and close notifications into native AD_DID_OPEN and AD_DID_CLOSE events.
 * Native pointers live in two static fields, one per view type, set from outside this class. Type
 * 1 routes to the full-screen pointer and type 0 to the offer wall pointer. A zero pointer or any
 * other type sends nothing, and the will-open and will-close notifications are only logged.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;

import com.tapjoy.TapjoyViewNotifier;

public
class MsdkTapjoyViewNotifier
implements TapjoyViewNotifier
{
    /**
     * Static, so every instance shares them; zero means no native listener is registered for that
     * view type, and callbacks are suppressed.
     */
    public static long OfferwallAdInterfacePointer;
    public static long FullScreenAdInterfacePointer;


    MsdkTapjoyViewNotifier()
    {
        Log.v("MSDK", "Ctor MsdkTapjoyVirtualCurrencyNotifier");
    }


    @Override
    public
    void viewDidClose(int p_type)
    {
        Log.v("MSDK", "Tapjoy viewDidClose(" + p_type + ")");

        switch(p_type)
        {
            // Same type-to-pointer mapping as in viewDidOpen; adId is -1 because these events
            // belong to a view type, not to an ad request.
            case 1 : /* full screen ad */
            {
                if(FullScreenAdInterfacePointer != 0)
                {
                    MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_CLOSE.ordinal(), (byte) -1, FullScreenAdInterfacePointer, null, null);
                }
            } break;

            case 0 : /* offer wall */
            {
                if(OfferwallAdInterfacePointer != 0)
                {
                    MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_CLOSE.ordinal(), (byte) -1, OfferwallAdInterfacePointer, null, null);
                }
            } break;

            default : break;
        }
    }


    @Override
    public
    void viewDidOpen(int p_type)
    {
        Log.v("MSDK", "Tapjoy viewDidOpen(" + p_type + ")");

        switch(p_type)
        {
            case 1 : /* full screen ad */
            {
                if(FullScreenAdInterfacePointer != 0)
                {
                    MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1, FullScreenAdInterfacePointer, null, null);
                }
            } break;

            case 0 : /* offer wall */
            {
                if(OfferwallAdInterfacePointer != 0)
                {
                    MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1, OfferwallAdInterfacePointer, null, null);
                }
            } break;

            default : break;
        }
    }


    @Override
    public
    void viewWillClose(int p_type)
    {
        Log.v("MSDK", "Tapjoy viewWillClose(" + p_type + ")");
    }


    @Override
    public
    void viewWillOpen(int p_type)
    {
        Log.v("MSDK", "Tapjoy viewWillOpen(" + p_type + ")");
    }
}
