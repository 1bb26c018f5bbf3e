/*
 * Holds the app's connection, display and rev-light settings as static fields. loadSettings fills
 * them from the default SharedPreferences, and other classes such as RpmLedUpdater then read them
 * directly. loadSettings must run before any reader, including getPaddedComputerName, because the
 * string fields start out null.
 */
package com.elvotec.assettocorsa;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class AppSettings {

	public static int connectionType, startScreenDisplayed, displayColour, panelColour, backgroundColour, blackColour, shiftLightColour;
	
	public static int displayFont, screenOrientation, rpmAnimationDirection, rpmShapeMode, screenScaleSize;
	
	public static int cornerRadius, dimColour, labelColour, rpmColourMode, reserved, pendingScreenIndex;
	
	public static boolean metricUnits, enableShiftLight, displaySimpleMode, hideBorders;
	
	public static float rpmStartFraction;
	
	public static String udpComputerName, tcpIpAddress, shiftLightOffsetRpm;
	
	/**
	 * Left-pads udpComputerName with spaces to 15 characters, so "PC1" becomes 12 spaces followed
	 * by "PC1". A name of 15 or more characters is returned unchanged.
	 */
	public static String getPaddedComputerName() {
		String paddedName = "";
		int nameLength = AppSettings.udpComputerName.length();
		for (int pad = 0; pad < 15-nameLength; pad++) {
			paddedName += " ";
		}
		paddedName += AppSettings.udpComputerName;
		return paddedName;
	}
	
	public static void loadSettings(Context context) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Most values are stored as strings and parsed here, so a stored value that is not a
		// number throws NumberFormatException.
		connectionType = Integer.parseInt(sp.getString("connectionType", "1"));
		
		tcpIpAddress = sp.getString("connectionTcpIpAddress", "").trim();

		udpComputerName = sp.getString("connectionUdpComputerName", "").trim().toUpperCase();

		// Boolean.valueOf gives true only for "true" in any letter case; any other stored text
		// gives false.
		metricUnits = Boolean.valueOf(sp.getString("unitSystemMetric", "true"));

		// Colours are stored as the decimal string of an Android colour int. That string may be
		// negative, as the opaque defaults are.
		displayColour = Integer.parseInt(sp.getString("displayColour", String.valueOf(Color.RED)));
		
		panelColour = Integer.parseInt(sp.getString("panelColour", String.valueOf(Color.WHITE)));
	
		backgroundColour = Integer.parseInt(sp.getString("backgroundColour", String.valueOf(Color.BLACK)));
	
		rpmAnimationDirection = Integer.parseInt(sp.getString("rpmAnimationLeftToRight", "1"));
		
		blackColour = Color.rgb(0, 0, 0);
		
		dimColour = Color.rgb(30, 30, 30);
		
		// The connecting and waiting messages sit on the black strip, so they are always white.
		labelColour = Color.rgb(255, 255, 255);
		
		rpmShapeMode = Integer.parseInt(sp.getString("rpmShapeMode", "1"));
		
		rpmColourMode = Integer.parseInt(sp.getString("rpmColourMode", "1"));
		
		// Stored as a percentage, so the default 86 becomes 0.86.
		rpmStartFraction = Float.parseFloat(sp.getString("rpmStart", "86")) / 100;
		
		// Must follow the rpmShapeMode load. Mode 1 gives the rounder 64 and any other value gives
		// 12, both before scaling.
		if (rpmShapeMode == 1) {
			cornerRadius = WidgetFactory.scaleWidth(64.0);
		} else {
			cornerRadius = WidgetFactory.scaleWidth(12.0);
		}

		startScreenDisplayed = Integer.parseInt(sp.getString("startScreenDisplayed", "0"));
		
		enableShiftLight = sp.getBoolean("enableShiftLight", true);

		shiftLightColour = Integer.parseInt(sp.getString("shiftLightColour", String.valueOf(Color.YELLOW)));
		
		shiftLightOffsetRpm = sp.getString("shiftLightOffsetRpm", "0").trim();
		
		displaySimpleMode = sp.getBoolean("displaySimpleMode", false);
		
		hideBorders = sp.getBoolean("hideBorders", false);
		
		displayFont = Integer.parseInt(sp.getString("displayFont", "0"));
		
		screenOrientation = Integer.parseInt(sp.getString("screenOrientation", "0"));
		
		screenScaleSize = Integer.parseInt(sp.getString("screenScaleSize", "0"));

	}

}
