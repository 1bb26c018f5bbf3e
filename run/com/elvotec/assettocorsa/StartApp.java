/*
 * Committing the settings before setup() means the activity's first read already sees them. Each
 * loop pass then moves the paused main looper's clock 20 ms and sleeps 20 ms of real time, so
 * posted work and the app's own threads both move forward. Each snapshot overwrites the same file.
 */
package com.elvotec.assettocorsa;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: stores each -Dpref.KEY=VALUE as a saved setting,
 * launches MainActivity on a landscape tablet screen, keeps the main looper running for
 * -Drun.seconds seconds (60 by default) and writes the screen to target/screen.png once a second.
 * Run it with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Keys in this list go in with putBoolean via Boolean.parseBoolean, so any value but "true"
	 * (any case) stores false; every other key is stored as a string, numbers included.
	 */
	private static final List<String> BOOLEAN_KEYS = Arrays.asList("enableShiftLight", "displaySimpleMode", "hideBorders");

	@Test
	public void run() throws Exception {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("pref.")) {
				// "pref." is five characters, so -Dpref.rpmStart=90 stores "90" under "rpmStart".
				String key = name.substring(5);
				String value = System.getProperty(name);
				if (BOOLEAN_KEYS.contains(key)) {
					editor.putBoolean(key, Boolean.parseBoolean(value));
				} else {
					editor.putString(key, value);
				}
			}
		}
		// commit writes synchronously, so the values are in place before the activity is built
		// below.
		editor.commit();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// With run.seconds unset this is 60 × 1000 = 60000 ms from now.
		long end = System.currentTimeMillis() + Long.getLong("run.seconds", 60) * 1000;
		long nextShot = 0;
		while (System.currentTimeMillis() < end) {
			// Without this the looper's clock stands still, and delayed posts and messages from
			// the app's threads never run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			// nextShot starts at 0, so the first pass always takes a snapshot.
			if (System.currentTimeMillis() >= nextShot) {
				View screen = controller.get().getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				// Timed from after the write, so snapshots are at least a second apart.
				nextShot = System.currentTimeMillis() + 1000;
			}
		}
		// Walks the activity through its closing lifecycle in order, so it can end what it
		// started.
		controller.pause().stop().destroy();
	}

}
