// Stand-in for the buongiorno wrapper's package info filter: it leaves the info as it is.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {

	public static PackageInfo filterPackageInfo(PackageInfo info) {
		return info;
	}
}
