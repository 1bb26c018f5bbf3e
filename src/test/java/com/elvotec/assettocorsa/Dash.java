package com.elvotec.assettocorsa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import telemetry.TelemetrySender;

/** Launches MainActivity as a user does, with saved settings, and waits on what it shows. */
final class Dash {

	private Dash() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the settings, given as key, value pairs, as the settings screen does. */
	static void save(Object... settings) {
		SharedPreferences.Editor editor = prefs().edit();
		// Takes key, value pairs. An odd count throws ArrayIndexOutOfBoundsException. A value that
		// is neither Boolean nor String throws ClassCastException.
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) {
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			} else {
				editor.putString((String) settings[i], (String) settings[i + 1]);
			}
		}
		editor.commit();
	}

	/** Stores the settings, given as key, value pairs, then launches the app and lays it out. */
	static ActivityController<MainActivity> launch(Object... settings) {
		save(settings);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what setup posted, without moving the looper's clock.
		idle(0);
		return controller;
	}

	/** Launches the app past the intro. */
	static ActivityController<MainActivity> launchDash(Object... settings) {
		// Put after the caller's pairs, so it overrides any startScreenDisplayed the caller gave.
		// "3" is the value the intro's OK stores.
		Object[] all = Arrays.copyOf(settings, settings.length + 2);
		all[settings.length] = "startScreenDisplayed";
		all[settings.length + 1] = "3";
		return launch(all);
	}

	/** Runs the main looper's tasks, with its clock moved on by the given time. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static <T extends View> T view(MainActivity activity, String tag) {
		// Looks only inside R.id.main. Gives null when no view there has the tag.
		return activity.findViewById(R.id.main).findViewWithTag(tag);
	}

	static String text(MainActivity activity, String tag) {
		// Throws NullPointerException when the view is absent, so conditions check view first.
		return ((TextView) view(activity, tag)).getText().toString();
	}

	/** Keeps the main looper running, as the app's own thread does, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The looper's clock and real time both move 20 ms per pass.
			idle(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Stops the activity, which stops its listener, and waits for the listener thread to end. */
	static void stop(ActivityController<MainActivity> controller) {
		MainActivity activity = controller.get();
		controller.pause().stop().destroy();
		// threadRunning is cleared by the listener thread, so only waiting shows that it has
		// ended.
		waitFor("the listener to end", () -> !activity.threadRunning);
	}

	/** Runs the telemetry sender stand-in as the app's peer, on a thread of its own. */
	static final class Sender extends Thread {

		private final String[] args;
		/**
		 * Volatile: written on the sender's thread, read on the test thread.
		 */
		private volatile Throwable failure;

		Sender(String... args) {
			this.args = args;
			// A daemon, so a sender that never ends cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				TelemetrySender.main(args);
			} catch (Throwable t) {
				failure = t;
			}
		}

		/** Waits, with the app running, for the sender to send all its packets; fails with what it threw. */
		void finish() throws Throwable {
			// Keeps the main looper running, because the app's handling of what the sender sends
			// needs it.
			waitFor("the sender to end", () -> !isAlive());
			if (failure != null) {
				throw failure;
			}
		}

	}

}
