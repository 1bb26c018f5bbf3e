/*
 * Builds packets in the sender's fixed-width column layout and hands them straight to parsePacket
 * on the test thread. Each call then idles the looper, so the posted view updates land before any
 * assertion. Colours and corner radii are read from the views' GradientDrawable backgrounds. The
 * fields type, maxRpm and flash carry state from one packet() call to the next, so tests change
 * later packets by setting them. start() launches past the intro and feeds one round, reapply()
 * mimics coming back from settings, and the @After method ends the activity and waits for its
 * listener.
 */
package com.elvotec.assettocorsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The display and the rules it rests on: packets handed to parsePacket as the listener does. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

	/**
	 * The fill the tests expect for an unlit LED.
	 */
	private static final int DIM = Color.rgb(30, 30, 30);

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Type of the last built packet, 0 before the first, so packet() yields 1, 2, 3, 1, …
	 */
	private int type;
	/**
	 * maxRpm and flash fill type 2's max rpm and flash columns; a blank maxRpm goes out as five
	 * spaces.
	 */
	private String maxRpm = "10000";
	private String flash = "0";

	/** Launches the app past the intro and feeds it one packet of each type. */
	private void start(Object... settings) {
		controller = Dash.launchDash(settings);
		activity = controller.get();
		// The listener's first update rebuilds the dash; let it take that one.
		Dash.waitFor("the listener", () -> activity.threadRunning);
		// Three packets, one of each type, so max rpm and every other column have a value before a
		// test asserts anything.
		round("0", 0);
	}

	/** Stores settings, given as key, value pairs, and applies them, as coming back to the app does. */
	private void reapply(Object... settings) {
		Dash.save(settings);
		// The pause and resume make the activity pick up the saved settings as it does on return;
		// idle(0) runs the resulting posts without moving the clock.
		controller.pause().resume();
		Dash.idle(0);
	}

	@After
	public void stop() {
		if (controller != null) {
			Dash.stop(controller);
		}
	}

	/** The next packet in the sender's rotation of types 1, 2 and 3, laid out as the sender does. */
	private String packet(String speed, int rpm) {
		// 0→1, 1→2, 2→3, 3→1.
		type = type % 3 + 1;
		String rest;
		if (type == 1) {
			// Type 1 widths 6, 6, 12, 4, 1, 1, 6: fuel primary and secondary, last lap time, lap
			// count, KERS and ERS active, KERS charge.
			rest = String.format("%6s%6s%12s%4s%1s%1s%6s", "30.0", "7.9", "1:30.000", "2", "0", "0", "0");
		} else if (type == 2) {
			// Type 2 widths 12, 5, 5, 5, 1, 1, 1, 6: best lap, max rpm, position, last lap fuel,
			// DRS, flash, ERS flag, lap progress.
			rest = String.format("%12s%5s%5s%5s%1s%1s%1s%6s", "1:29.000", maxRpm, "1", "2.0", "0", flash, "0", "0.5");
		} else {
			// Type 3 widths 8, 8, 6, 5, 5, 4: current and last lap delta, fuel level, last lap
			// fuel, fuel laps, lap.
			rest = String.format("%8s%8s%6s%5s%5s%4s", "-0.1", "+0.2", "0.5", "0.5", "10", "2");
		}
		// "SAT", a blank 15-character name, the type digit, speed (3), a blank secondary speed
		// (3), gear "4" (1), rpm (5) and the current lap time (10): 41 characters before the
		// type's own columns.
		return String.format("SAT%15s%d%3s%3s%1s%5s%10s%sEND", "", type, speed, "", "4", rpm, "1:00.000", rest);
	}

	private void send(String speed, int rpm) {
		// This is the call the listener makes; idle(0) runs the view updates it posts.
		activity.parsePacket(packet(speed, rpm));
		Dash.idle(0);
	}

	private void round(String speed, int rpm) {
		for (int i = 0; i < 3; i++) {
			send(speed, rpm);
		}
	}

	/**
	 * Throws ClassCastException if the background isn't a GradientDrawable.
	 */
	private int fill(String tag) {
		return ((GradientDrawable) Dash.view(activity, tag).getBackground()).getColor().getDefaultColor();
	}

	private float radius(String tag) {
		return ((GradientDrawable) Dash.view(activity, tag).getBackground()).getCornerRadius();
	}

	/**
	 * LEDs are tagged Rpm0, Rpm1, …; any past the given colours go unchecked.
	 */
	private void assertLeds(int... colours) {
		for (int i = 0; i < colours.length; i++) {
			assertEquals("LED " + i, colours[i], fill("Rpm" + i));
		}
	}

	@Test
	public void rpmLedsLightFromRpmStartFlashAboveTheShiftPointAndSweepWhenFlagged() throws Exception {
		start();
		// Max rpm 10000, rpmStart 86: the LEDs span 8600 to 9600, one every 90 rpm.
		send("100", 9000);
		int green = Color.rgb(159, 255, 0);
		int amber = Color.rgb(255, 223, 0);
		int red = Color.rgb(255, 0, 0);
		// At 9000 the thresholds 8600, 8690, 8780, 8870 and 8960 are passed, so LEDs 0 to 4 are
		// lit.
		assertLeds(green, Color.rgb(191, 255, 0), Color.rgb(223, 255, 0), Color.rgb(255, 255, 0), amber,
				DIM, DIM, DIM, DIM, DIM, DIM, DIM);

		// From 98 % all twelve blink: dark first, then lit 100 ms on.
		send("100", 9850);
		assertEquals(DIM, fill("Rpm0"));
		assertEquals(DIM, fill("Rpm11"));
		// A real sleep, not looper time, so the blink phase is expected to follow the wall clock.
		Thread.sleep(110);
		send("100", 9850);
		assertEquals(green, fill("Rpm0"));
		assertEquals(red, fill("Rpm11"));

		// The sender's flash flag sweeps a red pair inwards every 250 ms, but not while the car stands.
		flash = "1";
		// Car standing, so no sweep: LED 4 keeps its plain amber.
		round("0", 9000);
		assertEquals(amber, fill("Rpm4"));
		round("100", 9000);
		assertLeds(red, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, red);
		// 260 ms passes one 250 ms step, moving the red pair one LED inwards.
		Thread.sleep(260);
		send("100", 9000);
		assertLeds(DIM, red, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, red, DIM);

		// Round mode gives a corner radius of scaleWidth(64), square mode scaleWidth(12); delta 0
		// demands an exact match.
		assertEquals("round", WidgetFactory.scaleWidth(64), radius("Rpm0"), 0);

		reapply("rpmAnimationLeftToRight", "2", "rpmShapeMode", "2");
		// Flash is cleared so the sweep doesn't cover the mirrored pattern.
		flash = "0";
		round("100", 9000);
		// Mirrored pairs, one every 200 rpm, in the even colours of the palette.
		int lime = Color.rgb(191, 255, 0);
		int yellow = Color.rgb(255, 255, 0);
		assertLeds(lime, yellow, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, yellow, lime);
		assertEquals("square", WidgetFactory.scaleWidth(12), radius("Rpm0"), 0);
	}

	@Test
	public void eachPaletteGivesItsColours() {
		start();
		// First and last LED colour for palettes 1 to 9, indexed by palette - 1.
		int[][] firstAndLast = {{Color.rgb(159, 255, 0), Color.rgb(255, 0, 0)}, {Color.rgb(128, 255, 0), Color.BLUE},
			{0xFFFF8383, Color.RED}, {0xFF8383FF, Color.BLUE}, {0xFF83FF83, Color.GREEN}, {0xFFFFFF83, Color.YELLOW},
			{Color.RED, Color.RED}, {Color.WHITE, Color.WHITE}, {Color.BLACK, Color.BLACK}};
		for (int palette = 1; palette <= 9; palette++) {
			reapply("rpmColourMode", String.valueOf(palette));
			// 9700 lights all twelve, below the blink at 9800.
			round("100", 9700);
			assertEquals("palette " + palette, firstAndLast[palette - 1][0], fill("Rpm0"));
			assertEquals("palette " + palette, firstAndLast[palette - 1][1], fill("Rpm11"));
		}
	}

	@Test
	public void shiftLightFillsTheGearBoxFromTheShiftPointPlusOffsetUntil150msAfter() throws Exception {
		start("shiftLightOffsetRpm", "100");
		// With offset 100 the gear box turns at 9700; 9650 leaves it white.
		round("100", 9650);
		assertEquals(Color.WHITE, fill("GearMain"));
		send("100", 9700);
		assertEquals(Color.YELLOW, fill("GearMain"));
		// Dropping below the point keeps the fill until 150 ms have passed; the 160 ms real sleep
		// passes that.
		send("100", 9000);
		assertEquals(Color.YELLOW, fill("GearMain"));
		Thread.sleep(160);
		send("100", 9000);
		assertEquals(Color.WHITE, fill("GearMain"));
	}

	@Test
	public void simpleDisplayShowsOnlySpeedGearAndLeds() {
		// A Boolean value makes Dash.save use putBoolean, as the settings checkbox stores it.
		start("displaySimpleMode", true);
		round("187", 9000);
		assertEquals("187", Dash.text(activity, "SimpleSpeed"));
		assertEquals("4", Dash.text(activity, "SimpleGear"));
		assertEquals(Color.rgb(159, 255, 0), fill("Rpm0"));
		// These tags must all be absent from the simple layout.
		for (String tag : new String[] {"Speed", "Gear", "Rpm", "Position", "Lap", "Fuel", "CurrentLapTime", "Drs"}) {
			assertNull(tag, Dash.view(activity, tag));
		}
	}

	@Test
	public void lookSettingsReachTheViews() {
		// Colours are saved as the decimal string of the ARGB int, e.g. Color.BLUE as "-16776961".
		start("displayColour", String.valueOf(Color.BLUE), "panelColour", String.valueOf(Color.YELLOW),
				"backgroundColour", String.valueOf(Color.GRAY), "hideBorders", true, "displayFont", "1",
				"screenOrientation", "2");
		TextView speed = Dash.view(activity, "Speed");
		assertEquals(Color.BLUE, speed.getCurrentTextColor());
		assertEquals(Color.YELLOW, fill("GearMain"));
		assertEquals(Color.GRAY, fill("MainBackground"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		// Font 1 scales the speed text by 1.3, font 2 by 0.8 and font 0 by 1.05 over
		// scaleWidth(380), truncated to int. Orientation 2 gives reverse landscape, 1 landscape
		// and 0 sensor landscape.
		assertEquals((int) (WidgetFactory.scaleWidth(380) * 1.3), speed.getTextSize(), 0);
		assertNotNull(speed.getTypeface());

		reapply("displayFont", "2", "screenOrientation", "1");
		// Fetched again, because applying settings can rebuild the dash's views.
		speed = Dash.view(activity, "Speed");
		assertEquals((int) (WidgetFactory.scaleWidth(380) * 0.8), speed.getTextSize(), 0);
		assertNotNull(speed.getTypeface());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		reapply("displayFont", "0", "screenOrientation", "0");
		speed = Dash.view(activity, "Speed");
		assertEquals((int) (WidgetFactory.scaleWidth(380) * 1.05), speed.getTextSize(), 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void longPressAndMenuOpenTheSettingsWhoseChangesApplyOnReturn() throws Throwable {
		start();
		// The first press is released after 500 ms and nothing opens; the second is held for 1000
		// ms with no release and opens the settings.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 400, 0));
		Dash.idle(500);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 600, 400, 0));
		Dash.idle(1000);
		assertNull("a short press opens nothing", shadowOf(activity).getNextStartedActivity());
		activity.dispatchTouchEvent(MotionEvent.obtain(1500, 1500, MotionEvent.ACTION_DOWN, 600, 400, 0));
		Dash.idle(1000);
		Intent pressed = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), pressed.getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The dash is stopped and its listener has ended before the settings screen is built, as
		// when that screen covers the dash.
		controller.pause().stop();
		Dash.waitFor("the listener to stop", () -> !activity.threadRunning);
		PreferenceActivity settings = Robolectric.buildActivity(PrefsActivity.class, pressed).setup().get();
		// Every key the settings screen must offer. screenScaleSize and startScreenDisplayed are
		// written by the app itself and must not appear there.
		for (String key : new String[] {"connectionType", "connectionTcpIpAddress", "connectionUdpComputerName",
				"unitSystemMetric", "displayColour", "panelColour", "backgroundColour", "shiftLightColour",
				"rpmAnimationLeftToRight", "rpmShapeMode", "rpmColourMode", "rpmStart", "enableShiftLight",
				"displaySimpleMode", "hideBorders", "shiftLightOffsetRpm", "displayFont", "screenOrientation"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertNull(settings.findPreference("screenScaleSize"));
		assertNull(settings.findPreference("startScreenDisplayed"));
		((CheckBoxPreference) settings.findPreference("displaySimpleMode")).setChecked(true);

		controller.restart().resume();
		Dash.idle(0);
		assertNotNull(Dash.view(activity, "SimpleSpeed"));
		Dash.waitFor("the listener to start again", () -> activity.threadRunning);

		// Back before that listener has ended: the next one starts, in the mode just chosen.
		controller.pause().stop();
		// USB mode is saved while the dash is stopped, so the restarted listener must use it.
		Dash.save("connectionType", "3");
		controller.restart().resume();
		Dash.Sender sender = new Dash.Sender("usb", "speedPrimary=187", "count=30");
		Dash.waitFor("speed over USB", () -> Dash.text(activity, "SimpleSpeed").equals("187"));
		sender.finish();
	}

	@Test
	public void volumeKeysResizeTheDashOnceASecondAfterTheIntroAndTheSizeIsKept() throws Exception {
		// Without startScreenDisplayed the intro shows, and volume keys change neither the width
		// nor the stored size.
		controller = Dash.launch();
		activity = controller.get();
		int full = MainActivity.dashWidth;
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(full, MainActivity.dashWidth);
		assertNull(Dash.prefs().getString("screenScaleSize", null));

		Dash.view(activity, "IntroButton").performClick();
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		int smaller = MainActivity.dashWidth;
		assertTrue(smaller < full);
		// One step down is stored as "1".
		assertEquals("1", Dash.prefs().getString("screenScaleSize", null));
		assertNotNull(Dash.view(activity, "Speed"));
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("within a second", smaller, MainActivity.dashWidth);
		// 1001 ms of real time passes the one-second gate, so the gate follows the wall clock.
		Thread.sleep(1001);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(full, MainActivity.dashWidth);
		Thread.sleep(1001);
		// Leaves size "1" stored. dashWidth is static, so the relaunch below is checked against
		// the earlier smaller width.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		Dash.stop(controller);

		controller = Dash.launch();
		assertEquals(smaller, MainActivity.dashWidth);
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void pinchInShrinksTheDashAndPinchOutEnlargesItAgain() throws Exception {
		// Starts at size 1. Pinching in stores 2; pinching out after a second goes back to 1 and
		// the same width.
		start("screenScaleSize", "1");
		int size1 = MainActivity.dashWidth;
		pinch(800, 300);
		assertTrue(MainActivity.dashWidth < size1);
		assertEquals("2", Dash.prefs().getString("screenScaleSize", null));
		Thread.sleep(1001);
		pinch(300, 800);
		assertEquals(size1, MainActivity.dashWidth);
		assertEquals("1", Dash.prefs().getString("screenScaleSize", null));
	}

	/** Two fingers on the dash, moving from the one distance apart to the other in ten moves. */
	private void pinch(float from, float to) {
		// All events of one gesture share this down time.
		long down = SystemClock.uptimeMillis();
		// Puts pointer index 1 into the action's index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(down, MotionEvent.ACTION_DOWN, 1, from);
		touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, from);
		for (int i = 1; i <= 10; i++) {
			// Moves the looper clock, which SystemClock follows here, so each move gets a later
			// event time.
			Dash.idle(5);
			// From 800 to 300 the distances go 750, 700, …, 300.
			touch(down, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 10);
		}
		touch(down, MotionEvent.ACTION_POINTER_UP | second, 2, to);
		touch(down, MotionEvent.ACTION_UP, 1, to);
	}

	private void touch(long down, int action, int fingers, float apart) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit symmetric about x = 640; 800 apart puts them at 240 and 1040. A lone
			// finger sits at 640 - apart / 2.
			coords[i].x = 640 + (i == 0 ? -apart : apart) / 2;
			coords[i].y = 400;
		}
		// After the coords: metaState 0, buttonState 0, x and y precision 1, then deviceId,
		// edgeFlags, source and flags all 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void quitFinishesTheActivity() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_quit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneAdViewSitsUnderSpeedAndGearAndIsKeptAcrossRebuilds() {
		start();
		// The ad's top must be at or below the bottom of both Speed and Gear.
		View ad = Dash.view(activity, "Ad");
		assertTrue(ad instanceof AdView);
		assertTrue(ad.getTop() >= Dash.view(activity, "Speed").getBottom());
		assertTrue(ad.getTop() >= Dash.view(activity, "Gear").getBottom());
		// The rebuild must reuse the same AdView and leave only one child tagged "Ad".
		reapply("displayColour", String.valueOf(Color.GREEN));
		assertSame(ad, Dash.view(activity, "Ad"));
		RelativeLayout root = activity.findViewById(R.id.main);
		int ads = 0;
		for (int i = 0; i < root.getChildCount(); i++) {
			if ("Ad".equals(root.getChildAt(i).getTag())) {
				ads++;
			}
		}
		assertEquals(1, ads);
	}

	@Test
	public void parsePacketDropsShortPacketsTakesARepeatedTypeOnceAndABlankMaxRpmKeepsLedsDim() {
		start();
		round("120", 9000);
		// Cutting at 37 characters lands inside the 41-character common header, so no values are
		// taken; the call still returns true.
		assertTrue("framed, so taken as a sign of life", activity.parsePacket(packet("999", 9000).substring(0, 37) + "END"));
		Dash.idle(0);
		assertEquals("120", Dash.text(activity, "Speed"));
		// The cut packet used type 1, so this is type 2. 751 builds type 3 at 140, and its repeat
		// at 150 is taken once, leaving 140.
		send("130", 9000);
		assertEquals("130", Dash.text(activity, "Speed"));

		String repeated = packet("140", 9000);
		activity.parsePacket(repeated);
		Dash.idle(0);
		activity.parsePacket(repeated.replace("140", "150"));
		Dash.idle(0);
		assertEquals("140", Dash.text(activity, "Speed"));

		// Type 2 now carries a blank max rpm. The rpm text still shows, but no LED lights and
		// there is no shift light, even at 9900.
		maxRpm = "";
		round("100", 9000);
		send("100", 9900);
		assertEquals("9900", Dash.text(activity, "Rpm"));
		assertLeds(DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM, DIM);
		assertEquals("no shift light", Color.WHITE, fill("GearMain"));
	}

	@Test
	public void computerNameIsPaddedToFifteenIntoTheUdpPrefix() {
		start("connectionUdpComputerName", " pc1 ");
		// " pc1 " is trimmed, upper-cased and right-aligned in 15 columns: 12 spaces then PC1. A
		// 16-character name is kept whole.
		assertEquals("            PC1", AppSettings.getPaddedComputerName());
		assertEquals("SAT            PC1", activity.messagePrefix);
		AppSettings.udpComputerName = "A-SIXTEEN-CHARS!";
		assertEquals("A-SIXTEEN-CHARS!", AppSettings.getPaddedComputerName());
		// In TCP mode the prefix is just "SAT".
		reapply("connectionType", "2");
		assertEquals("only UDP filters", "SAT", activity.messagePrefix);
	}

}
