/*
 * Lets the user request an appointment for an existing simulation by picking one or two dates and
 * typing preferred hours. onCreate cancels the notification that opened the screen when its id
 * came in the Intent, reads the MobileSimulation extra and loads its simulated photo from its URL
 * in the background. Tapping a date field opens a date picker that writes day/month/year text back
 * into it. The send button checks the required fields and starts SendScheduleTask. That task
 * combines the simulation's name, e-mail, phone and id with the entered dates and hours, posts
 * them as JSON through sendSchedule, and on success opens ShareFacebook with the photo URL.
 */
package com.renretec.mobile.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renretec.mobile.R;
import com.renretec.mobile.domain.MobileSchedule;
import com.renretec.mobile.domain.MobileSimulation;
import com.renretec.mobile.utils.AlertDialogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Schedule extends Activity {

    private EditText firstDateEditText;

    private EditText secondDateEditText;

    private EditText hoursEditText;

    private Button sendSchedule;

    private ImageView previewImage;

    /**
     * Supplies the contact data, id and photo URL for everything this screen sends or shows.
     */
    private MobileSimulation simulation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);

        previewImage = (ImageView) findViewById(R.id.previewImage);
        firstDateEditText = (EditText) findViewById(R.id.firstDateEditText);
        secondDateEditText = (EditText) findViewById(R.id.secondDateEditText);
        sendSchedule = (Button) findViewById(R.id.sendSchedule);
        hoursEditText = (EditText) findViewById(R.id.hoursEditText);

        // Notification id, or -1 when absent
        int idNoty = getIntent().getIntExtra("ID_NOTY", -1);

        // Check if value is not -1 and cancel the notification after accessing this
        // activity
        if (idNoty != -1) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(idNoty);
        }

        // The extra must be present, because both the image loader and the send task dereference
        // it without a null check.
        simulation = (MobileSimulation) getIntent().getSerializableExtra("simulation");

        // Downloads and decodes the photo on a worker thread and keeps the bitmap in a field.
        // onPostExecute then sets it on the view on the main thread. Any failure is only logged
        // and leaves the image view as it was.
        new AsyncTask<Object, Object, Object>() {

            private Bitmap bitmap;

            protected Object doInBackground(Object... params) {
                try {
                    URL newurl = new URL(simulation.getPhotoSimulationUrl());
                    InputStream in = newurl.openConnection().getInputStream();
                    // decodeStream returns null for data it cannot decode, and the null check in
                    // onPostExecute covers that case too.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Object result) {
                if (bitmap != null) {
                    previewImage.setImageBitmap(bitmap);
                }
            }
        }.execute(null, null, null);

        firstDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFirstDateDialog();
            }
        });

        // TYPE_NULL stops the soft keyboard from opening, so the field is filled only through the
        // picker opened by the click listener.
        firstDateEditText.setInputType(InputType.TYPE_NULL);

        secondDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSecondDateDialog();
            }
        });

        secondDateEditText.setInputType(InputType.TYPE_NULL);

        sendSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSchedule();
            }
        });

    }

    private void sendSchedule() {
        // The first date and the hours are required. The second date may stay empty and is then
        // sent as an empty string.
        if (isEmpty(firstDateEditText) ||
                isEmpty(hoursEditText)) {
            Toast.makeText(this, "Primeira data e horários preferidos são obrigatórios", Toast.LENGTH_SHORT).show();
        } else {
            new SendScheduleTask().execute();
        }
    }

    private void openFirstDateDialog() {
        DatePickerDialog.OnDateSetListener ondateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Builds the text from the picker's own values. The zero-based month is shifted by
                // one and nothing is zero-padded, so day 5 with month index 2 gives 5/3/ followed
                // by the year.
                String date = view.getDayOfMonth() + "/" + (view.getMonth() + 1) + "/" + view.getYear();

                firstDateEditText.setText(date);
            }
        };

        // The picker starts on today's date in the device's default time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        DatePickerDialog datePicker = new DatePickerDialog(this, android.R.style.Theme_Dialog, ondateSet,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // Not cancelable, so the back key does not close the picker.
        datePicker.setCancelable(false);
        datePicker.setTitle("Selecione a primeira data");
        datePicker.show();
    }

    private void openSecondDateDialog() {
        DatePickerDialog.OnDateSetListener ondateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Uses the same unpadded day/month/year format as the first date field.
                String date = view.getDayOfMonth() + "/" + (view.getMonth() + 1) + "/" + view.getYear();

                secondDateEditText.setText(date);
            }
        };

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        DatePickerDialog datePicker = new DatePickerDialog(this, android.R.style.Theme_Dialog, ondateSet,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        datePicker.setCancelable(false);
        datePicker.setTitle("Selecione a segunda data");
        datePicker.show();
    }

    private boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0 ? true : false;
    }

    /**
     * Returns the field text unchanged, so the server receives the day/month/year form built by
     * the picker.
     */
    private String getDate(EditText text) throws ParseException {
        return text.getText().toString();
    }

    /**
     * Serializes the whole MobileSchedule with Gson's default field mapping and posts it as UTF-8
     * JSON. Any status of 300 or more becomes an IOException carrying the status line.
     */
    private void sendSchedule(MobileSchedule schedule) throws IOException {
        Gson gson = new Gson();

        String json = gson.toJson(schedule);

        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost(
                    "http://backend.example/mobile/schedule/new");
            StringEntity params = new StringEntity(json, "UTF-8");
            request.addHeader("content-type", "application/json");
            request.setEntity(params);
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException(response.getStatusLine().toString());
            }

        } finally {
            // Shuts down this one-off client whether the request succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }

    }

    final class SendScheduleTask extends AsyncTask {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // Unlike the upload dialog in Preview, this one is cancelable. Cancelling only closes
            // the dialog, and the task keeps running to onPostExecute.
            progress = ProgressDialog.show(Schedule.this, "Aguarde...",
                    "Enviando seus dados.", true, true);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            String errorMessage = null;
            try {
                MobileSchedule schedule = new MobileSchedule();
                schedule.setEmail(simulation.getEmail());
                schedule.setFirstDate(getDate(firstDateEditText));
                schedule.setName(simulation.getName());
                schedule.setObservation(hoursEditText.getText().toString());
                schedule.setPhone(simulation.getPhone());
                schedule.setSecondDate(getDate(secondDateEditText));
                // The simulation id is held as a string. Long.decode also accepts hex with 0x or
                // #, and a leading 0 means octal, so "010" becomes 8. A null or non-numeric id
                // throws, and the catch below turns that into the error message.
                schedule.setSimulationId(Long.decode(simulation.getId()));

                sendSchedule(schedule);
            } catch (Exception e) {
                Log.e("SendScheduleTask", e.getMessage(), e);
                // toString keeps the result non-null for exceptions without a message, because a
                // null result means success in onPostExecute.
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
                AlertDialogUtils.showOK(Schedule.this, "Sorriso digital",
                        (String) message);
            } else {
                Intent intent = new Intent(Schedule.this, ShareFacebook.class);
                finish();
                // Tells ShareFacebook to use its schedule layout. The photo path here is an http
                // URL, which ShareFacebook downloads instead of opening as a local URI.
                intent.putExtra("activity", "schedule");
                intent.putExtra("photoPath", simulation.getPhotoSimulationUrl());
                startActivity(intent);
            }
        }
    }

}
