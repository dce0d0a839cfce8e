// Stand-in for com.facebook.android.DialogError of the Facebook Android SDK (a sign-in and posting
// service): an error of the login dialog.
package com.facebook.android;

/**
 * Has no message, code or URL, unlike the SDK's DialogError.
 */
public class DialogError extends Throwable {
}
