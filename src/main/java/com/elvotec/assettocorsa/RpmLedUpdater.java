/*
 * Drives twelve on-screen rev LEDs, MainActivity.rpmLed0 to rpmLed11, by giving each a fresh
 * GradientDrawable in a palette colour or in AppSettings.dimColour. applyColorScheme fills the
 * twelve palette fields for palettes 1 to 9, and updateLeds reads them on every call, so a scheme
 * should be applied before the first update. In mode 0, rpm between rpmStart and rpmEnd fills the
 * bar either left to right or as mirrored pairs, and reaching shiftLightRpm makes the whole bar
 * flash. Any other mode runs a timed sweep instead. All state is static and shared, and timing is
 * kept in Calendar fields that callers must set before use.
 */
package com.elvotec.assettocorsa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.Calendar;

public class RpmLedUpdater {

	/**
	 * Thresholds in rpm that callers set. The gap between rpmStart and rpmEnd is split into equal
	 * integer steps, one step per LED or per mirrored pair.
	 */
	public static int rpmEnd, rpmStart, shiftLightRpm;
	
	/**
	 * Timestamps compared with the current time in updateLeds. shiftCheckTime must be non-null
	 * before any mode 0 call, flashToggleTime whenever the 200 ms shift window is open, and
	 * sweepStepTime before any other mode; otherwise getTimeInMillis throws NullPointerException.
	 */
	public static Calendar shiftCheckTime, flashToggleTime, sweepStepTime;
	
	/**
	 * Rpm width of one step, recomputed on each lit update, so it always matches the current range
	 * and animation direction.
	 */
	private static int ledStep;
	
	/**
	 * flashing is true while the last call at or above shiftLightRpm was less than 200 ms ago.
	 * flashOn marks the dark half of the flash: while it is true, every LED is dimmed.
	 */
	private static boolean flashing, flashOn;
	
	/**
	 * Per-LED colours. Left-to-right mode uses all twelve, mirrored mode uses only the
	 * even-numbered ones, and the sweep uses only ledColor12. They stay 0 until a palette from 1
	 * to 9 is applied.
	 */
	private static int ledColor1, ledColor2, ledColor3, ledColor4, ledColor5, ledColor6, ledColor7, ledColor8, ledColor9, ledColor10, ledColor11, ledColor12;
	
	/**
	 * Sweep position from 1 to 6, one mirrored pair per step, with 0 meaning no pair is lit. Every
	 * mode 0 call resets it to 0, so a later sweep starts again from the outside.
	 */
	public static int sweepStep = 0;

