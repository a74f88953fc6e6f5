/*
 * Shows a just-taken photo, collects name, e-mail and phone, and uploads them with the photo as
 * one JSON POST. onCreate reads the photo path and gcmId from the launching Intent, rotates the
 * image file by 90 degrees on first creation and wires the send button. A click runs validation,
 * then SendSimulationTask reads the file's bytes and posts them off the main thread through
 * sendSimulation. On success the activity finishes and opens ShareFacebook with the same photo
 * path; on failure the error text is shown in a dialog and the user stays on this screen.
 */
package com.renretec.mobile.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.renretec.mobile.R;
import com.renretec.mobile.domain.MobileSimulation;
import com.renretec.mobile.utils.AlertDialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Preview extends Activity {

	private EditText nameEditText;

	private EditText emailEditText;

	private EditText phoneEditText;

	private ImageView previewImage;

	private Button sendPicture;

	/**
	 * Path of the image file; the rotation in onCreate rewrites this file in place, and it is
	 * later read again for the upload and passed on to ShareFacebook.
	 */
	private String photoPath;

	/**
	 * Taken unchanged from the launching Intent and sent as the gcmId property of the uploaded
	 * JSON.
	 */
	private String gcmId;

	private final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		previewImage = (ImageView) findViewById(R.id.previewImage);
		sendPicture = (Button) findViewById(R.id.sendPicture);
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		phoneEditText = (EditText) findViewById(R.id.phoneEditText);

		Intent intent = getIntent();
		// The launching Intent must carry a mediaFile path string, because File rejects a null
		// path with a NullPointerException.
		File mediaFile = new File(intent.getStringExtra("mediaFile"));

		photoPath = mediaFile.getPath();
		gcmId = intent.getStringExtra("gcmId");

		sendPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateAndSendPicture();
			}
		});
		// Rotaciona a imagem em 90 graus e a salva novamente no mesmo arquivo, só na primeira criação da tela.
		if (savedInstanceState == null) {
			// savedInstanceState is non-null after a configuration change, so skipping here keeps
			// the same file from being rotated a second time.
			Bitmap bmp = BitmapFactory.decodeFile(photoPath);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// createBitmap with the rotation matrix swaps the dimensions, so a 1600x1200 image
			// becomes 1200x1600. The last argument asks for filtering during the transform.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		
			try {
				 // This overwrites the original file, so the preview, the upload and the share
				 // screen all see the rotated JPEG at quality 85.
				 FileOutputStream fOut = new FileOutputStream(photoPath);
				 bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				 fOut.flush();
				 fOut.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The view loads from the file after the rewrite, so it shows the rotated image.
		previewImage.setImageURI(Uri.fromFile(mediaFile));
		
		
	}

	private void validateAndSendPicture() {
		// All three fields must hold non-blank text before the e-mail format is checked. Only when
		// both checks pass does the upload task start.
		if (isEmpty(nameEditText) || isEmpty(emailEditText)
				|| isEmpty(phoneEditText)) {
			Toast.makeText(this, "Nome, e-mail e telefone são obrigatórios",
					Toast.LENGTH_SHORT).show();
		} else if (!isEmpty(emailEditText)
				&& !isValidEmail(emailEditText.getText().toString())) {
			Toast.makeText(this, "E-mail inválido", Toast.LENGTH_SHORT).show();
		} else {
			new SendSimulationTask().execute();
		}
	}

	private boolean isEmpty(EditText editText) {
		// Because of trim, input made only of whitespace counts as empty.
		return editText.getText().toString().trim().length() == 0 ? true : false;
	}

	private boolean isValidEmail(CharSequence email) {
		// A null value is reported as invalid instead of reaching the matcher.
		return (email == null) ? false : EMAIL_ADDRESS_PATTERN.matcher(email)
				.matches();
	}

	/**
	 * Builds the JSON body by hand. The photo bytes go in as Base64 text, which makes that
	 * property about four thirds of the file size. Any status of 300 or more becomes an
	 * IOException carrying the status line, and the task turns that into the dialog message.
	 */
	private void sendSimulation(MobileSimulation simulation) throws IOException {

		JsonObject json = new JsonObject();

		json.addProperty("name", simulation.getName());
		json.addProperty("email", simulation.getEmail());
		json.addProperty("phone", simulation.getPhone());
		json.addProperty("gcmId", simulation.getGcmId());
		json.addProperty("photo", new String(Base64.encodeBase64(simulation
				.getPhoto())));

		String jsonString = json.toString();

		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(
					"http://backend.example/mobile/simulation/new");
			StringEntity params = new StringEntity(jsonString, "UTF-8");
			request.addHeader("content-type", "application/json");
			request.setEntity(params);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException(response.getStatusLine().toString());
			}

		} finally {
			// Runs on success and on failure, releasing the connections of this one-off client.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Opens the path as a file: URI through the content resolver and returns the whole content as
	 * one array.
	 */
	private byte[] getBytes(String photoPath) throws IOException {
		InputStream iStream = getContentResolver().openInputStream(
				Uri.parse("file://" + photoPath));
		byte[] inputData = getBytes(iStream);
		iStream.close();
		return inputData;
	}

	private byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Copies in 1 KB chunks until read returns -1 at end of stream. A read can return fewer
		// bytes than the buffer holds, so only len bytes are written each time.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Raw AsyncTask with no parameters. doInBackground returns null for success or the error text
	 * for failure.
	 */
	final class SendSimulationTask extends AsyncTask {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the user cannot dismiss it while
			// the upload runs.
			progress = ProgressDialog.show(Preview.this, "Aguarde...",
					"Enviando sorriso", true, false);
		}

		@Override
		protected Object doInBackground(Object... objects) {
			String errorMessage = null;
			try {
				MobileSimulation simulation = new MobileSimulation();
				simulation.setEmail(emailEditText.getText().toString());
				simulation.setName(nameEditText.getText().toString());
				simulation.setPhone(phoneEditText.getText().toString());
				simulation.setPhoto(getBytes(photoPath));
				simulation.setGcmId(gcmId);
				sendSimulation(simulation);
			} catch (Exception e) {
				Log.e("SendSimulationTask", e.getMessage(), e);
				// Some exceptions have no message, so toString supplies the text instead and keeps
				// the result non-null. A null result would be read as success in onPostExecute.
				errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return errorMessage;
		}

		@Override
		protected void onPostExecute(final Object message) {
			progress.dismiss();
			progress = null;
			if (message != null) {
				// error case.
				AlertDialogUtils.showOK(Preview.this, "Sorriso digital",
						(String) message);
			} else {
				Intent intent = new Intent(Preview.this, ShareFacebook.class);
				// finish removes this screen from the back stack; the intent is still filled and
				// started afterwards in the same call.
				finish();
				intent.putExtra("photoPath", photoPath);
				startActivity(intent);
			}
		}
	}
}
