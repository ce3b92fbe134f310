// Stand-in for Google Play services' Result: a service answer, its status and its data.
package com.google.android.gms.common.api;

public class Result<T> {

	private final Status status;
	protected final T data;

	public Result(Status status, T data) {
		this.status = status;
		this.data = data;
	}

	public Status getStatus() {
		return status;
	}
}
