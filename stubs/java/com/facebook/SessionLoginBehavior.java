// Stand-in for the Facebook SDK 3 login behaviours.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
