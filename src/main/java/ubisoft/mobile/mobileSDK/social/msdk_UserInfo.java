package ubisoft.mobile.mobileSDK.social;

/**
 * A user of a social network, as the native MSDK names it (recipient of an invitation).
 */
public class msdk_UserInfo {
	/**
	 * Starts as null; nothing here requires it to be filled in.
	 */
	public String	userId	= null;
}
