/*
 * A single Robolectric test used as a launcher. It finds the app's launch activity through the
 * package manager instead of naming a class, and runs it through setup (create, start, resume). It
 * then walks the content view recursively to print a tree. It asserts nothing, so it fails only
 * when launching or printing throws.
 */
package com.renretec.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ClinicBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: brings the clinic backend's replacement up, launches the activity that the manifest's
 * MAIN/LAUNCHER entry names, and prints the activity shown with its views. Run by mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ClinicBackend.start();
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest has no MAIN/LAUNCHER activity,
		// and the next line would then throw.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity shown = Robolectric.buildActivity(activity, launcher).setup().get();
		System.out.println("Shown: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
		print(shown.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// Views without an id print no name, because getResourceEntryName needs a real resource
		// id.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level of nesting indents two more spaces.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
