/*
 * Sends the GCM RECEIVE broadcast with a simulationId extra and checks what the app's receiver
 * does. For a simulation the backend holds, it must post notification 10101010, whose content
 * intent opens Schedule with that id as ID_NOTY and the fetched simulation as a serialized extra.
 * For an unknown id or "." it must post none. AsyncTask work runs inline, and push idles the main
 * looper so the receiver's work finishes before the asserts.
 */
package com.renretec.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import backend.ClinicBackend;

import com.google.gson.JsonObject;
import com.renretec.mobile.activities.Schedule;
import com.renretec.mobile.domain.MobileSimulation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private NotificationManager notifications;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		notifications = app.getSystemService(NotificationManager.class);
	}

	@Test
	public void aPushForAStoredSimulationPostsTheNotificationThatOpensSchedule() throws Exception {
		JsonObject fields = new JsonObject();
		fields.addProperty("name", "Maria");
		fields.addProperty("email", "maria@example.com");
		fields.addProperty("phone", "5511999990000");
		// The backend keeps these fields and builds photoSimulationUrl from the new id, which the
		// notification's simulation must carry.
		long id = ClinicBackend.start().addSimulation(fields, new byte[] { 1, 2, 3 });

		push(String.valueOf(id));

		Notification notification = shadowOf(notifications).getNotification(10101010);
		// getSavedIntent returns the Intent the PendingIntent was made from, so its extras can be
		// read without firing it.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Schedule.class.getName(), opened.getComponent().getClassName());
		assertEquals(10101010, opened.getIntExtra("ID_NOTY", -1));
		MobileSimulation simulation = (MobileSimulation) opened.getSerializableExtra("simulation");
		assertEquals(String.valueOf(id), simulation.getId());
		assertEquals("Maria", simulation.getName());
		assertEquals("maria@example.com", simulation.getEmail());
		assertEquals("5511999990000", simulation.getPhone());
		assertEquals("http://backend.example/simulation/" + id + "/photo", simulation.getPhotoSimulationUrl());
	}

	@Test
	public void anUnknownIdOrADotPostsNoNotification() throws Exception {
		ClinicBackend.start();
		// No simulation is stored under this id.
		push("987654321");
		push(".");
		// Neither push may leave any notification behind.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	private void push(String simulationId) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("simulationId", simulationId));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
