/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: request sends nothing anywhere; it logs the graph path,
 * the method and the parameters, and answers the listener's onComplete off the main thread.
 */
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class AsyncFacebookRunner {

	public static final String TAG = "AsyncFacebookRunner";

	/**
	 * The Facebook is ignored here. The SDK's runner makes its requests with it.
	 */
	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				StringBuilder line = new StringBuilder(httpMethod + " " + graphPath);
				for (String key : parameters.keySet()) {
					line.append(' ').append(key).append('=').append(parameters.getString(key));
				}
				Log.i(TAG, line.toString());
				listener.onComplete("{\"id\":\"" + UUID.randomUUID() + "\"}", state);
			}
		}.start();
	}

	public interface RequestListener {

		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
