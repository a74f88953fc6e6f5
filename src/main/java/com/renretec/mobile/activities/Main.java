/*
 * Shows the main screen, asks Google Cloud Messaging for a registration id in the background, and
 * opens a camera app when takePicture is pressed. The camera writes its photo to a file in the
 * app's external files folder. When the camera answers OK, Preview is started with that file's
 * path and the registration id. gcmId is null if registration failed or has not finished yet.
 */
package com.renretec.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renretec.mobile.R;

import java.io.File;
import java.io.IOException;

public class Main extends Activity {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Request code that onActivityResult checks to tell the camera's answer from any other result.
	 */
	private static final int TAKE_PICTURE = 1;

	private File mediaFile;

	private String gcmId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try {
					return GoogleCloudMessaging.getInstance(Main.this).register(SENDER_ID);
				} catch (IOException e) {
					Log.e("Main", e.getMessage(), e);
					// A failed registration yields null, so gcmId stays null and Preview receives
					// no id.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				// onPostExecute runs on the main thread, the same thread as onActivityResult, so
				// the value is read where it was written.
				gcmId = registrationId;
			}
		}.execute();

		Button takePicture = (Button) findViewById(R.id.takePicture);
		takePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file name is the same each time, so each new photo replaces the last one.
				mediaFile = new File(getExternalFilesDir(null), "smile.jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
				startActivityForResult(intent, TAKE_PICTURE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or another request code opens nothing.
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, Preview.class);
			intent.putExtra("mediaFile", mediaFile.getPath());
			intent.putExtra("gcmId", gcmId);
			startActivity(intent);
		}
	}
}
