/*
 * Shows the user's photo and lets them post a fixed message with a link to their Facebook feed.
 * onCreate picks one of two layouts from the activity extra and loads the image. It downloads the
 * image when the photoPath extra starts with http and otherwise opens it directly as a URI. The
 * share button runs the Facebook login flow, and onActivityResult must forward results to the SDK
 * so that flow can finish. After login the feed post runs asynchronously, and its outcome arrives
 * through this class's RequestListener methods, each shown as a toast on the main thread.
 */
package com.renretec.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renretec.mobile.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareFacebook extends Activity implements AsyncFacebookRunner.RequestListener {

	/**
	 * Requested at login: access to the e-mail address and the right to publish to the feed.
	 */
	public static final String[] FACEBOOK_PERMISSIONS = new String[] { "email",
			"publish_stream" };

	private ImageView previewImage;

	private Button shareFacebook;
	
	
	private String photoPath;
	
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Schedule sets this extra to schedule; Preview sets none, which selects the preview
		// layout.
		if("schedule".equals(intent.getStringExtra("activity"))) {
			setContentView(R.layout.facebook_schedule);
		} else {
			setContentView(R.layout.facebook_preview);
		}
		
		previewImage = (ImageView) findViewById(R.id.previewImage);
	

		// The extra must be present because it is dereferenced at once. Preview passes a plain
		// file path and Schedule an http URL.
		photoPath = intent.getStringExtra("photoPath");

		// Remote images are fetched on a worker thread and set in onPostExecute; a failed fetch
		// leaves the view without an image.
		if(photoPath.startsWith("http")) {
			new AsyncTask<Object, Object, Object>() {

				private Bitmap bitmap;

				@Override
				protected Object doInBackground(Object... params) {					
					try {
					    URL newurl = new URL(photoPath); 
					    InputStream in = newurl.openConnection().getInputStream();
					    bitmap = BitmapFactory.decodeStream(in);
					    in.close();
					} catch (Exception e) {
					    e.printStackTrace();
					}
					
					return null;
				}

				@Override
				protected void onPostExecute(final Object result){
					if(bitmap != null) {
						previewImage.setImageBitmap(bitmap);
					}
				}
			}.execute(null,null,null);
		} else {
			previewImage.setImageURI(Uri.parse(photoPath));
		}
		
		shareFacebook = (Button) findViewById(R.id.shareFacebook);
		shareFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareFacebook();
			}
		});
		
	}

	private void shareFacebook() {
		facebook.authorize(this, ShareFacebook.FACEBOOK_PERMISSIONS,
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {

						// The runner sends the request on its own thread and reports back through
						// this activity's RequestListener methods.
						AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
								facebook);
						Bundle params = new Bundle();

						if (facebook.getAccessToken() != null) {
							params.putString("access_token",
									facebook.getAccessToken());
						}
						// The message and link are fixed texts, so the post carries no photo.
						params.putString("message", "Veja como ficará seu sorriso perfeito, mais bonito e atraente. Faça uma simulação:");
						params.putString("link", "http://site.example/");

						params.putString("access_token",
								facebook.getAccessToken());

						mAsyncRunner.request("me/feed", params, "POST",
								ShareFacebook.this, new Object());
					}

					@Override
					public void onFacebookError(FacebookError error) {
						Toast.makeText(ShareFacebook.this, error.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(DialogError e) {
						Toast.makeText(ShareFacebook.this, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login activity's result back to the SDK, which then calls the DialogListener
		// given in shareFacebook.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onComplete(String response, Object state) {
		// Success callback from the feed request; the response body is not inspected.
		showToast("Sorriso compartilhado com sucesso");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		showToast(e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		showToast(e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state) {
		showToast(e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		showToast(e.getMessage());
	}

	// The request listener answers off the main thread.
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ShareFacebook.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
