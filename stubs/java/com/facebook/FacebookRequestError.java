// Stand-in for the Facebook SDK 3 Graph API error: its category follows from the error code.
package com.facebook;

public class FacebookRequestError {

	public enum Category {
		PERMISSION, OTHER
	}

	private final int errorCode;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public Category getCategory() {
		return errorCode == 10 || (errorCode >= 200 && errorCode < 300) ? Category.PERMISSION : Category.OTHER;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** No sub-code is given by this stand-in's graph. */
	public int getSubErrorCode() {
		return -1;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
