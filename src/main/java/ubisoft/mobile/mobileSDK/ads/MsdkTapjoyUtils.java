/*
 * Bridges native code and the Android view tree for Tapjoy ads. AndroidTapjoyCallback is
 * implemented natively and receives every ad event raised in this package. TapjoyDisplayAd and
 * TapjoyRemoveAd take a native interface pointer and post their work to the game activity's main
 * looper. Once the view change has happened, they report AD_DID_OPEN or AD_REMOVED back through
 * the callback.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ubisoft.mobile.mobileSDK.Utils;

public
class MsdkTapjoyUtils
{
    /**
     * eventType is a MsdkTapjoyNotifier.EVENT_TYPE ordinal; adId is -1 for events raised here and
     * in MsdkTapjoyViewNotifier, where no ad id is known.
     */
    public static native
    void AndroidTapjoyCallback(int eventType, byte adId, long p_adInterfacePointer, String p_stringData, Object p_objectData);


    public static
    void TapjoyDisplayAd(ViewGroup p_parentView, View p_adView, int p_gravity, long p_adInterfacePointer)
    {
        Log.v("MSDK", "Enter Java: TapjoyDisplayAd(p_parentView, p_adView)");

        // Anonymous Handler on the main looper, because view hierarchy changes must run on the UI
        // thread; it captures the method parameters, which are never reassigned.
        Handler tapjoyAdHandler =
            new Handler(Utils.GetGameActivity().getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Gravity 0 pins the ad to the bottom and 1 to the top; any other value adds
                    // no rule, so no alignment is requested.
                    if(p_gravity == 0) /*BOTTOM*/
                    {
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    else if(p_gravity == 1)/*TOP*/
                    {
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    if(p_adView != null)
                    {
                        p_adView.setLayoutParams(params);

                        // addView throws if p_adView already has a parent, so a shown ad has to be
                        // removed, for example through TapjoyRemoveAd, before it is displayed
                        // again.
                        p_parentView.addView(p_adView);

                        // AD_DID_OPEN is reported only after the view is attached; with a null
                        // view native code receives no event at all.
                        MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_DID_OPEN.ordinal(), (byte) -1, p_adInterfacePointer, null, null);
                    }
                    else
                    {
                        Log.e("MSDK","TapjoyDisplayAd called with a null p_adView !");
                    }

                }
            };

        tapjoyAdHandler.sendMessage(tapjoyAdHandler.obtainMessage());
    }


    public static
    void TapjoyRemoveAd(View p_adView, long p_adInterfacePointer)
    {
        Log.v("MSDK", "Enter Java: TapjoyRemoveAd(" + p_adView + ")");

        Handler tapjoyAdHandler =
            new Handler(Utils.GetGameActivity().getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Removal goes through the view's current parent rather than a stored one, so
                    // it works whichever container holds it; a null or detached view is only
                    // logged, and AD_REMOVED is not sent.
                    if(p_adView != null && p_adView.getParent() != null)
                    {
                        ((ViewGroup)p_adView.getParent()).removeView(p_adView);

                        MsdkTapjoyUtils.AndroidTapjoyCallback(MsdkTapjoyNotifier.EVENT_TYPE.AD_REMOVED.ordinal(), (byte) -1, p_adInterfacePointer, null, null);
                    }
                    else
                    {
                        Log.w("MSDK","TapjoyRemoveAd null exception (" + p_adView + ", " + (p_adView != null ? p_adView.getParent() : null) + ")");
                    }
                }
            };

        tapjoyAdHandler.sendMessage(tapjoyAdHandler.obtainMessage());
    }
}
