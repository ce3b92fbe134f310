// Stand-in for Google Play services' Status: the status code of a service answer.
package com.google.android.gms.common.api;

public final class Status {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	public boolean isCanceled() {
		return statusCode == 16;
	}

	public boolean isInterrupted() {
		return statusCode == 14;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}
}
