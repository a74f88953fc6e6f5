/* Stand-in for the Facebook SDK's DialogError: an error of the sign-in dialog. */
package com.facebook.android;

/**
 * Unlike the SDK's, it takes no message or error code.
 */
public class DialogError extends Exception {
}
