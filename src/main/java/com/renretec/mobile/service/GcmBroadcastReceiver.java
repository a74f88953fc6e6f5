/*
 * Turns an incoming push broadcast carrying a simulationId extra into a status-bar notification.
 * onReceive drops a missing or blank id, keeps the broadcast open with goAsync, and moves to a
 * background task that fetches the simulation as JSON over HTTP through getSimulation and getJson.
 * When a simulation comes back, the notification opens the Schedule activity with that simulation
 * and the notification id as extras; otherwise nothing is shown.
 */
package com.renretec.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renretec.mobile.R;
import com.renretec.mobile.activities.Schedule;
import com.renretec.mobile.domain.MobileSimulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "RenreTec";
	/**
	 * Fixed id, so each new notification replaces the previous one; Schedule also receives it as
	 * ID_NOTY.
	 */
	private static final int ID_NOTY = 10101010;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		final String simulationId = intent.getStringExtra("simulationId");
		
		Log.d(TAG, "simulationId : " + simulationId);
		
		if (simulationId == null || simulationId.trim().length() == 0) return ;
		
		// Keeps the broadcast, and so the process, alive until the notification is posted.
		final PendingResult result = goAsync();
		// The HTTP request must not run on the main thread, so fetching and posting happen in
		// doInBackground.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				
				MobileSimulation simulation = getSimulation(simulationId);
				
				if (simulation != null) {
				
					Notification noty = new Notification(R.drawable.appicon, "Sorriso digital", System.currentTimeMillis());
					// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
					noty.vibrate = new long[] {0, 100, 200, 300};
					noty.defaults = Notification.DEFAULT_VIBRATE;
					// Green LED blinking 300 ms on and 10 s off; the LED fields apply because
					// FLAG_SHOW_LIGHTS is set below.
					noty.ledARGB = 0xff00ff00;
					noty.ledOnMS = 300;
					noty.ledOffMS = 10000;
					noty.flags = Notification.FLAG_SHOW_LIGHTS;
					
					Intent intent = new Intent(context, Schedule.class);
					intent.putExtra("ID_NOTY", ID_NOTY);
					intent.putExtra("simulation", simulation);
					
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
					// so tapping opens Schedule with the newest simulation extras.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					noty.setLatestEventInfo(context, "Sorriso digital", "Resultado da simulação dentária", pendingIntent);
					NotificationManager notyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notyMgr.notify(ID_NOTY, noty);
				}
				// Runs whether or not a simulation was found, releasing the goAsync hold.
				result.finish();
				
				return null;
			}
			
		}.execute(null, null, null);

	}
	
	/**
	 * Returns null for "." or "..", and for any exception such as a network error, a non-JSON body
	 * or a missing field; otherwise all five string fields are required.
	 */
	private MobileSimulation getSimulation(String id) {
		
		if (".".equals(id) || "..".equals(id)) return null;
		
		HttpClient httpClient = new DefaultHttpClient();
		MobileSimulation simulation = null;
		
		try {
			// Uri.encode escapes reserved characters, so "a/b" becomes "a%2Fb" and stays one path
			// segment.
			HttpGet httpGet = new HttpGet(String.format("http://backend.example/simulation/%s", Uri.encode(id)));
			httpGet.addHeader("content-type","application/json");
			
			HttpResponse response = httpClient.execute(httpGet);
			JSONObject json = new JSONObject(getJson(response));
			simulation = new MobileSimulation();
			simulation.setEmail(json.getString("email"));
			simulation.setName(json.getString("name"));
			simulation.setPhone(json.getString("phone"));
			simulation.setId(json.getString("id"));
			simulation.setPhotoSimulationUrl(json.getString("photoSimulationUrl"));
			
		} catch (Exception e) {
			e.printStackTrace();
			simulation = null;
		} finally {
			// In finally, so connections are released on success and failure alike.
			httpClient.getConnectionManager().shutdown();
		}
		
		return simulation;
	}
	
	/**
	 * Reads the whole response body, appending a newline after each line, which JSONObject treats
	 * as whitespace.
	 */
	private String getJson(HttpResponse httpResponse) throws IOException {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader((httpResponse.getEntity().getContent())));
		
		StringBuffer jsonBuilder = new StringBuffer();
		String nextLine = null;
		
		while((nextLine=bufferReader.readLine()) != null){
			jsonBuilder.append(nextLine).append("\n");
		}
		
		return jsonBuilder.toString();
	}
	
}
