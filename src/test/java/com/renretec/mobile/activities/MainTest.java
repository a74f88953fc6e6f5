/*
 * Drives Main end to end in Robolectric. Clicking takePicture must start the image-capture intent.
 * Feeding RESULT_OK back must then start Preview with the camera's output path and the
 * registration id. MediaScanner is registered under MediaStore's authority so that calls to that
 * provider get an answer during the test.
 */
package com.renretec.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renretec.mobile.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void takePictureOpensPreviewWithThePhotoAndTheGcmId() throws Exception {
		// Runs the registration task's background work at once on the calling thread, so gcmId
		// does not depend on thread timing when the result arrives.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowActivity shadow = shadowOf(main);

		main.findViewById(R.id.takePicture).performClick();
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// receiveResult pairs camera.intent with the request code it was started with,
		// TAKE_PICTURE, so onActivityResult takes its RESULT_OK branch.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		Intent preview = shadow.getNextStartedActivity();
		assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
		// The camera's output Uri and the path Main passes on must name the same file, smile.jpg
		// in the external files folder.
		assertEquals(output.getPath(), preview.getStringExtra("mediaFile"));
		// Compares against a fresh call to register(), so it holds only while registration gives
		// the same id each time.
		assertEquals(GoogleCloudMessaging.getInstance(main).register(), preview.getStringExtra("gcmId"));
	}

	/** Stands in for the device's media provider, which Android asks to scan a camera's file output. */
	public static class MediaScanner extends ContentProvider {

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining provider methods do nothing and return null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
