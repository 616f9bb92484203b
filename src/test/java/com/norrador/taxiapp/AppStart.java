/*
 * Runs the app once under Robolectric, as a launcher would. It starts the local dispatch server,
 * then builds the activity whose first action in the manifest is MAIN. Each intent a screen starts
 * is built in turn, and the visible text of the last screen is printed. launcher reads the
 * manifest from the working directory, and print walks the view tree depth-first.
 */
package com.norrador.taxiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start command (README): does the host's part. It starts the dispatch stand-in, launches the
 * manifest's MAIN/LAUNCHER activity as Android would, follows the activity that it opens and prints
 * what that screen shows. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		dispatch.DispatchServer.start();
		// setup takes the activity through create, start and resume, so any activity it launches
		// during those steps is already recorded.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher()).asSubclass(Activity.class)).setup().get();
		Intent next;
		// Only the first intent each activity started is followed, because the current activity is
		// replaced before its queue is read again. The loop ends at the first screen that starts
		// nothing.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		// Runs the main-thread work that is still queued, so the printed views show their settled
		// text.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static String launcher() throws Exception {
		NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
		for (int i = 0; i < activities.getLength(); i++) {
			Element a = (Element) activities.item(i);
			// Compares only the first action element of each activity with MAIN; the category is
			// never read.
			if (a.getElementsByTagName("action").getLength() > 0
					&& ((Element) a.getElementsByTagName("action").item(0)).getAttribute("android:name").equals("android.intent.action.MAIN"))
				return a.getAttribute("android:name");
		}
		throw new IllegalStateException("no launcher activity");
	}

	private static void print(View v) {
		// A view that is invisible or gone hides its whole subtree, so nothing under it is
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Buttons and edit fields are TextViews too, so their labels and contents are printed;
		// empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
