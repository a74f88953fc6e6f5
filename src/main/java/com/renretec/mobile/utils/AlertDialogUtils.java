package com.renretec.mobile.utils;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogUtils {

	/** Shows an alert with the title and message and an OK button that closes it. */
	public static void showOK(Context context, String title, String message) {
		// The context must be one that can show a window, such as an Activity.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
