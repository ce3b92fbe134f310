/*
 * Lists social networks; FACEBOOK, with ordinal 0, is its only constant.
 */
package ubisoft.mobile.mobileSDK;

public enum	NetworkID
{
	FACEBOOK;
}
