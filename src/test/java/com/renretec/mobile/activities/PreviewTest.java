package com.renretec.mobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import backend.ClinicBackend;

import com.google.gson.JsonObject;
import com.renretec.mobile.Fixtures;
import com.renretec.mobile.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	/**
	 * The JVM's single backend: start() returns the same instance across tests unless one stopped
	 * it. Stored data can therefore carry over between tests, so lookups go by email.
	 */
	private ClinicBackend backend;

	private File photo;

	private ActivityController<Preview> controller;

	private Preview preview;

	@Before
	public void openPreview() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		backend = ClinicBackend.start();
		// Written 40 wide and 30 high; Preview is expected to turn the file in place.
		photo = Fixtures.photo(40, 30);
		Intent intent = new Intent().putExtra("mediaFile", photo.getPath()).putExtra("gcmId", "gcm-test");
		controller = Robolectric.buildActivity(Preview.class, intent).setup();
		preview = controller.get();
	}

	@Test
	public void sendPicturePostsTheFormAndTheTurnedPhotoThenOpensShareFacebook() throws Exception {
		Bitmap turned = BitmapFactory.decodeFile(photo.getPath());
		// Width and height have swapped (40x30 to 30x40), so Preview rewrote the file itself and
		// did not just rotate the view.
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
		assertEquals(30, ((ImageView) preview.findViewById(R.id.previewImage)).getDrawable().getIntrinsicWidth());

		// A non-ASCII name checks that the text reaches the backend's UTF-8 JSON intact.
		send("Łucja Conceição", "maria@example.com", "5511999990000");

		Map.Entry<Long, JsonObject> stored = stored("maria@example.com");
		assertEquals("Łucja Conceição", stored.getValue().get("name").getAsString());
		assertEquals("5511999990000", stored.getValue().get("phone").getAsString());
		assertEquals("gcm-test", stored.getValue().get("gcmId").getAsString());
		// The backend stores the decoded photo bytes, which must equal the turned file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.photo(stored.getKey()));
		Intent share = shadowOf(preview).getNextStartedActivity();
		assertEquals(ShareFacebook.class.getName(), share.getComponent().getClassName());
		assertEquals(photo.getPath(), share.getStringExtra("photoPath"));
	}

	@Test
	public void turningTheScreenKeepsThePhotoAsItWasTurned() {
		// recreate tears the activity down and builds it again, as a screen turn does. The file
		// must stay 30x40 and not be turned a second time back to 40x30.
		controller.recreate();
		Bitmap turned = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(30, turned.getWidth());
		assertEquals(40, turned.getHeight());
	}

	@Test
	public void anEmptyFieldOrABadEmailPostsNothing() throws Exception {
		// A phone that is only a space must count as empty.
		send("Maria", "maria.empty@example.com", " ");
		assertEquals("Nome, e-mail e telefone são obrigatórios", ShadowToast.getTextOfLatestToast());
		// maria@example, which has no dot after the @, must be rejected as invalid.
		send("Maria", "maria@example", "5511999990000");
		assertEquals("E-mail inválido", ShadowToast.getTextOfLatestToast());

		assertNull(stored("maria.empty@example.com"));
		assertNull(stored("maria@example"));
		// Neither rejected form may start ShareFacebook.
		assertNull(shadowOf(preview).getNextStartedActivity());
	}

	@Test
	public void anUnreachableOrFailingBackendShowsTheErrorInAnAlert() throws Exception {
		// With nothing listening on port 80 the connection is refused, and Preview must show that
		// error's message.
		ClinicBackend.stop();
		send("Maria", "maria@example.com", "5511999990000");
		assertTrue(alertMessage().contains("Connection refused"));

		// Stops the backend and answers 503 from the same address. Stopping this server in finally
		// frees port 80 even when an assertion fails, so a later start() can bind again.
		HttpServer unavailable = Fixtures.unavailableBackend();
		try {
			send("Maria", "maria@example.com", "5511999990000");
			assertTrue(alertMessage().contains("503"));
		} finally {
			unavailable.stop(0);
		}
		assertNull(shadowOf(preview).getNextStartedActivity());
	}

	private String alertMessage() {
		// Fails unless an alert is showing, then dismisses it and returns its message.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	private void send(String name, String email, String phone) {
		((EditText) preview.findViewById(R.id.nameEditText)).setText(name);
		((EditText) preview.findViewById(R.id.emailEditText)).setText(email);
		((EditText) preview.findViewById(R.id.phoneEditText)).setText(phone);
		preview.findViewById(R.id.sendPicture).performClick();
		// Idling runs whatever the click's work posted to the main thread, such as the toast, the
		// alert or the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first stored simulation whose email field equals email, or null if none does.
	 */
	private Map.Entry<Long, JsonObject> stored(String email) {
		for (Map.Entry<Long, JsonObject> entry : backend.simulations().entrySet()) {
			if (email.equals(entry.getValue().get("email").getAsString())) {
				return entry;
			}
		}
		return null;
	}
}
