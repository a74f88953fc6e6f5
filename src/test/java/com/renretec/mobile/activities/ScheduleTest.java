/*
 * Tests Schedule opened as a notification would open it. openSchedule stores a simulation with a
 * 40x30 photo in the backend replacement, posts notification 10101010, and starts Schedule with
 * that id and the simulation in the intent. The tests check four things: the notification is
 * cancelled, the photo is loaded from photoSimulationUrl, the visit is posted with the picked
 * dates, and missing fields or a 503 post nothing and start nothing. pickDate and send drive the
 * UI and then idle the main looper so posted work lands.
 */
package com.renretec.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import backend.ClinicBackend;

import com.google.gson.JsonObject;
import com.renretec.mobile.Fixtures;
import com.renretec.mobile.R;
import com.renretec.mobile.domain.MobileSimulation;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	private ClinicBackend backend;

	private MobileSimulation simulation;

	private NotificationManager notifications;

	private Schedule schedule;

	@Before
	public void openSchedule() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		backend = ClinicBackend.start();
		JsonObject fields = new JsonObject();
		fields.addProperty("name", "Maria");
		// The photo goes in as the JPEG's bytes, and the backend serves them back unchanged at
		// /simulation/{id}/photo.
		long id = backend.addSimulation(fields, Files.readAllBytes(Fixtures.photo(40, 30).toPath()));
		simulation = new MobileSimulation();
		simulation.setId(String.valueOf(id));
		simulation.setName("Maria");
		simulation.setEmail("maria@example.com");
		simulation.setPhone("5511999990000");
		// The id must be the one just stored; any other id gets a 404 from the backend.
		simulation.setPhotoSimulationUrl("http://backend.example/simulation/" + id + "/photo");

		notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Posted under the same id that Schedule receives as ID_NOTY, so the test can see Schedule
		// cancel it.
		notifications.notify(10101010, new Notification());
		Intent intent = new Intent().putExtra("ID_NOTY", 10101010).putExtra("simulation", simulation);
		schedule = Robolectric.buildActivity(Schedule.class, intent).setup().get();
		// Lets the photo download's result reach the ImageView before the tests look.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendScheduleBooksTheVisitThenOpensShareFacebook() throws Exception {
		// No notification left means Schedule cancelled the one whose id came in ID_NOTY.
		assertNull(shadowOf(notifications).getNotification(10101010));
		ImageView photo = schedule.findViewById(R.id.previewImage);
		// A width of 40 shows the image is the stored 40x30 photo, unturned.
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// DatePicker months count from zero, so 0 is January. The booking must carry 15/1/2027:
		// day, month plus one, year, with no zero padding.
		pickDate(R.id.firstDateEditText, 2027, 0, 15);
		pickDate(R.id.secondDateEditText, 2027, 1, 3);
		((EditText) schedule.findViewById(R.id.hoursEditText)).setText("manhã");
		// Counting first lets the test find its own booking at index before, since the list may
		// hold bookings from earlier tests.
		int before = backend.schedules().size();
		send();

		JsonObject booked = backend.schedules().get(before);
		// The simulation's String id must go out as a number.
		assertEquals(Long.parseLong(simulation.getId()), booked.get("simulationId").getAsLong());
		assertEquals("15/1/2027", booked.get("firstDate").getAsString());
		assertEquals("3/2/2027", booked.get("secondDate").getAsString());
		assertEquals("manhã", booked.get("observation").getAsString());
		assertEquals("maria@example.com", booked.get("email").getAsString());
		Intent share = shadowOf(schedule).getNextStartedActivity();
		assertEquals(ShareFacebook.class.getName(), share.getComponent().getClassName());
		// This extra marks the share as coming from a booking; photoPath here is the simulation
		// URL, not a local file.
		assertEquals("schedule", share.getStringExtra("activity"));
		assertEquals(simulation.getPhotoSimulationUrl(), share.getStringExtra("photoPath"));
	}

	@Test
	public void aMissingFirstDateOrHoursPostsNothing() throws Exception {
		int before = backend.schedules().size();
		((EditText) schedule.findViewById(R.id.hoursEditText)).setText("manhã");
		// First attempt: hours are filled but no first date has been picked.
		send();
		assertEquals("Primeira data e horários preferidos são obrigatórios", ShadowToast.getTextOfLatestToast());
		// Clears the toast so the second assertion can pass only on a new toast.
		ShadowToast.reset();

		// Second attempt: a date is picked, but hours are only a space, which must count as empty.
		pickDate(R.id.firstDateEditText, 2027, 0, 15);
		((EditText) schedule.findViewById(R.id.hoursEditText)).setText(" ");
		send();
		assertEquals("Primeira data e horários preferidos são obrigatórios", ShadowToast.getTextOfLatestToast());
		// Neither attempt reached the backend.
		assertEquals(before, backend.schedules().size());
		assertNull(shadowOf(schedule).getNextStartedActivity());
	}

	@Test
	public void aFailingBackendShowsTheErrorInAnAlert() throws Exception {
		pickDate(R.id.firstDateEditText, 2027, 0, 15);
		((EditText) schedule.findViewById(R.id.hoursEditText)).setText("manhã");
		// Stops the backend and answers 503 from the same address. Nothing restarts the backend,
		// so a later test's start() builds a fresh one with empty data.
		HttpServer unavailable = Fixtures.unavailableBackend();
		try {
			send();
		} finally {
			// Stopped in finally to free port 80 for later tests even when send throws.
			unavailable.stop(0);
		}
		// The alert must carry the HTTP status.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("503"));
		assertNull(shadowOf(schedule).getNextStartedActivity());
	}

	/**
	 * Opens the field's date dialog, sets the date and presses OK, then idles so the listener's
	 * update reaches the field.
	 */
	private void pickDate(int field, int year, int month, int day) {
		schedule.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.getDatePicker().updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send() {
		schedule.findViewById(R.id.sendSchedule).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
