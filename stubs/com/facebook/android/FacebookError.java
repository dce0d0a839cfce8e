// Stand-in for com.facebook.android.FacebookError of the Facebook Android SDK (a sign-in and posting
// service): an error the service reported, with its code and type.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	/**
	 * Always 0 here, with type always null.
	 */
	private int errorCode = 0;
	private String errorType;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}
}