	/**
	 * Palettes 1 to 6 are fixed colours, most of them graded along the bar. Palettes 7 to 9 copy
	 * one AppSettings colour into all twelve LEDs, read at call time, so the call must follow
	 * AppSettings.loadSettings and be repeated whenever those colours change. Any other value
	 * leaves the current colours unchanged.
	 */
	public static void applyColorScheme (int palette) {
		
		if (palette == 1) {
			// green to amber to red
			ledColor1 = Color.rgb(159, 255, 0);
			ledColor2 = Color.rgb(191, 255, 0);
			ledColor3 = Color.rgb(223, 255, 0);
			ledColor4 = Color.rgb(255, 255, 0);
			ledColor5 = Color.rgb(255, 223, 0);
			ledColor6 = Color.rgb(255, 191, 0);
			ledColor7 = Color.rgb(255, 159, 0);
			ledColor8 = Color.rgb(255, 127, 0);
			ledColor9 = Color.rgb(255, 95, 0);
			ledColor10 = Color.rgb(255, 63, 0);
			ledColor11 = Color.rgb(255, 31, 0);
			ledColor12 = Color.rgb(255, 0, 0);
		} else if (palette == 2) {
			// green to red to blue
			ledColor1 = Color.rgb(128, 255, 0);
			ledColor2 = Color.rgb(128, 255, 0);
			ledColor3 = Color.rgb(128, 255, 0);
			ledColor4 = Color.rgb(128, 255, 0);
			ledColor5 = Color.rgb(255, 0, 0);
			ledColor6 = Color.rgb(255, 0, 0);
			ledColor7 = Color.rgb(255, 0, 0);
			ledColor8 = Color.rgb(255, 0, 0);
			ledColor9 = Color.rgb(0, 0, 255);
			ledColor10 = Color.rgb(0, 0, 255);
			ledColor11 = Color.rgb(0, 0, 255);
			ledColor12 = Color.rgb(0, 0, 255);
		} else if (palette == 3) {
			// all red
			ledColor1 = Color.parseColor("#FF8383");
			ledColor2 = Color.parseColor("#FF7777");
			ledColor3 = Color.parseColor("#FF6B6B");
			ledColor4 = Color.parseColor("#FF5F5F");
			ledColor5 = Color.parseColor("#FF5353");
			ledColor6 = Color.parseColor("#FF4747");
			ledColor7 = Color.parseColor("#FF3B3B");
			ledColor8 = Color.parseColor("#FF2F2F");
			ledColor9 = Color.parseColor("#FF2323");
			ledColor10 = Color.parseColor("#FF1717");
			ledColor11 = Color.parseColor("#FF0B0B");
			ledColor12 = Color.parseColor("#FF0000");
		} else if (palette == 4) {
			// all blue
			ledColor1 = Color.parseColor("#8383FF");
			ledColor2 = Color.parseColor("#7777FF");
			ledColor3 = Color.parseColor("#6B6BFF");
			ledColor4 = Color.parseColor("#5F5FFF");
			ledColor5 = Color.parseColor("#5353FF");
			ledColor6 = Color.parseColor("#4747FF");
			ledColor7 = Color.parseColor("#3B3BFF");
			ledColor8 = Color.parseColor("#2F2FFF");
			ledColor9 = Color.parseColor("#2323FF");
			ledColor10 = Color.parseColor("#1717FF");
			ledColor11 = Color.parseColor("#0B0BFF");
			ledColor12 = Color.parseColor("#0000FF");
		} else if (palette == 5) {
			// all green
			ledColor1 = Color.parseColor("#83FF83");
			ledColor2 = Color.parseColor("#77FF77");
			ledColor3 = Color.parseColor("#6BFF6B");
			ledColor4 = Color.parseColor("#5FFF5F");
			ledColor5 = Color.parseColor("#53FF53");
			ledColor6 = Color.parseColor("#47FF47");
			ledColor7 = Color.parseColor("#3BFF3B");
			ledColor8 = Color.parseColor("#2FFF2F");
			ledColor9 = Color.parseColor("#23FF23");
			ledColor10 = Color.parseColor("#17FF17");
			ledColor11 = Color.parseColor("#0BFF0B");
			ledColor12 = Color.parseColor("#00FF00");
		} else if (palette == 6) {
			// all yellow
			ledColor1 = Color.parseColor("#FFFF83");
			ledColor2 = Color.parseColor("#FFFF77");
			ledColor3 = Color.parseColor("#FFFF6B");
			ledColor4 = Color.parseColor("#FFFF5F");
			ledColor5 = Color.parseColor("#FFFF53");
			ledColor6 = Color.parseColor("#FFFF47");
			ledColor7 = Color.parseColor("#FFFF3B");
			ledColor8 = Color.parseColor("#FFFF2F");
			ledColor9 = Color.parseColor("#FFFF23");
			ledColor10 = Color.parseColor("#FFFF17");
			ledColor11 = Color.parseColor("#FFFF0B");
			ledColor12 = Color.parseColor("#FFFF00");
		} else if (palette == 7) {
			// display colour
			ledColor1 = AppSettings.displayColour;
			ledColor2 = AppSettings.displayColour;
			ledColor3 = AppSettings.displayColour;
			ledColor4 = AppSettings.displayColour;
			ledColor5 = AppSettings.displayColour;
			ledColor6 = AppSettings.displayColour;
			ledColor7 = AppSettings.displayColour;
			ledColor8 = AppSettings.displayColour;
			ledColor9 = AppSettings.displayColour;
			ledColor10 = AppSettings.displayColour;
			ledColor11 = AppSettings.displayColour;
			ledColor12 = AppSettings.displayColour;
		} else if (palette == 8) {
			// panel colour
			ledColor1 = AppSettings.panelColour;
			ledColor2 = AppSettings.panelColour;
			ledColor3 = AppSettings.panelColour;
			ledColor4 = AppSettings.panelColour;
			ledColor5 = AppSettings.panelColour;
			ledColor6 = AppSettings.panelColour;
			ledColor7 = AppSettings.panelColour;
			ledColor8 = AppSettings.panelColour;
			ledColor9 = AppSettings.panelColour;
			ledColor10 = AppSettings.panelColour;
			ledColor11 = AppSettings.panelColour;
			ledColor12 = AppSettings.panelColour;
		} else if (palette == 9) {
			// background colour
			ledColor1 = AppSettings.backgroundColour;
			ledColor2 = AppSettings.backgroundColour;
			ledColor3 = AppSettings.backgroundColour;
			ledColor4 = AppSettings.backgroundColour;
			ledColor5 = AppSettings.backgroundColour;
			ledColor6 = AppSettings.backgroundColour;
			ledColor7 = AppSettings.backgroundColour;
			ledColor8 = AppSettings.backgroundColour;
			ledColor9 = AppSettings.backgroundColour;
			ledColor10 = AppSettings.backgroundColour;
			ledColor11 = AppSettings.backgroundColour;
			ledColor12 = AppSettings.backgroundColour;
		}
		
	}

