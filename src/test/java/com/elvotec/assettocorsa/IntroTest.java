/*
 * Checks the first-run gate. With no startScreenDisplayed stored, launch shows the intro and no
 * dash; OK stores "3" and builds the dash in place, so a later launch skips the intro.
 */
package com.elvotec.assettocorsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first-run intro. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void firstLaunchShowsTheIntroUntilOkAndLaterLaunchesGoStraightToTheDash() {
		ActivityController<MainActivity> first = Dash.launch();
		MainActivity activity = first.get();
		assertNull(Dash.view(activity, "Speed"));

		Dash.view(activity, "IntroButton").performClick();
		assertEquals("3", Dash.prefs().getString("startScreenDisplayed", null));
		assertNotNull(Dash.view(activity, "Speed"));
		assertNull(Dash.view(activity, "IntroButton"));
		Dash.stop(first);

		// Preferences persist within the test, so this launch reads the "3" stored above.
		ActivityController<MainActivity> later = Dash.launch();
		assertNotNull(Dash.view(later.get(), "Speed"));
		assertNull(Dash.view(later.get(), "IntroButton"));
		Dash.stop(later);
	}

}
