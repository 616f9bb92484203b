/*
 * Helpers shared by the job tests. start resets the app's singletons, makes background tasks run
 * inline and opens the home screen through Start. next turns the last intent an activity started
 * into a built activity of the expected class. settle drains the main looper, and next calls it
 * first, so a test can call next right after the action that opens a screen.
 */
package com.norrador.taxiapp.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.DbAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dispatch.DispatchServer;

/**
 * Drives the app for the job tests as a new user would: the dispatch stand-in running, the launcher
 * started, and each screen opened from the intent that the screen before it started.
 */
public final class App {
	private App() {
	}

	/** Starts the app from its launcher and returns the home screen that it opens. */
	public static MainNew start() throws Exception {
		DispatchServer.start();
		// Each test has its own application: the singletons bound to the last one start afresh.
		for (Class<?> c : new Class<?>[] { DbAdapter.class, Common.class }) {
			// Each class listed must declare a static field named instance; otherwise
			// getDeclaredField throws and the start fails.
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Background work runs when it is started, so that a test reads its outcome in order.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Start must open MainNew; next fails its assertion if Start opens any other class.
		return next(Robolectric.buildActivity(Start.class).setup().get(), MainNew.class);
	}

	/** Opens the activity that {@code from} started last, as Android would, and returns it. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Settling first gives a screen that starts its next activity from posted work the chance
		// to have done so.
		settle();
		// Pops the first queued intent. If nothing was started it is null, and the next line
		// throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Runs what the main thread has queued: the results of background work, posted messages. */
	public static void settle() {
		// Runs only the tasks already due; delayed tasks wait until a test advances the clock with
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
