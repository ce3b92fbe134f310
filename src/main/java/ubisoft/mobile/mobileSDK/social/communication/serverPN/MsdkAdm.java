/*
 * Starts Amazon Device Messaging registration for the game activity and hands the registration id
 * to MsdkAmzHandler.CallbackRegistration, or null when ADM cannot be used. Init checks
 * availability first. It then either reports an id already stored locally or starts registration.
 * A started registration's result arrives later through the handler's onRegistered.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkAdm {
	private static final String TAG		= "MSDK Comm";

	private static ADM adm				= null;

	public static boolean isAvailable() {
		boolean ret						= false;

		try {
			Class.forName("com.amazon.device.messaging.ADM");

			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.isAvailable: ADM available");
			// A badly authored manifest makes this throw the IllegalStateException caught below,
			// so availability stays false.
			ADMManifest.checkManifestAuthoredProperly(Utils.GetGameActivity());

			// Also false once adm exists, so a second Init reports null.
			if (Utils.GetGameActivity() != null && adm == null) {
				ret						= true;
			}
		} catch (ClassNotFoundException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.isAvailable: ADM not available: " + e.getMessage());
		} catch(IllegalStateException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "MsdkAdm.isAvailable: IllegalStateException: " + e.getMessage());
		}

		return ret;
	}

	public static void Init() {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAdm.Init()");

		if (isAvailable()) {
			adm							= new ADM(Utils.GetGameActivity());
            String registrationId		= adm.getRegistrationId();

			if (registrationId == null) {
                Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: Initialising ADM");
                adm.startRegister();
            } else {
                Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "MsdkAdm.Init: ADM token already stored locally");
                MsdkAmzHandler.CallbackRegistration(registrationId);
            }
		} else {
			MsdkAmzHandler.CallbackRegistration(null);
		}
	}
}
