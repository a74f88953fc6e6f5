/*
 * Stand-in for the Facebook SDK's Facebook class, whose sign-in can't be had here: authorize signs in at once
 * with a token it makes on the device and calls onComplete. Nothing leaves the machine.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private final String appId;

	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * The permissions are ignored here. The SDK asks the user for them.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Sign-in here starts no other activity, so no result ever comes back to hand on. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
