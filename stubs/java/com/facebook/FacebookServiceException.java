// Stand-in for the Facebook SDK 3 exception carrying an error answered by Facebook's servers.
package com.facebook;

public class FacebookServiceException extends FacebookException {

	private final FacebookRequestError error;

	public FacebookServiceException(FacebookRequestError error, String message) {
		super(message);
		this.error = error;
	}

	public FacebookRequestError getRequestError() {
		return error;
	}
}
