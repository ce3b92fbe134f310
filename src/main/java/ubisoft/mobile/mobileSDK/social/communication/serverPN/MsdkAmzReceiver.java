/*
 * Routes incoming ADM intents to MsdkAmzHandler through the ADM base receiver.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import com.amazon.device.messaging.ADMMessageReceiver;

public class MsdkAmzReceiver extends ADMMessageReceiver {
	public MsdkAmzReceiver() {
        super(MsdkAmzHandler.class);
    }
}
