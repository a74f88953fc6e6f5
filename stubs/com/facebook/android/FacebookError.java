/* Stand-in for the Facebook SDK's FacebookError: an error the Graph API reports. */
package com.facebook.android;

/**
 * No message, error type or code, unlike the SDK's.
 */
public class FacebookError extends RuntimeException {
}
