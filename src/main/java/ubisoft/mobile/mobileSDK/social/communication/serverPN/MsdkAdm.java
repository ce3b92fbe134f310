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

			Utils.LogT(TAG, 2, "MsdkAdm.isAvailable: ADM available");
			ADMManifest.checkManifestAuthoredProperly(Utils.GetGameActivity());

			if (Utils.GetGameActivity() != null && adm == null) {
				ret						= true;
			}
		} catch (ClassNotFoundException e) {
			Utils.LogT(TAG, 3, "MsdkAdm.isAvailable: ADM not available: " + e.getMessage());
		} catch(IllegalStateException e) {
			Utils.LogT(TAG, 3, "MsdkAdm.isAvailable: IllegalStateException: " + e.getMessage());
		}

		return ret;
	}

	public static void Init() {
		Utils.LogT(TAG, 1, "->MsdkAdm.Init()");

		if (isAvailable()) {
			adm							= new ADM(Utils.GetGameActivity());
            String registrationId		= adm.getRegistrationId();

			if (registrationId == null) {
                Utils.LogT(TAG, 2, "MsdkAdm.Init: Initialising ADM");
                adm.startRegister();
            } else {
                Utils.LogT(TAG, 2, "MsdkAdm.Init: ADM token already stored locally");
                MsdkAmzHandler.CallbackRegistration(registrationId);
            }
		} else {
			MsdkAmzHandler.CallbackRegistration(null);
		}
	}
}
