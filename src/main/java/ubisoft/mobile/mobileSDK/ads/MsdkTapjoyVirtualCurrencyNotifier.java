/*
 * Receives Tapjoy earned-points notifications and only logs the amount; unlike the other notifiers
 * here, nothing reaches native code.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.util.Log;

import com.tapjoy.TapjoyEarnedPointsNotifier;

public
class MsdkTapjoyVirtualCurrencyNotifier
implements TapjoyEarnedPointsNotifier
{
    MsdkTapjoyVirtualCurrencyNotifier()
    {
        Log.w("MSDK", "Ctor MsdkTapjoyVirtualCurrencyNotifier");
    }


    @Override
    public
    void earnedTapPoints(int p_point)
    {
        Log.w("MSDK", "earnedTapPoints Called !! " + p_point);
    }
}