	/**
	 * Mode 0 shows rpm; any other mode ignores rpm and advances the sweep. Each call repaints all
	 * twelve views, so it has to run on the UI thread like any Android view update.
	 */
	public static void updateLeds (Activity mainActivity, int rpm, int mode) {

		if (mode == 0) {
			
			// create a drawable for the LEDs
			GradientDrawable gd;

			// Resetting here means that when the sweep takes over, it stays at step 0 (all dim)
			// until more than 250 ms have passed since sweepStepTime.
			sweepStep = 0;

			// if rpm is above we need to set the last shift light trigger time
			if (rpm >= shiftLightRpm) {
				shiftCheckTime = Calendar.getInstance();
			}

			// shiftCheckTime is refreshed on every call at or above the threshold, so flashing
			// lasts until 200 ms after the last such call. For example, if the last call at the
			// threshold was at t=40 and rpm then falls, flashing lasts until about t=240.
			if (Calendar.getInstance().getTimeInMillis() - shiftCheckTime.getTimeInMillis() < 200) {
				
				// less than 200 ms since (re)triggering the shift light
				flashing = true;
				
				// hold the rpm above the shift light threshold
				rpm = shiftLightRpm+20;
				
				// Toggling only after more than 100 ms keeps each flash phase at least that long
				// however often updateLeds is called. The real length also depends on the call
				// interval.
				if (Calendar.getInstance().getTimeInMillis() - flashToggleTime.getTimeInMillis() > 100) {
					
					// more than 100 ms since the last toggle
					flashToggleTime = Calendar.getInstance();
					
					if (!flashOn) {
						flashOn = true;
					} else {
						flashOn = false;
					}

				}
				
			} else {
				// stop flashing the shift light
				flashing = false;
				// Clearing flashOn here makes sure the bar is drawn normally once the window
				// closes, whichever phase the flash ended in.
				flashOn = false;
			}

			// light the LEDs for the current rpm unless the flash is in its dark phase
			if (rpm < shiftLightRpm && !flashing || !flashOn) {

				// Reached when (rpm < shiftLightRpm && !flashing) || !flashOn holds. Because
				// flashing forces rpm above the threshold, this is every call outside the dark
				// phase, and during the lit phase the bar shows shiftLightRpm + 20.
				if (AppSettings.rpmAnimationDirection == 1) {
					// left to right
					ledStep = (int) ((rpmEnd - rpmStart) / 11.0);

					// ledStep is the range divided by 11 and truncated. With rpmStart 6880 and
					// rpmEnd 8000 it is 101, so LED n lights above 6880 + 101n and the last one
					// above 7991. A range under 11 gives a step of 0, and all twelve then switch
					// together.
					if (rpm > rpmStart) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor1);
						MainActivity.rpmLed0.setBackgroundDrawable(gd);
					} else {
						// Unlit LEDs are painted dimColour instead of being left alone, so no LED
						// keeps a colour from an earlier, higher rpm.
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed0.setBackgroundDrawable(gd);
					}
					
					// Each comparison is strict, so an rpm exactly equal to a threshold leaves
					// that LED dim.
					if (rpm > rpmStart + (ledStep)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor2);
						MainActivity.rpmLed1.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed1.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 2)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor3);
						MainActivity.rpmLed2.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed2.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 3)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor4);
						MainActivity.rpmLed3.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed3.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 4)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor5);
						MainActivity.rpmLed4.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed4.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 5)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor6);
						MainActivity.rpmLed5.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed5.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 6)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor7);
						MainActivity.rpmLed6.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed6.setBackgroundDrawable(gd);
					}

					if (rpm > rpmStart + (ledStep * 7)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor8);
						MainActivity.rpmLed7.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed7.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 8)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor9);
						MainActivity.rpmLed8.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed8.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 9)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor10);
						MainActivity.rpmLed9.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed9.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 10)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor11);
						MainActivity.rpmLed10.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed10.setBackgroundDrawable(gd);
					}
					
					// Truncating ledStep keeps rpmStart + 11 * ledStep at or below rpmEnd when
					// rpmEnd exceeds rpmStart, so the full bar lights at or just under rpmEnd.
					if (rpm > rpmStart + (ledStep * 11)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor12);
						MainActivity.rpmLed11.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed11.setBackgroundDrawable(gd);
					}
				} else {
					// mirrored pairs, outermost pair first
					ledStep = (int) ((rpmEnd - rpmStart) / 5.0);

					// ledStep is the range divided by 5 and truncated. With 6880 and 8000 it is
					// 224, lighting pairs from the outside in above 6880, 7104, 7328, 7552, 7776
					// and 8000. Each pair shares one drawable and takes the next even-numbered
					// palette colour.
					if (rpm > rpmStart) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor2);
						MainActivity.rpmLed0.setBackgroundDrawable(gd);
						MainActivity.rpmLed11.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed0.setBackgroundDrawable(gd);
						MainActivity.rpmLed11.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor4);
						MainActivity.rpmLed1.setBackgroundDrawable(gd);
						MainActivity.rpmLed10.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed1.setBackgroundDrawable(gd);
						MainActivity.rpmLed10.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 2)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor6);
						MainActivity.rpmLed2.setBackgroundDrawable(gd);
						MainActivity.rpmLed9.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed2.setBackgroundDrawable(gd);
						MainActivity.rpmLed9.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 3)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor8);
						MainActivity.rpmLed3.setBackgroundDrawable(gd);
						MainActivity.rpmLed8.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed3.setBackgroundDrawable(gd);
						MainActivity.rpmLed8.setBackgroundDrawable(gd);
					}
					
					if (rpm > rpmStart + (ledStep * 4)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor10);
						MainActivity.rpmLed4.setBackgroundDrawable(gd);
						MainActivity.rpmLed7.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed4.setBackgroundDrawable(gd);
						MainActivity.rpmLed7.setBackgroundDrawable(gd);
					}
					
					// The innermost pair needs rpm above rpmStart + 5 * ledStep, which truncation
					// keeps at or below rpmEnd.
					if (rpm > rpmStart + (ledStep * 5)) {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(ledColor12);
						MainActivity.rpmLed5.setBackgroundDrawable(gd);
						MainActivity.rpmLed6.setBackgroundDrawable(gd);
					} else {
						gd = new GradientDrawable();
						gd.setCornerRadius(AppSettings.cornerRadius);
						gd.setColor(AppSettings.dimColour);
						MainActivity.rpmLed5.setBackgroundDrawable(gd);
						MainActivity.rpmLed6.setBackgroundDrawable(gd);
					}
				}
			} else {
				
				// dark phase of the shift light flash, all LEDs off
				gd = new GradientDrawable();
				// Dark phase of the flash. One drawable is shared by all twelve views here, while
				// the lit paths build one per LED or per pair.
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed0.setBackgroundDrawable(gd);
				MainActivity.rpmLed1.setBackgroundDrawable(gd);
				MainActivity.rpmLed2.setBackgroundDrawable(gd);
				MainActivity.rpmLed3.setBackgroundDrawable(gd);
				MainActivity.rpmLed4.setBackgroundDrawable(gd);
				MainActivity.rpmLed5.setBackgroundDrawable(gd);
				MainActivity.rpmLed6.setBackgroundDrawable(gd);
				MainActivity.rpmLed7.setBackgroundDrawable(gd);
				MainActivity.rpmLed8.setBackgroundDrawable(gd);
				MainActivity.rpmLed9.setBackgroundDrawable(gd);
				MainActivity.rpmLed10.setBackgroundDrawable(gd);
				MainActivity.rpmLed11.setBackgroundDrawable(gd);

			}
		} else {
			
			// sweep across the LEDs
			if (Calendar.getInstance().getTimeInMillis() - sweepStepTime.getTimeInMillis() > 250) {
				// The sweep advances only after more than 250 ms, so its speed does not depend on
				// how often it is called, and a cycle of six steps takes at least 1.5 s. After a
				// mode 0 reset the step goes from 0 to 1, and later wraps from 6 back to 1, never
				// returning to 0.
				sweepStepTime = Calendar.getInstance();
				sweepStep++;
				if (sweepStep > 6) {
					sweepStep = 1;
				}
			}
			
			GradientDrawable gd;
			
			// Each block checks one pair against sweepStep. Only the matching pair gets ledColor12
			// and the rest are dimmed, so at step 0 every LED is dim.
			if (sweepStep == 1) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed0.setBackgroundDrawable(gd);
				MainActivity.rpmLed11.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed0.setBackgroundDrawable(gd);
				MainActivity.rpmLed11.setBackgroundDrawable(gd);
			}
			
			if (sweepStep == 2) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed1.setBackgroundDrawable(gd);
				MainActivity.rpmLed10.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed1.setBackgroundDrawable(gd);
				MainActivity.rpmLed10.setBackgroundDrawable(gd);
			}
			
			if (sweepStep == 3) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed2.setBackgroundDrawable(gd);
				MainActivity.rpmLed9.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed2.setBackgroundDrawable(gd);
				MainActivity.rpmLed9.setBackgroundDrawable(gd);
			}
			
			if (sweepStep == 4) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed3.setBackgroundDrawable(gd);
				MainActivity.rpmLed8.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed3.setBackgroundDrawable(gd);
				MainActivity.rpmLed8.setBackgroundDrawable(gd);
			}
			
			if (sweepStep == 5) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed4.setBackgroundDrawable(gd);
				MainActivity.rpmLed7.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed4.setBackgroundDrawable(gd);
				MainActivity.rpmLed7.setBackgroundDrawable(gd);
			}
			
			// Step 6 is the innermost pair, rpmLed5 and rpmLed6; the next advance wraps back to
			// the outer pair.
			if (sweepStep == 6) {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(ledColor12);
				MainActivity.rpmLed5.setBackgroundDrawable(gd);
				MainActivity.rpmLed6.setBackgroundDrawable(gd);
			} else {
				gd = new GradientDrawable();
				gd.setCornerRadius(AppSettings.cornerRadius);
				gd.setColor(AppSettings.dimColour);
				MainActivity.rpmLed5.setBackgroundDrawable(gd);
				MainActivity.rpmLed6.setBackgroundDrawable(gd);
			}
		}

	}

}
