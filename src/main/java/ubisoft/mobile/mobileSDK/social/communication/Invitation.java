/*
 * Defines invitation data: an enum of action kinds and a mutable request holder whose public
 * fields start unset, with network at MSDK_UNDEFINED and every other field null.
 */
package ubisoft.mobile.mobileSDK.social.communication;

import java.util.HashMap;

import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.msdk_UserInfo;

public class Invitation {

	public static enum msdk_InvitationActionType {
		MSDK_INVITATION_NONE,
		MSDK_INVITATION_SEND_OBJECT,
		MSDK_INVITATION_TURN,
		MSDK_INVITATION_ASK
	}
	
	public static class msdk_InvitationRequest {
		public Utils.msdk_Service	network							= Utils.msdk_Service.MSDK_UNDEFINED;
		public String				title							= null;
		public String				message							= null;
		public String				objectId						= null;
		public msdk_UserInfo[]		recipients						= null;
		public HashMap<String, String> extras						= null;
		/**
		 * Starts as null, not MSDK_INVITATION_NONE.
		 */
		public msdk_InvitationActionType type						= null;
	}
}
