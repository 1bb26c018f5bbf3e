/*
 * Shows a landscape driving dashboard fed by fixed-column text packets that a telemetry sender
 * transmits over USB (this device listens on a TCP port), TCP (this device connects out and polls)
 * or UDP. A background thread started by startListener reads lines or datagrams and passes each to
 * parsePacket, which slices fields into string members and posts updateRunnable to the UI thread.
 * updateDisplay then writes those fields into views that buildDashboard created and looked up by
 * tag. The firstData flag lets at most one display update wait in the queue at a time. onCreate
 * waits for the first layout, computes up to ten selectable dash sizes, then shows a first-run
 * intro or the dashboard, while stopWork and onResume stop and restart the listener.
 */
package com.elvotec.assettocorsa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity owns the whole dashboard: layout, packet parsing, connection threads, resizing by
 * volume keys or pinch, and a one-second long press that opens settings.
 */
public class MainActivity extends Activity
{

	/**
	 * Acquired in applySettings only in UDP mode, so the Wi-Fi stack passes multicast traffic to
	 * the socket, and released by stopWork.
	 */
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Assigned in the first global layout callback and null until then, which is why applySettings
	 * checks it; every dashboard view is a direct child identified by its tag.
	 */
	private RelativeLayout rootLayout;
	/**
	 * Twelve LED views laid out left to right by buildDashboard and fetched again after each
	 * rebuild by the tags Rpm0 to Rpm11; they are public static and are replaced whenever the dash
	 * is rebuilt.
	 */
	public   static View rpmLed0;
	public   static View rpmLed1;
	public   static View rpmLed2;
	public   static View rpmLed3;
	public   static View rpmLed4;
	public   static View rpmLed5;
	public   static View rpmLed6;
	public   static View rpmLed7;
	public   static View rpmLed8;
	public   static View rpmLed9;
	public   static View rpmLed10;
	public   static View rpmLed11;
	/**
	 * Root layout's longer and shorter side in pixels, swapped in computeScreenSizes if the layout
	 * is reported in portrait; zero until then.
	 */
	public   static int screenLongSide = 0;
	public   static int screenShortSide = 0;
	/**
	 * Size of the selected dash, one entry of screenWidths and screenHeights; dashWidth stays zero
	 * until computeScreenSizes runs, and buildDashboard and onResume use that zero to skip work.
	 */
	public   static int dashWidth = 0;
	public   static int dashHeight = 0;
	/**
	 * Value views fetched by tag after each buildDashboard; in simple mode only speedText and
	 * gearText are created and set.
	 */
	private TextView speedText;
	private TextView gearText;
	private TextView rpmText;
	private TextView lapText;
	private TextView positionText;
	private TextView currentLapTimeText;
	private TextView lastLapTimeText;
	private TextView bestLapTimeText;
	private TextView lapCountText;
	private TextView lastLapDeltaText;
	private TextView currentLapDeltaText;
	private TextView fuelText;
	private TextView fuelLapsText;
	/**
	 * Fed every touch event by onTouchEvent; pinch gestures step the dash size through
	 * DashScaleListener.
	 */
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * Set before each connection attempt and cleared by parsePacket after ten misses or by the TCP
	 * read loop after ten failures, which ends the inner read loop so the outer loop opens a fresh
	 * connection.
	 */
	private volatile boolean socketActive=false;
	/**
	 * Set by stopWork and read by every listener loop; the exiting thread clears it inside a block
	 * synchronized on the activity.
	 */
	public volatile boolean stopRequested=false;
	/**
	 * True from the start of a listener run until its final synchronized block; a listener thread
	 * started while this is set returns without doing anything.
	 */
	public volatile boolean threadRunning=false;
	// Set by onResume when it comes back while the stopped listener is still ending.
	private boolean restartListener=false;
	/**
	 * Makes the next updateDisplay rebuild the dashboard, restoring the connection message,
	 * instead of showing values; listeners and parsePacket set it, only updateDisplay clears it.
	 */
	public volatile boolean reconnect=false;
	public boolean simpleDisplay=false;
	/**
	 * True while the sender reports DataError; updateDisplay then shows the waiting text on the
	 * message label, if that label is still present, instead of values.
	 */
	public volatile boolean dataError=false;
	/**
	 * True while the Message label from buildDashboard is in rootLayout; the first good update
	 * removes that label and clears this.
	 */
	private boolean messageShown = false;
	/**
	 * Raw field strings cut from packets on the listener thread and read on the UI thread by
	 * updateDisplay; the Primary values are shown when metric units are on, the Secondary ones
	 * otherwise.
	 */
	private String speedPrimary;
	private String speedSecondary;
	private String gearValue;
	private String rpmValue;
	private String currentLapTime;
	private String bestLapTime;
	private String lastLapTime;
	private String lapCount;
	private String currentLapDelta;
	private String lastLapDelta;
	private TextView fuelLastLapText;
	private String fuelLastLapPrimary;
	private String fuelLastLapSecondary;
	/**
	 * DRS field: empty or 0 hides the indicator, 1 draws it outlined, 2 filled. lastDrsStatus
	 * holds the state last drawn so the drawable is rebuilt only on change, and -1 forces a
	 * redraw.
	 */
	private String drsStatus;
	private String flashEnabled;
	private String lastDrsStatus;
	private String kersActive;
	private String ersActive;
	private String kersCharge;
	private String ersFlag;
	private String fuelPrimary;
	private String fuelSecondary;
	private String fuelLevel;
	private String fuelLaps;
	private String lapValue;
	private String positionValue;
	private String lapProgress;
	/**
	 * Rpm thresholds derived from the max-rpm field of type 2 packets; 99999 until one arrives,
	 * which keeps the shift light from triggering at ordinary rpm.
	 */
	private int ledStartRpm;
	private int ledEndRpm;
	private int ledShiftRpm;
	private int flashRpm;
	private View drsIndicator;
	private View kersMeter;
	private View kersMeterIndicator;
	private View fuelMeterIndicator;
	private View fuelMeter;
	private TextView messageText;
	private TextView drsText;
	private TextView kersText;
	private int margin;
	private int bottomOffset=0;
	private int leftOffset = 0;
	/**
	 * Geometry saved by buildDashboard so updateDisplay can size the KERS and fuel indicators
	 * against their meters.
	 */
	private int kersMeterWidth=0;
	private int kersMeterHeight=0;
	private int kersMeterTop=0;
	private int fuelMeterHeight=0;
	private int fuelMeterTop=0;
	/**
	 * Pixels per percent of lap progress, set by buildDashboard so that 100 percent puts the
	 * marker's right edge at the bar's inner edge.
	 */
	private double lapProgressScale=0;
	/**
	 * Marker stored as startScreenDisplayed once the intro is dismissed; any other stored value
	 * makes showIntro show the intro, and the listener loops, volume keys, pinches and long press
	 * stay idle until it matches.
	 */
	private int mainScreenState = 3;
	/**
	 * True when no display update is queued: parsePacket posts one and clears it, updateDisplay
	 * sets it back when done. The listener timeout checks also require it, so they never fire
	 * while an update is pending.
	 */
	private volatile boolean firstData=true;
	/**
	 * Remembers which state last posted an update, so the DataError and reconnect cases post only
	 * once per change; onResume resets it to 0.
	 */
	private int dataState=0;  // 0 = waiting, 1 = DataReceived, 2 = DataError, 3 = Reconnect
	/**
	 * Consecutive empty or foreign packets; on the tenth, parsePacket forces a reconnect and
	 * resets it. The TCP loop reads it too.
	 */
	private int missedReads = 0;
	/**
	 * Consecutive DataError packets; on the tenth, parsePacket forces a reconnect and resets it.
	 */
	private int errorCount=0;
	/**
	 * Milliseconds since the last display update after which a listener's timeout path switches
	 * the UI to the reconnect state.
	 */
	private int staleMillis = 5;
	/**
	 * Type digit of the current packet and of the last one parsed; applySettings resets
	 * lastPacketType to -1 so the first packet of any type is taken.
	 */
	private int packetType = 0;
	private int lastPacketType = -1;
	/**
	 * Start every accepted packet must have; set in applySettings, with the padded computer name
	 * appended in UDP mode when a filter name is set.
	 */
	public String messagePrefix;
	
	/**
	 * Parallel lists of selectable dash sizes, largest first; AppSettings.screenScaleSize indexes
	 * both.
	 */
	private ArrayList<Integer> screenWidths = new ArrayList<Integer>();
	private ArrayList<Integer> screenHeights = new ArrayList<Integer>();
	/**
	 * Time the last updateDisplay finished, compared against staleMillis by the listener timeout
	 * checks.
	 */
	private Calendar lastDataTime;
	
	/**
	 * Banner view tagged Ad; buildDashboard keeps it across rebuilds and creates one only when
	 * none is in the layout.
	 */
	private AdView adView;
	
	/**
	 * Created during activity construction on the UI thread, so posting updateRunnable from a
	 * listener thread runs updateDisplay on the UI thread.
	 */
	private final Handler handler = new Handler();
	final Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateDisplay();
		}
	};

	//scale a width measurement to pixels
	private int toPixelsWidth(double widthValue)
	{
		// Delegates to WidgetFactory to turn a layout value into pixels; most layout numbers in
		// this class pass through these two helpers.
		return WidgetFactory.scaleWidth(widthValue);
	}
	
	//scale a height measurement to pixels
	private int toPixelsHeight(double heightValue)
	{
		return WidgetFactory.scaleHeight(heightValue);
	}

	//make sure an empty value always comes out as 3 dashes
	private String normalizeDash(String value)
	{
		// Packets mark an absent value as '- -'; any other string, including an empty one, passes
		// through unchanged.
		if ( value.equals("- -")) value = "---";
		return value;
	}

	/**
	 * Runs on the UI thread, posted by parsePacket or the listeners. It rebuilds the dashboard
	 * after a reconnect, shows the waiting text on a data error, or copies the latest fields into
	 * the views; any exception, such as a non-numeric rpm, abandons the rest of the frame.
	 * Whatever happens it re-arms firstData and stamps lastDataTime, which lets the next packet
	 * post another update and restarts the stale timer.
	 */
	private void updateDisplay()
	{
		try
		{
			// A rebuild removes every value view and re-adds the Message label, so values appear
			// only from the next update on.
			if ( reconnect)
			{
				buildDashboard();
				if (dataError)
				{
					if ( messageShown)
					{
						messageText.setText("Waiting for Assetto Corsa");
					}
				}
				// Only the UI thread clears this flag, and only after the rebuild, so a reconnect
				// raised meanwhile is not lost before it is drawn.
				reconnect =false;	
			}
			else
			{
				if ( dataError)
				{
					if ( messageShown)
					{
						messageText.setText("Waiting for Assetto Corsa");
					}
				}
				else //display values if no data error
				{
					if ( messageShown == true)
					{
						// The first update with good data removes the connection message; the loop
						// stops at the first view tagged Message.
						for( int i=0;i < rootLayout.getChildCount(); i ++ )
						{
							String myTag = (String) rootLayout.getChildAt(i).getTag();
							if ( myTag != null)
							{
								if ( myTag.equals("Message"))
								{
									rootLayout.removeViewAt(i);
									break;
								}
							}
						}
						messageShown = false;
					}					
					// Simple mode has only speed, gear and the LED row, so only those fields are
					// used here.
					if ( AppSettings.displaySimpleMode)
					{
						if (AppSettings.metricUnits == false)
						{
							speedText.setText(speedSecondary);
						}
						else
						{
							//display in KPH
							speedText.setText(speedPrimary);
						}
						gearText.setText(gearValue);	
						// The LED thresholds are copied on every update because a type 2 packet
						// with a new max rpm changes them.
						RpmLedUpdater.rpmStart = ledStartRpm;
						RpmLedUpdater.rpmEnd = ledEndRpm;
						RpmLedUpdater.shiftLightRpm = ledShiftRpm;
						//flash if enabled
						boolean flashLeds = false;
						// The LEDs sweep only when the sender's flash flag is on and the car is
						// moving; otherwise they show the rpm bar with the shift-light flash.
						if ( flashEnabled.equals("1") && !speedPrimary.equals("") && !speedPrimary.equals("0"))
						{
							flashLeds = true;
						}
						// rpmValue must parse as an integer; a bad field throws here and the catch
						// at the end skips the rest of this frame.
						RpmLedUpdater.updateLeds(MainActivity.this, Integer.parseInt(rpmValue), flashLeds ? 1 : 0);
					}
					else
					{
						if (AppSettings.metricUnits == false)
						{
							speedText.setText(speedSecondary);
							fuelText.setText(fuelSecondary);
							fuelLastLapText.setText(normalizeDash(fuelLastLapSecondary));
						}
						else
						{
							//display in KPH
							speedText.setText(speedPrimary);
							fuelText.setText(fuelPrimary);
							fuelLastLapText.setText(normalizeDash(fuelLastLapPrimary));
						}
						// The fuel meter frame becomes visible only once real data is displayed.
						fuelMeter.setVisibility(RelativeLayout.VISIBLE);
						gearText.setText(gearValue);					
						RpmLedUpdater.rpmStart = ledStartRpm;
						RpmLedUpdater.rpmEnd = ledEndRpm;
						RpmLedUpdater.shiftLightRpm = ledShiftRpm;
						//flash if enabled
						boolean flashLeds = false;
						if ( flashEnabled.equals("1") && !speedPrimary.equals("") && !speedPrimary.equals("0"))
						{
							flashLeds = true;
						}
						
						// Rpm below 5 is shown as four dashes, the same text the gauge starts
						// with.
						if ( Integer.parseInt(rpmValue) < 5)
						{
							rpmText.setText("----");
						}
						else
						{
							rpmText.setText(rpmValue);
						}
						
						RpmLedUpdater.updateLeds(MainActivity.this, Integer.parseInt(rpmValue), flashLeds ? 1 : 0);
						
						fuelLapsText.setText(normalizeDash(this.fuelLaps));
						lapText.setText(normalizeDash(this.lapValue));
					
						//to clear the display, there should just be 5 dashes
						if (this.currentLapTime.equals("- -")) {
							currentLapTimeText.setText("-----");
						} else {
							currentLapTimeText.setText(this.currentLapTime);
						}
						String lastLap = this.lastLapTime;
						// The last lap gets an asterisk when it equals the best lap, e.g. both
						// '1:42.310' gives '1:42.310*'; two '- -' values are excluded.
						if ((this.bestLapTime.equals(this.lastLapTime)) && (!this.lastLapTime.equals("- -"))) {
							lastLap = lastLap.concat("*");
						}
						if (lastLap.equals("- -")) {
							lastLapTimeText.setText("-----");
						} else {
							lastLapTimeText.setText(lastLap);
						}
						if (this.bestLapTime.equals("- -")) {
							bestLapTimeText.setText("-----");
						} else {
							bestLapTimeText.setText(this.bestLapTime);
						}
						
						// Deltas arrive empty rather than as '- -' when absent.
						if (this.currentLapDelta.equals("")) {
							currentLapDeltaText.setText("-----");
						} else {
							currentLapDeltaText.setText(this.currentLapDelta);
						}
						
						if (this.lastLapDelta.equals("")) {
							lastLapDeltaText.setText("-----");
						} else {
							lastLapDeltaText.setText(this.lastLapDelta);
						}
						
						// Lap counts of 0 or -1 show dashes; otherwise the label reads, e.g., 'Lap
						// 3'.
						if ((this.lapCount.equals("0")) || (this.lapCount.equals("-1"))) {
							lapCountText.setText("-----");
						} else {
							lapCountText.setText("Lap " + lapCount);
						}
						
						// Drawables are rebuilt only when the DRS state changes; buildDashboard
						// and applySettings set lastDrsStatus to -1 so a fresh layout always
						// redraws.
						if (!drsStatus.equals(lastDrsStatus))
						{
							if ( drsStatus.equals("") || drsStatus.equals("0"))
							{
								drsIndicator.setVisibility(View.INVISIBLE);
								drsText.setVisibility(TextView.INVISIBLE);
							}
							else
							{
								drsIndicator.setVisibility(View.VISIBLE);
								drsText.setVisibility(TextView.VISIBLE);
								// 1 outlines the indicator in the display colour over the panel
								// colour, 2 fills it with the display colour; other nonzero values
								// show it with whatever background it already had.
								if (drsStatus.equals("1"))
								{
									GradientDrawable gd = new GradientDrawable();
									gd.setStroke(WidgetFactory.scaleWidth(3),AppSettings.displayColour);
									gd.setCornerRadius(WidgetFactory.scaleWidth(5));
									gd.setColor(AppSettings.panelColour);
									drsIndicator.setBackgroundDrawable(gd);
								}
								else if (drsStatus.equals("2"))
								{
									GradientDrawable gd = new GradientDrawable();
									gd.setStroke(WidgetFactory.scaleWidth(3),AppSettings.displayColour);
									gd.setCornerRadius(WidgetFactory.scaleWidth(5));
									gd.setColor(AppSettings.displayColour);
									drsIndicator.setBackgroundDrawable(gd);
								}
							}
							lastDrsStatus = drsStatus;
						}
						
						// Both flags 0 hides the label and meter; otherwise kersActive 1 labels it
						// KERS and any other value ERS.
						if (kersActive.equals("0") && ersActive.equals("0"))
						{
							kersText.setVisibility(TextView.INVISIBLE);
							kersMeter.setVisibility(RelativeLayout.INVISIBLE);
							kersMeterIndicator.setVisibility(RelativeLayout.INVISIBLE);
						}
						else
						{
							kersText.setVisibility(TextView.VISIBLE);
							kersMeter.setVisibility(RelativeLayout.VISIBLE);
							kersMeterIndicator.setVisibility(RelativeLayout.VISIBLE);
							if ( kersActive.equals("1"))
							{
								kersText.setText("KERS");
							}
							else
							{
								kersText.setText("ERS");
							}
							// kersCharge is a fraction; e.g. 0.5 with a 300 px meter gives 50 ×
							// 3.0 = 150 px of bar.
							int width = (int) ((Double.parseDouble(this.kersCharge) * 100) * (kersMeterWidth / 100.0D));
                            RelativeLayout.LayoutParams lld = (RelativeLayout.LayoutParams) kersMeterIndicator.getLayoutParams();
                            lld.width = width;
                            // With ersFlag 1 the bar is inset 6 scaled units from the top and
                            // bottom of the meter; otherwise it fills the meter's full height.
                            if ( ersFlag.equals("1"))
                            {
                                //inset the indicator inside the meter
                                int delta = toPixelsHeight(6);
                                lld.height = kersMeterHeight - (delta * 2);
                                lld.topMargin = kersMeterTop + delta;
                            }
                            else
                            {
                                lld.height = kersMeterHeight;
                                lld.topMargin = kersMeterTop;
                            }
                            kersMeterIndicator.setLayoutParams(lld);
						}
						
						// lapProgress is a fraction; e.g. 0.25 with a scale of 8.0 puts the marker
						// 200 px along, then the margin, one border pixel and the dash left offset
						// move it into the bar.
						int indicatorPos = (int) ((Double.parseDouble(this.lapProgress) * 100) * this.lapProgressScale);
						indicatorPos += margin + toPixelsHeight(1);
						indicatorPos += leftOffset;
                        RelativeLayout.LayoutParams lld = (RelativeLayout.LayoutParams) lapProgressIndicator.getLayoutParams();
                        lld.leftMargin = indicatorPos;
                        lapProgressIndicator.setLayoutParams(lld);
                        lapProgressIndicator.setVisibility(View.VISIBLE);
						
						// fuelLevel is a fraction; e.g. 0.4 with a 100 px meter gives a 40 px bar
						// whose top margin is 60 px plus fuelMeterTop, so it stays anchored at the
						// meter bottom and grows upward.
						int fuelHeight = (int) ((Double.parseDouble(this.fuelLevel) * 100) * (fuelMeterHeight / 100.0D));
                        lld = (RelativeLayout.LayoutParams) fuelMeterIndicator.getLayoutParams();
                        lld.height = fuelHeight;
						lld.topMargin = fuelMeterHeight - fuelHeight + fuelMeterTop;
                        fuelMeterIndicator.setLayoutParams(lld);
						positionText.setText(normalizeDash(positionValue));
					}
					// The shift light on the gear box runs in both modes. Reaching flashRpm plus
					// the offset restarts blinkStart, so the shift colour stays on while above it
					// and for at least 150 ms after rpm drops below.
					if (AppSettings.enableShiftLight == true)
					{
						if (Integer.parseInt(rpmValue) >= (flashRpm + flashOffset))
						{
							blinkStart = Calendar.getInstance();
						}
						if ((Integer.parseInt(rpmValue) < (flashRpm + flashOffset))
								&& (Calendar.getInstance().getTimeInMillis() - blinkStart.getTimeInMillis() >= 150))
						{
							GradientDrawable gd = new GradientDrawable();
							// With a visible border the stroke keeps the display colour; without
							// one it matches the fill, so no outline shows.
							if (( AppSettings.displayColour != AppSettings.backgroundColour) && (!AppSettings.hideBorders))
							{
								gd.setStroke(toPixelsWidth(3),AppSettings.displayColour);
							}
							else
							{
								gd.setStroke(toPixelsWidth(3),AppSettings.panelColour);
							}
							gd.setColor(AppSettings.panelColour);
							gd.setCornerRadius(toPixelsWidth(6));
							gearBackground.setBackgroundDrawable(gd);
						}
						else
						{
							GradientDrawable gd = new GradientDrawable();
							if (( AppSettings.displayColour != AppSettings.backgroundColour) && (!AppSettings.hideBorders))
							{
								gd.setStroke(toPixelsWidth(3),AppSettings.displayColour);
							}
							else
							{
								gd.setStroke(toPixelsWidth(3),AppSettings.shiftLightColour);
							}
							gd.setColor(AppSettings.shiftLightColour);
							gd.setCornerRadius(toPixelsWidth(6));
							gearBackground.setBackgroundDrawable(gd);
						}
					}
				}
			}
		} catch (Exception err)
		{
			//bad data can sometimes happen - just skip a frame
		}
		// Set even after an exception, so a bad frame never blocks later updates.
		firstData = true;
		lastDataTime = Calendar.getInstance();
	}

	/**
	 * Synchronized with onResume and the listener's exit block, so stopRequested and
	 * restartListener change together. It only asks the loops to stop; the thread ends after its
	 * current blocking call or sleep returns.
	 */
	protected synchronized void stopWork()
	{
		stopRequested = true;
		restartListener = false;
		try
		{
			// The multicast lock is only created in UDP mode; the catch also covers a lock that
			// was never assigned.
			if ( AppSettings.connectionType == 1)
			{
				if ( multicastLock.isHeld())
				{
					multicastLock.release();
				}
			}
		}
		catch (Exception err)
		{
			
		}
	}
	
	//set screen scale, store it in app settings, and redraw the dashboard
	protected void setScreenScale(int newSize)
	{
		// A repeat of the current index or any index past the end of screenWidths is ignored, so
		// with ten sizes the 10 allowed by increaseScreenScale is dropped.
		if ((newSize != AppSettings.screenScaleSize) && (newSize < screenWidths.size()))
		{
			// Starts the one-second debounce checked by increaseScreenScale and
			// decreaseScreenScale.
			lastScaleTime = Calendar.getInstance();
			AppSettings.screenScaleSize = newSize;

			// Set the scale value in the persistent store and redraw the dashboard
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			// Stored as a string, the same way finishIntro stores its value.
			editor.putString("screenScaleSize", Integer.toString(newSize));
			editor.commit();

			//remove everything
			for( int i = rootLayout.getChildCount() - 1; i >= 0; i -- )
			{
				// Every child goes, the banner included, so buildDashboard creates a new one sized
				// for the new layout.
				rootLayout.removeViewAt(i);
			}
			
			selectScreenSize();
			// The main background panel is added before the other views so it sits beneath them;
			// buildDashboard keeps that panel but never creates it.
			WidgetFactory.addPanel(rootLayout,this,MainActivity.dashWidth,MainActivity.dashHeight,leftOffset,bottomOffset,"MainBackground");
			buildDashboard();
		}
	}
	
	/**
	 * Runs on the listener thread. Returns true only for a packet that starts with messagePrefix
	 * and ends in END, even if its fields fail to parse. DataError messages count toward a
	 * reconnect after ten; anything else, including null or empty input, counts as a miss. Error
	 * and miss states post updateRunnable only when dataState changes, while good packets post
	 * only when firstData shows no update is queued.
	 */
	protected boolean parsePacket(String packet)
	{
		boolean bReturn = false;
		try
		{
			if (( packet != null) && (!packet.isEmpty()))
			{
				if (( packet.startsWith(messagePrefix)) && (packet.contains("DataError")))
				{
					dataError = true;
					missedReads = 0;
					errorCount ++;
					if ( errorCount == 10)
					{
						reconnect = true;
						errorCount = 0;
						if ( dataState != 2)
						{
							handler.post(updateRunnable);
							dataState = 2;
						}
					}					
				}
				else if (( packet.startsWith(messagePrefix)) && packet.endsWith("END"))
				{
					try
					{
						// Columns are fixed: the type digit is at index 18, the speed, gear, rpm
						// and current-lap fields shared by every type occupy 19 to 40, and columns
						// 41 to 76 hold different fields per type.
						packetType = Integer.parseInt(packet.substring(18,19).trim());
						//only update if not the same type of packet
						if ( packetType != lastPacketType)
						{
							lastPacketType = packetType;
							speedPrimary = packet.substring(19,22).trim();
							speedSecondary = packet.substring(22,25).trim();
							gearValue = packet.substring(25,26).trim();
							rpmValue = packet.substring(26,31).trim();
							currentLapTime = packet.substring(31,41).trim();
						    // Type 1 carries fuel in both units, last lap, lap count and the
						    // KERS/ERS flags and charge.
						    if ( packetType == 1)
							{
	                            fuelPrimary = packet.substring(41,47).trim();
	                            fuelSecondary = packet.substring(47,53).trim();						          
	                            lastLapTime = packet.substring(53,65).trim();
	                            lapCount = packet.substring(65,69).trim();						                        
    						    kersActive = packet.substring(69,70).trim();						      
                                ersActive = packet.substring(70,71).trim();
                                kersCharge = packet.substring(71,77).trim();							  
							}
                    		else	if ( packetType == 2)
                            {
                                // Type 2 carries best lap, max rpm, position, previous-lap fuel,
                                // DRS, the flash flag, ersFlag and lap progress.
                                bestLapTime = packet.substring(41,53).trim();						                        
                                String maxRpmText = packet.substring(53,58).trim();
                                // A blank max rpm resets every threshold to 99999. Otherwise,
                                // e.g., 8000 gives ledEndRpm and flashRpm 7680, ledShiftRpm 7840,
                                // and ledStartRpm 8000 times the configured start fraction, all
                                // rounded.
                                if (maxRpmText.equals("")) {
                                    ledStartRpm = 99999;
                                    ledEndRpm = 99999;
                                    ledShiftRpm = 99999;
                                    flashRpm = 99999;
                                } else {
                                    float maxRpm = Float.parseFloat(maxRpmText);
                                    ledStartRpm = (Math.round(maxRpm * AppSettings.rpmStartFraction));
                                    ledEndRpm = (Math.round(maxRpm * 0.96F));
                                    ledShiftRpm = (Math.round(maxRpm * 0.98F));
                                    flashRpm = (Math.round(maxRpm * 0.96F));
                                }

                                positionValue = packet.substring(58,63).trim();						                        
                                fuelLastLapPrimary = packet.substring(63,68).trim();
                                drsStatus = packet.substring(68,69).trim();						                        
                                flashEnabled = packet.substring(69,70).trim();																	
                                ersFlag = packet.substring(70,71).trim();
                                lapProgress = packet.substring(71,77).trim();							  							
								
							}
                    		else	if ( packetType == 3)
                            {
                                // Type 3 carries both lap deltas, fuel level, previous-lap fuel in
                                // the second unit, fuel laps and the lap value.
                                currentLapDelta = packet.substring(41,49).trim();
                                lastLapDelta = packet.substring(49,57).trim();
                                fuelLevel = packet.substring(57,63).trim();
                                fuelLastLapSecondary = packet.substring(63,68).trim();
                                fuelLaps = packet.substring(68,73).trim();
                                lapValue = packet.substring(73,77).trim();
							}
                    		// Posting only while firstData is true keeps at most one update
                    		// queued; updateDisplay re-arms it when it runs.
                    		if (firstData)
                    		{
                    			firstData=false;
                    			handler.post(updateRunnable);
                    			dataState = 1;
                    		}
                    		
						}						
					}
					catch(Exception err)
					{
						//bad data error - just wait for next packet
					}
					// A well-framed packet clears both error counters even when slicing its fields
					// failed.
					dataError = false;
					bReturn = true;
					missedReads = 0;
					errorCount = 0;
				}
				else
				{
					// A packet without the expected prefix, e.g. one carrying a different computer
					// name under a UDP filter, counts as a miss.
					dataError = false;
					errorCount = 0;
					missedReads ++;
					// On the tenth miss in a row the counter restarts, the UI is asked once to
					// rebuild with the connection message, and clearing socketActive ends the TCP
					// and USB read loops.
					if ( missedReads == 10)
					{
						reconnect = true;
						missedReads = 0;
						socketActive = false;
						if ( dataState != 3)
						{
							handler.post(updateRunnable);
							dataState = 3;
						}
					}
				}				
			}
			else
			{
				// Null or empty input, as readLine gives once a stream has closed, counts as a
				// miss in the same way.
				dataError = false;
				errorCount = 0;
				missedReads ++;
				if ( missedReads == 10)
				{
					reconnect = true;
					missedReads = 0;
					socketActive = false;
					if ( dataState != 3)
					{
						handler.post(updateRunnable);
						dataState = 3;
					}
				}
			}							

		}
		catch(Exception err)
		{
		}
		return bReturn;
	}

	protected void showIntro()
	{
	 	// Any stored value other than mainScreenState, including none on a fresh install, builds
	 	// the white intro page. Rows stack from the top with gaps of half a box height, a box
	 	// being one eleventh of the short screen side, and the two longer texts get double height.
	 	if ( AppSettings.startScreenDisplayed != mainScreenState)  //check for first time user
    	{
            View viewRef = findViewById(R.id.main).getRootView();
        	viewRef.setBackgroundColor(Color.parseColor("#ffffff"));
			    	    		
    		int leftMargin = WidgetFactory.scaleWidthAlt(40);
    		int boxWidth = WidgetFactory.scaleWidthAlt(1920) - (2 * leftMargin);
    		// E.g. a 1080 px short side gives 98 px boxes and 49 px gaps.
    		int boxHeight = (int) (MainActivity.screenShortSide / 11D);
    		int topOffset = boxHeight;
    		int gap = (int) (boxHeight / 2D);
        	WidgetFactory.addGauge(rootLayout, this, "Fast Dash for Assetto Corsa", "", boxWidth, boxHeight, leftMargin, topOffset, "Intro", WidgetFactory.scaleWidthAlt(60));
        	topOffset = topOffset + boxHeight + gap;
        	WidgetFactory.addGauge(rootLayout, this, "Thank you for installing Fast Dash for Assetto Corsa.", "", boxWidth, boxHeight, leftMargin, topOffset, "Intro", WidgetFactory.scaleWidthAlt(40));
        	topOffset = topOffset + boxHeight + gap;
        	WidgetFactory.addGauge(rootLayout, this, "Visit www.racedash.example to download the latest version of Fast Dash Assetto Corsa Server v1.1 and for help using the Fast Dash application.", "", boxWidth, boxHeight * 2, leftMargin, topOffset, "IntroRed", WidgetFactory.scaleWidthAlt(40));
        	topOffset = topOffset + (2 * boxHeight) + gap;
        	WidgetFactory.addGauge(rootLayout, this, "You can access the settings menu at any time by long pressing the screen.", "", boxWidth, boxHeight * 2, leftMargin, topOffset, "Intro", WidgetFactory.scaleWidthAlt(40));
        	topOffset = topOffset + (2 * boxHeight) + gap;
        	int buttonWidth = WidgetFactory.scaleWidthAlt(260);
        	// Centres the OK button: half of the full scaled width minus the button's own width.
        	leftMargin = (int) ( (WidgetFactory.scaleWidthAlt(1920) - WidgetFactory.scaleWidthAlt(260)) / 2D) ;
        	WidgetFactory.addGauge(rootLayout, this, "OK", "", buttonWidth, boxHeight, leftMargin, topOffset, "IntroButton", WidgetFactory.scaleWidthAlt(50));
			// The button is found by its tag; clicking it stores the dismissal and switches to the
			// dashboard.
			TextView tv = findViewById(R.id.main).findViewWithTag("IntroButton");
			tv.setOnClickListener(new View.OnClickListener() 	{
    			 @Override
    			 public void onClick(View v)
    			 {
    				 finishIntro(); 
    			 }
    	    	}); 
        }
        else
        {
    		showDashboard();     		
        }			
	}
	
	protected void finishIntro()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Persisting mainScreenState as a string marks the intro as seen.
		editor.putString("startScreenDisplayed", Integer.toString( mainScreenState));
    	editor.commit();
    	showDashboard();		
	}
	
	protected void showDashboard()
	{
        View viewRef = findViewById(R.id.main).getRootView();
    	// Restores the black background the intro replaced, then reloads settings and rebuilds the
    	// dash.
    	viewRef.setBackgroundColor(Color.parseColor("#000000")); //set this back
		applySettings();
	    buildDashboard();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

        // Starting true means that until the intro is dismissed every key, including back, is
        // consumed here and never passed on.
        boolean handled = true;
    	if ( AppSettings.startScreenDisplayed == mainScreenState)
    	{
	    	int action = event.getAction();
	        int keyCode = event.getKeyCode();
	        switch (keyCode) {
	            // Volume up lowers the scale index toward index 0, the largest dash; volume down
	            // moves toward smaller sizes.
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            	if (action == KeyEvent.ACTION_DOWN) {
	                    decreaseScreenScale();
	            	}
	                break;
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	if (action == KeyEvent.ACTION_DOWN) {
	                    increaseScreenScale();
	            	}
	                break;
	            default:
	                handled = super.dispatchKeyEvent(event);
	                break;
	        }
        }
    	return handled;
	}	
	
	protected void openSettings()
	{
		// Stops the listener before leaving; onResume restarts it and rebuilds with the new
		// settings.
		stopWork();
		Intent goPrefs = new Intent(this, PrefsActivity.class);
		startActivity(goPrefs);		                       		
	}
    
	protected void applySettings()
	{
        //read in latest settings
		AppSettings.loadSettings(this);
        //reset for receiving data
        resetData();
        // -1 matches no real DRS value or packet type, forcing a DRS redraw and accepting the
        // first packet whatever its type.
        lastDrsStatus = "-1";
        lastPacketType = -1;
        //setup orientation
		if ( AppSettings.screenOrientation == 1)
		{
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if ( AppSettings.screenOrientation == 2)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
        //set up the wifi lock for udp
		if ( AppSettings.connectionType == 1)
		{
			// UDP mode takes the multicast lock so the Wi-Fi stack passes multicast traffic to the
			// socket; stopWork releases it.
			WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE); 
			multicastLock = wifiManager.createMulticastLock("fastdash"); 
			multicastLock.acquire(); 
		}
		
		AppSettings.pendingScreenIndex = -1;
		
		if ( rootLayout != null )
		{
			// When rootLayout exists the main background is added again and the banner, if
			// present, is raised above it.
			WidgetFactory.addPanel(rootLayout,this,MainActivity.dashWidth,MainActivity.dashHeight,leftOffset,bottomOffset,"MainBackground");
			if (findViewById(R.id.main).findViewWithTag("Ad") != null) {
				adView.bringToFront();
			}
		}

		//shift light timer
		Calendar cal1 = Calendar.getInstance();
    	// Timers set a day in the past make the first shift-light, LED and scale-debounce checks
    	// see plenty of elapsed time; all of these fields share this one Calendar object.
    	cal1.add(Calendar.DAY_OF_YEAR, -1);
    	blinkStart = cal1;
    	RpmLedUpdater.shiftCheckTime = cal1;
    	RpmLedUpdater.flashToggleTime = cal1;
    	RpmLedUpdater.sweepStepTime = cal1;
    	RpmLedUpdater.sweepStep = 0;

    	//screen scaling delay timer
    	lastScaleTime = cal1;
    	
    	//set up gradients
    	RpmLedUpdater.applyColorScheme(AppSettings.rpmColourMode);
    	
    	//set message prefix used to receive data
    	if ( AppSettings.connectionType == 1) //udp.  See if we are filtering or not
    	{
    		// With a filter name set, only packets whose prefix includes the padded computer name
    		// are accepted; TCP and USB use the bare prefix.
    		if ( AppSettings.udpComputerName.equals(""))
    		{
    			messagePrefix = "SAT";
    		}
    		else
    		{
    			messagePrefix = "SAT" + AppSettings.getPaddedComputerName();
    		}
    	}
    	else
    	{
    		messagePrefix = "SAT";
    	}
    	
    	//calculate shift light offset
    	try
    	{
    		// A non-numeric offset setting falls back to 0; a negative one lowers the shift
    		// threshold.
    		flashOffset = Integer.parseInt(AppSettings.shiftLightOffsetRpm);
    	}
    	catch(Exception err)
    	{
    		flashOffset = 0;
    	}
    }
	
    /**
     * Rpm added to flashRpm before the shift light triggers.
     */
    private int flashOffset;
    /**
     * Last time rpm was at or above the shift threshold, driving the 150 ms hold in updateDisplay.
     */
    private Calendar blinkStart;
    /**
     * Time of the last applied size change, for the one-second debounce.
     */
    private Calendar lastScaleTime;
    /**
     * Gear box background whose drawable the shift light swaps.
     */
    private View gearBackground;
    /**
     * Moving marker inside the lap progress bar; only the full layout creates it.
     */
    private View lapProgressIndicator;
    
	protected void computeScreenSizes()
	{
    	// Takes the laid-out root size and orders the sides so the long side is always the width,
    	// even if measured in portrait.
    	screenLongSide = rootLayout.getWidth();
    	screenShortSide = rootLayout.getHeight();
    	if ( screenShortSide > screenLongSide)
    	{
    		screenLongSide = rootLayout.getHeight();
    		screenShortSide = rootLayout.getWidth();
    	}    	
    	//minimum pixel sizes that the dashboard has to keep
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	// Minimum dash size is 371 by 58 density-independent pixels, e.g. 742 by 116 px at density
    	// 2.0.
    	int minWidth = (int) (371 * metrics.density);
    	int minHeight = (int) (58 * metrics.density);
    	
    	//shrink the dash while it still meets the minimum sizes
    	int lastWidth1 = screenLongSide;
    	int lastHeight1 = screenShortSide;
    	// Each pass shrinks the width by 20 px and derives the height from the screen's aspect
    	// ratio. It stops when either side drops below 60 percent of the screen, when 62 percent
    	// of the width plus half the width given up falls below minWidth, or when 32.037 percent
    	// of the height falls below minHeight.
    	while ((lastWidth1 >= (screenLongSide * 0.60)) && (lastHeight1 >= (screenShortSide * 0.60)) &&
    			(((int) (lastWidth1 * 0.62 + (screenLongSide - lastWidth1) / 2 )) >= minWidth) &&
    				((int) (lastHeight1 * 0.32037D)) >= minHeight)
    	{
    		//decrement size by 20 pixels
    		lastWidth1 = lastWidth1 - 20;   
    		lastHeight1 = (int) ((screenShortSide / (screenLongSide * 1D)) * lastWidth1);
    	}
    	// The loop ends on the first width that fails, one step below the smallest allowed one.
    	lastWidth1 = lastWidth1 + 20;
    	
    	//build the list of valid screen sizes
    	screenWidths.clear();
    	screenHeights.clear();
    	
    	screenWidths.add(screenLongSide);
    	screenHeights.add(screenShortSide);
    	
    	// A range of 20 px or less keeps only the full-size entry. Otherwise nine equal steps
    	// follow, e.g. 1920 by 1080 with smallest width 1200 gives step 80, widths 1920, 1840 down
    	// to 1200 and heights 1080, 1035 down to 675.
    	if (((screenLongSide - lastWidth1)) > 20)
    	{
    		int widthStep = (int) ((screenLongSide - lastWidth1) / 9D);
    		for ( int i = 1; i < 10; i ++)
    		{
    			screenWidths.add(screenLongSide - (i * widthStep)); 
    			screenHeights.add(((int) ((screenLongSide - (i * widthStep)) * (screenShortSide / (screenLongSide * 1D)))));  
    		}
    	}
    	
    	// Picks the stored size now so dashWidth is nonzero before showIntro runs.
    	selectScreenSize();
    	    	
	}
	
	protected void selectScreenSize()
	{
    	int scaleSetting = AppSettings.screenScaleSize;
    	
    	//defend against bad scale settings
    	if ( scaleSetting >= screenWidths.size())
    	{
    		// A stored index past the list, e.g. on a screen that offers only one size, falls back
    		// to full size.
    		scaleSetting = 0;
    	}
    	
    	dashWidth = screenWidths.get(scaleSetting);
    	dashHeight = screenHeights.get(scaleSetting);
    	
		// The dash is pinned to the bottom of the screen and centred horizontally; e.g. a 1600×900
		// dash on 1920×1080 gets bottomOffset 180 and leftOffset 160.
		bottomOffset = MainActivity.screenShortSide - MainActivity.dashHeight;
		leftOffset = (MainActivity.screenLongSide - MainActivity.dashWidth) / 2;
	}
	
	protected void buildDashboard()
	{
        try
        {
			// Nothing happens until computeScreenSizes has set a size. Otherwise every view is
			// rebuilt from the current dash size and settings, each reference is fetched again by
			// tag, the connection message is shown, and the banner is added if missing; an
			// exception leaves the layout partly built until the next call.
			if ( dashWidth != 0)
			{
                //build the dashboard based on current layout
                lastDrsStatus = "-1";  //forces the DRS indicator to be redrawn
				margin = toPixelsWidth(20);
				int topOffset1 = toPixelsWidth(10); //a little offset from the top
				int leftOffset1 = margin + leftOffset;
				int rowTop = topOffset1 + bottomOffset;

				//rpm area height
				int rpmSize = toPixelsWidth(120);
				
				// Below the LED panel and its two margins, the height splits into five rows with
				// five margins; e.g. height 1080, margin 20 and LED size 120 give rows of 164 px,
				// and spareHeight keeps any pixels lost to truncation, here 0.
				int boxHeight1 = (int) ((dashHeight - ((margin * 2) + rpmSize) - (margin * 5)) / 5D);
				int spareHeight = dashHeight - ((margin * 2) + rpmSize) - (boxHeight1 * 5) - (margin * 5);
								
                //remove everything apart from the ad and the main background
				for( int i = rootLayout.getChildCount() - 1; i >= 0; i -- )
				{
					String myTag = (String) rootLayout.getChildAt(i).getTag();
					if ( myTag == null)
					{
						rootLayout.removeViewAt(i);
					}
					else
					{
						if (!(myTag.equals("Ad")) && !(myTag.equals("MainBackground")))
						{
							rootLayout.removeViewAt(i);	
						}
					}
				}

				// Twelve LEDs with eleven equal gaps fill the width less one margin; e.g. width
				// 1920, LED 120, margin 20 gives 41 px gaps, and the 9 px left by truncation is
				// halved to 4 to centre the row.
				int spaceBetweenRpm = (int) ( (dashWidth - margin - (rpmSize * 12)) / 11D);
				int rpmLeftOffset = (dashWidth - ((rpmSize * 12)+ (spaceBetweenRpm * 11) + margin));
				if ( rpmLeftOffset > 0)
				{
					rpmLeftOffset = (int) (rpmLeftOffset / 2D);
				}
				else
				{
					rpmLeftOffset = 0;
				}
				//background
				WidgetFactory.addPanel(rootLayout,this,dashWidth,(margin + rpmSize + spareHeight),leftOffset,bottomOffset,"RpmMeterBackground");

				// The first LED is inset from the dash's left edge by topOffset1 plus the centring
				// offset.
				int rpmLeft = topOffset1 + rpmLeftOffset + leftOffset;
				// LEDs sit in the middle of any spare height.
				int rpmTop = rowTop + (int) (spareHeight / 2D);
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm0");
    			rpmLed0 = findViewById(R.id.main).findViewWithTag("Rpm0");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm1");
    			rpmLed1 = findViewById(R.id.main).findViewWithTag("Rpm1");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm2");
    			rpmLed2 = findViewById(R.id.main).findViewWithTag("Rpm2");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm3");
    			rpmLed3 = findViewById(R.id.main).findViewWithTag("Rpm3");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm4");
    			rpmLed4 = findViewById(R.id.main).findViewWithTag("Rpm4");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm5");
    			rpmLed5 = findViewById(R.id.main).findViewWithTag("Rpm5");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm6");
                rpmLed6 = findViewById(R.id.main).findViewWithTag("Rpm6");
    			
    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm7");
                rpmLed7 = findViewById(R.id.main).findViewWithTag("Rpm7");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm8");
                rpmLed8 = findViewById(R.id.main).findViewWithTag("Rpm8");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm9");
                rpmLed9 = findViewById(R.id.main).findViewWithTag("Rpm9");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm10");
                rpmLed10 = findViewById(R.id.main).findViewWithTag("Rpm10");

    			rpmLeft = rpmLeft + rpmSize + spaceBetweenRpm;
    			WidgetFactory.addBackground(rootLayout,this,rpmSize,rpmSize,rpmLeft,rpmTop,"Rpm11");   				
                rpmLed11 = findViewById(R.id.main).findViewWithTag("Rpm11");
                			
    			// Top of the area below the LED panel, where the connection message is placed.
    			int firstRpmLine = margin + rpmSize + spareHeight;

                //add a message:
                String messageString = "";
                // The message reflects the connection setting: 1 is labelled UDP, 2 TCP, and any
                // other value USB.
                if ( AppSettings.connectionType == 1)
        		{
                	if ( AppSettings.udpComputerName.equals(""))
                	{
                		messageString = "Connecting via UDP";
                	}
                	else
                	{
                		messageString = "Connecting via UDP - Filter: " + AppSettings.udpComputerName;     		
                	}
        		}
                else if ( AppSettings.connectionType == 2)
                {
                	if ( AppSettings.tcpIpAddress.equals(""))
                    {
                		messageString = "TCP mode: Please enter IP address";
                    }
                	else
                	{
                		messageString = "Connecting via TCP: " + AppSettings.tcpIpAddress;
                	}
                }
                else
                {
                	messageString = "Connecting via USB";
                }
                
        		WidgetFactory.addLabel(rootLayout,this,messageString,toPixelsWidth(1920),firstRpmLine,leftOffset,bottomOffset,"Message",toPixelsWidth(65));
        		messageText = findViewById(R.id.main).findViewWithTag("Message");
        		// updateDisplay removes this label and clears the flag on the first good data.
        		messageShown=true;

                // Works out to bottomOffset plus two margins, the LED size and spareHeight, i.e.
                // one margin below the LED panel.
                int secondGaugeVertical = margin - topOffset1 + rowTop + rpmSize + margin + spareHeight;
                int adTop;
                int adWidth;

                if (( AppSettings.displaySimpleMode) )
                {
                	// Simple layout: speed takes 62 percent of the width less two margins, its
                	// height ending at 68 percent of the dash; gear fills the rest to the right
                	// down to one margin above the bottom, and the banner goes under the speed
                	// box.
                	int speedWidth = (int) (dashWidth * 0.62) - (2 * margin);
                	int speedHeight = (int) (dashHeight * 0.68) - secondGaugeVertical + bottomOffset;
                    WidgetFactory.addGauge(rootLayout,this,"---","",speedWidth,speedHeight,leftOffset1,secondGaugeVertical,"SimpleSpeed", (int) (speedHeight * 0.7));
                    speedText = findViewById(R.id.main).findViewWithTag("SimpleSpeed");

                    adWidth = margin * 2 + speedWidth + leftOffset;
                    leftOffset1 = margin * 2 + speedWidth + leftOffset;
                    int gearWidth = (dashWidth - leftOffset1 - margin + leftOffset);
                    int gearHeight = dashHeight - secondGaugeVertical - margin + bottomOffset;
                    WidgetFactory.addGauge(rootLayout,this,"-","",gearWidth,gearHeight,leftOffset1,secondGaugeVertical,"SimpleGear",gearHeight);
                    gearText = findViewById(R.id.main).findViewWithTag("SimpleGear");
					// Looked up by the tag GearMain rather than the gauge's own tag SimpleGear;
					// the shift light recolours this view.
					gearBackground = findViewById(R.id.main).findViewWithTag("GearMain");

                    adTop = speedHeight + secondGaugeVertical;
                }
                else
                {
                    //speed and gear span three rows; position/lap, fuel and the lap timers are stacked on the right
                    int speedHeight = boxHeight1 * 3 + margin * 2;
                    // The lap progress bar starts one margin below the three-row speed box.
                    int lapProgressTop = secondGaugeVertical + speedHeight + margin;
                    // Full layout columns: speed takes 40 percent of the width, gear 19 percent,
                    // and the right column whatever remains after three margins.
                    int speedWidth = (int) (dashWidth * 0.4D);
		           
		            //speed
		            WidgetFactory.addGauge(rootLayout,this,"---","Speed",speedWidth,speedHeight,leftOffset1,secondGaugeVertical,"Speed",toPixelsWidth(380));
		            speedText = findViewById(R.id.main).findViewWithTag("Speed");
		            //put DRS and KERS within the speedo box
		            int speedInset = toPixelsWidth(30);
		            // DRS and KERS share one line near the bottom of the speed box, 71 scaled
		            // units above its lower edge.
		            int speedTopOffset = secondGaugeVertical + (speedHeight - toPixelsWidth(71));
		            int lineOffset = speedTopOffset + toPixelsHeight(11);
		            int drsWidth = (int) (toPixelsWidth(64) * 0.6D);  //reduce by 40%
		            int drsLeft = leftOffset1 + speedInset;
		            
		            WidgetFactory.addPanel(rootLayout,this,drsWidth,drsWidth,drsLeft,lineOffset,"DrsStatus");
		            drsIndicator = findViewById(R.id.main).findViewWithTag("DrsStatus");
		            int drsTextLeft = drsLeft + drsWidth + drsWidth / 6;
		            WidgetFactory.addGauge(rootLayout,this,"DRS","",(speedWidth/2),toPixelsWidth(64),drsTextLeft,speedTopOffset,"Drs",toPixelsWidth(42));   	
		            drsText = findViewById(R.id.main).findViewWithTag("Drs");
                    drsIndicator.setVisibility(View.INVISIBLE);
                    drsText.setVisibility(View.INVISIBLE);

            		int kersLeft = leftOffset1 + (speedWidth/2);
            		// The KERS meter is as tall as the DRS square; its width is what remains of
            		// the right half of the speed box after the inset and the 115-unit label.
            		kersMeterHeight = drsWidth; 
            	    kersMeterWidth = (speedWidth/2) - speedInset - toPixelsWidth(115);		    
            	    kersMeterTop = lineOffset;
            	    
                    WidgetFactory.addGauge(rootLayout,this,"","",toPixelsWidth(108),toPixelsWidth(64),kersLeft,speedTopOffset,"Kers",toPixelsWidth(42));   	
                    kersText = findViewById(R.id.main).findViewWithTag("Kers");
                    int kersMeterLeft = kersLeft + toPixelsWidth(115);
                    WidgetFactory.addPanel(rootLayout, this, kersMeterWidth,kersMeterHeight, kersMeterLeft,kersMeterTop, "KersMeter"); 
            		kersMeter = findViewById(R.id.main).findViewWithTag("KersMeter");
            		// The indicator starts at zero width; updateDisplay sets its width from
            		// kersCharge.
            		WidgetFactory.addPanel(rootLayout, this, 0,kersMeterHeight, kersMeterLeft,lineOffset, "KersMeterIndicator");
            		kersMeterIndicator = findViewById(R.id.main).findViewWithTag("KersMeterIndicator");

                    kersText.setVisibility(TextView.INVISIBLE);
                    kersMeter.setVisibility(RelativeLayout.INVISIBLE);
                    kersMeterIndicator.setVisibility(RelativeLayout.INVISIBLE); 
		            
		            //gear                                     
		            int gearLeft = margin * 2 + speedWidth + leftOffset;
    				int gearWidth = (int) (dashWidth * 0.19D);
		            WidgetFactory.addGauge(rootLayout,this,"-","Gear",gearWidth,speedHeight,gearLeft,secondGaugeVertical,"Gear",toPixelsWidth(380));
		            gearText = findViewById(R.id.main).findViewWithTag("Gear");
		            gearBackground = findViewById(R.id.main).findViewWithTag("GearMain");
		            
		            // Rpm readout overlaid on the bottom of the gear box.
		            WidgetFactory.addGauge(rootLayout,this,"----","",gearWidth,toPixelsWidth(80),gearLeft,secondGaugeVertical + (speedHeight - toPixelsWidth(84)),"Rpm",toPixelsWidth(60));
		            rpmText = findViewById(R.id.main).findViewWithTag("Rpm");
		            
                    adWidth = speedWidth + gearWidth + margin * 3 + leftOffset;
                    int rightColumnLeft = margin * 3 + speedWidth + gearWidth + leftOffset;
                    int rightColumnWidth = leftOffset + (dashWidth - rightColumnLeft - margin);

                    // Position and lap split the first right-hand row in two, with one margin
                    // between them.
                    int boxWidth1 = (int) ((rightColumnWidth - margin) / 2D);
		            WidgetFactory.addGauge(rootLayout,this,"---","Position",boxWidth1,boxHeight1,rightColumnLeft,secondGaugeVertical,"Position",toPixelsWidth(70));
		            positionText = findViewById(R.id.main).findViewWithTag("Position");
		            
		            int lapLeft = rightColumnLeft + boxWidth1 + margin; 
		            WidgetFactory.addGauge(rootLayout,this,"---","Lap",boxWidth1,boxHeight1,lapLeft,secondGaugeVertical,"Lap",toPixelsWidth(70));
		            lapText = findViewById(R.id.main).findViewWithTag("Lap");

		            //fuel row
		            int fuelRowTop = secondGaugeVertical + (margin + boxHeight1);
		            int fuelMeterWidth = toPixelsWidth(32); //width of levels
		            // The fuel meter is 80 percent of the row height, centred vertically; its
		            // indicator starts at zero height at the meter top and updateDisplay grows it
		            // from the bottom.
		            fuelMeterHeight = (int) (boxHeight1 * 0.8D); //80% of the height
		            fuelMeterTop = (int) ((boxHeight1 - fuelMeterHeight) / 2D) + fuelRowTop; //top of the meter, fills in from bottom to top
		            WidgetFactory.addPanel(rootLayout,this,rightColumnWidth,boxHeight1,rightColumnLeft,fuelRowTop,"MeterWrapper");
		            
		            WidgetFactory.addGauge(rootLayout,this,"---","Fuel",toPixelsWidth(192),boxHeight1,rightColumnLeft,fuelRowTop,"Fuel",toPixelsWidth(70));
		            fuelText = findViewById(R.id.main).findViewWithTag("Fuel");
		            int fuelMeterLeft = rightColumnLeft + toPixelsWidth(182);
		            WidgetFactory.addPanel(rootLayout, this, fuelMeterWidth,fuelMeterHeight, fuelMeterLeft,fuelMeterTop, "FuelMeter"); 
            		fuelMeter = findViewById(R.id.main).findViewWithTag("FuelMeter");
            		WidgetFactory.addPanel(rootLayout, this, fuelMeterWidth,0, fuelMeterLeft,fuelMeterTop, "FuelMeterIndicator");
            		fuelMeterIndicator = findViewById(R.id.main).findViewWithTag("FuelMeterIndicator");

		            int fuelLapsLeft = fuelMeterLeft + toPixelsWidth(83);
					WidgetFactory.addGauge(rootLayout,this,"---","Fuel Laps",toPixelsWidth(196),boxHeight1,fuelLapsLeft,fuelRowTop,"FuelLaps",toPixelsWidth(70));
		            fuelLapsText = findViewById(R.id.main).findViewWithTag("FuelLaps");

		            int prevLapLeft = fuelLapsLeft + toPixelsWidth(230);
					WidgetFactory.addGauge(rootLayout,this,"---","Prev Lap",toPixelsWidth(200),boxHeight1,prevLapLeft,fuelRowTop,"FuelLastLap",toPixelsWidth(70));				
		            fuelLastLapText = findViewById(R.id.main).findViewWithTag("FuelLastLap");
		            
		            //lap timers
		            int lapTimeTop = fuelRowTop + (margin + boxHeight1);
		            WidgetFactory.addGauge(rootLayout,this,"-----", "Current Lap Time", rightColumnWidth, boxHeight1, rightColumnLeft, lapTimeTop, "CurrentLapTime", toPixelsWidth(70));
		            currentLapTimeText = findViewById(R.id.main).findViewWithTag("CurrentLapTime");
		            
		            // Each lap-time row overlays a narrower label at its left edge for a delta or
		            // the lap count.
		            WidgetFactory.addGauge(rootLayout,this,"-----", "", toPixelsWidth(350), boxHeight1, rightColumnLeft + toPixelsWidth(10), lapTimeTop, "CurrentLapDelta", toPixelsWidth(60));
		            currentLapDeltaText = findViewById(R.id.main).findViewWithTag("CurrentLapDelta");		            

		            lapTimeTop = lapTimeTop + boxHeight1 + margin;
		            WidgetFactory.addGauge(rootLayout,this,"-----", "Last Lap Time", rightColumnWidth, boxHeight1, rightColumnLeft, lapTimeTop, "LastLapTime",toPixelsWidth(70));
		            lastLapTimeText = findViewById(R.id.main).findViewWithTag("LastLapTime");
		            		            
		            WidgetFactory.addGauge(rootLayout,this,"-----", "", toPixelsWidth(350), boxHeight1, rightColumnLeft + toPixelsWidth(10), lapTimeTop, "LastLapDelta", toPixelsWidth(60));
		            lastLapDeltaText = findViewById(R.id.main).findViewWithTag("LastLapDelta");
		            
		            lapTimeTop = lapTimeTop + boxHeight1 + margin;
		            WidgetFactory.addGauge(rootLayout,this,"-----", "Best Lap Time", rightColumnWidth, boxHeight1, rightColumnLeft, lapTimeTop, "BestLapTime", toPixelsWidth(70));
		            bestLapTimeText = findViewById(R.id.main).findViewWithTag("BestLapTime");
		            
		            WidgetFactory.addGauge(rootLayout,this,"-----", "", toPixelsWidth(350), boxHeight1, rightColumnLeft + toPixelsWidth(10), lapTimeTop, "BestLap", toPixelsWidth(60));
		            // The lap count label uses the BestLap tag; updateDisplay fills it with text
		            // such as 'Lap 3'.
		            lapCountText = findViewById(R.id.main).findViewWithTag("BestLap");

		            //lap progress bar under speed and gear
		            int progressWidth = speedWidth + gearWidth + margin;
		            int indicatorWidth2 = toPixelsWidth(16);
		            int progressBorder = toPixelsHeight(1);
		            int indicatorHeight = toPixelsHeight(22) - progressBorder * 2;
		            adTop = lapProgressTop + toPixelsHeight(22);
		            // Travel is the bar width less two border pixels and the marker width, spread
		            // over 100 percent; e.g. bar 1180 and marker 16 give 11.62 px per percent.
		            lapProgressScale = ((progressWidth - toPixelsHeight(2) - indicatorWidth2) / 100.0D);

		            WidgetFactory.addPanel(rootLayout,this,progressWidth,toPixelsHeight(22),leftOffset + margin,lapProgressTop,"LapProgress");  
		            // The marker is placed at the margin only; updateDisplay sets its real left
		            // margin before making it visible.
		            WidgetFactory.addPanel(rootLayout,this,indicatorWidth2,indicatorHeight,margin, lapProgressTop + progressBorder,"LapProgressIndicator"); 
		            lapProgressIndicator = findViewById(R.id.main).findViewWithTag("LapProgressIndicator");
		            lapProgressIndicator.setVisibility(View.INVISIBLE);
                }
                // The banner survives rebuilds, so it is created only when no view tagged Ad
                // exists, e.g. on the first build or after setScreenScale cleared everything.
                if (findViewById(R.id.main).findViewWithTag("Ad") == null)
				{
					adView = new AdView(this);
					adView.setTag("Ad");
			        adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					
			        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			        // The banner spans adWidth and runs from adTop down to the dash bottom.
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth,dashHeight - adTop + bottomOffset);
			        params.leftMargin = 0;
			        params.topMargin = adTop;
			        
			        rootLayout.addView(adView, params);
	
					// Start loading the ad in the background.
					adView.loadAd(adRequestBuilder.build());
				}
			}              
        }
        catch (Exception err)
        {
        	//problem drawing, just skip/ignore, we'll try again
        }
	}
	
	protected void resetData()
	{
        // Placeholders shown before packets arrive; numeric fields get '0' so updateDisplay's
        // parsing succeeds, and rpm thresholds of 99999 keep the shift light off.
        speedPrimary = "---";
        speedSecondary = "---";
        gearValue = "-";
        rpmValue = "0";
        currentLapTime = "-----";
        fuelPrimary = "---";
        fuelSecondary = "---";
        lapValue = "---";
        bestLapTime = "-----";
        lastLapTime = "-----";
        lapProgress = "0";
        fuelLaps = "---";
        positionValue = "---";
        lapCount = "0";
        ledStartRpm = 99999;
        ledEndRpm = 99999;
        ledShiftRpm = 99999;
        flashRpm = 99999;
        currentLapDelta = "-----";
        lastLapDelta = "-----";
        fuelLevel = "0";
        fuelLastLapPrimary = "---";
        fuelLastLapSecondary = "---";
        flashEnabled = "0";
        // An empty DRS status hides the indicator.
        drsStatus = "";
        kersActive = "0";
        ersActive = "0";
        ersFlag="0";
        kersCharge = "0";
	}
	
    public void startListener()
    {
    	// Counters are reset on the caller's thread before the new thread starts.
    	dataError=false;
    	missedReads = 0;
    	errorCount=0;
    	
    	Runnable listener = new Runnable()  
    	{				
			@Override
			public void run() {
				// A run that finds another listener still active returns at once; that listener's
				// exit block handles any pending restart.
				if (threadRunning == false)
				{
					threadRunning = true;
					// Makes the first display update rebuild the dashboard with the connection
					// message.
					reconnect = true;
					// Setting 3 listens on port 48692 for one client at a time, setting 2 connects
					// out to port 48682 and polls, and anything else receives UDP on port 48672.
					if ( AppSettings.connectionType == 3)
					{
					    while (!stopRequested) 
					    {	
					    	// Nothing is opened until the intro has been dismissed.
					    	if ( AppSettings.startScreenDisplayed == mainScreenState)
					    	{
					    		socketActive = true;
					    		ServerSocket servsock=null;
					    		Socket client=null;
						        try 
						        {
						      		servsock = new ServerSocket(48692);
						        	// accept waits at most 100 ms; a timeout is an IOException, so
						        	// the attempt sleeps 100 ms and the outer loop tries again.
						        	servsock.setSoTimeout(100);
						           	
						        	client =   servsock.accept();
							    	
							        client.setTcpNoDelay(true);
							        
							        DataInputStream in = new DataInputStream( client.getInputStream());
							        PrintStream output = new PrintStream(client.getOutputStream());
							        String input;
		
							        // Each line read is parsed and answered with '1'; the loop
							        // ends on stopRequested or when parsePacket clears
							        // socketActive after ten misses, such as null lines after the
							        // client disconnects.
							        while ( (!stopRequested) && (socketActive) ) 
							        {
		                                input = in.readLine();
		                          	    parsePacket(input);
							        	output.println("1");
							        }
	
						        } 
						        catch (IOException e) 
						        {
						        	try 
						        	{
						        		Thread.sleep(100);
						        	} 
						        	catch (InterruptedException e1)
						        	{	}
						        }
						        // Both sockets are closed after every attempt so the port can be
						        // bound again on the next pass.
						        try 
						        {
						        	servsock.close();
						        } 
						        catch (Exception e) 
						        {
						        	e.printStackTrace();
						        }
						        try 
						        {
						        	client.close();
						        } 
						        catch (Exception e) 
						        {
						        }
					    	}
					    }	
					}
					else if ( AppSettings.connectionType == 2)
					{
						//consecutive read failures, kept across connections
						int failCount = 0;
					    while (!stopRequested) 
					    {	
					    	if ( AppSettings.startScreenDisplayed == mainScreenState)
					    	{
						    	socketActive = true;
						    	Socket socket = new Socket();
						        try 
						        {
						        	// Reads wait at most 100 ms and the connect at most 3 s.
						        	socket.setSoTimeout(100);
									socket.setTcpNoDelay(true);
						            int timeoutMsec = 3000;
						            socket.connect(new InetSocketAddress(AppSettings.tcpIpAddress,48682),timeoutMsec);
						           	OutputStream oStream = socket.getOutputStream();
						           	boolean readSuccess = false;
							        while ( (!stopRequested) && (socketActive))
							        {
						       		    try
								        {        
								            // Polling: each cycle sends '1' and then waits for one
								            // reply line.
								            PrintWriter out = new PrintWriter(oStream,true);
								            out.println("1");
								            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
								            String messageStr = input.readLine();
							       	        parsePacket(messageStr);
					       	        		// Ten misses end this connection so the outer loop
					       	        		// reconnects.
					       	        		if ( missedReads == 10)
					       	        		{
					       	        			socketActive = false;
					       	        		}
					       	        		readSuccess = true;
					       	        		failCount = 0;
								        }
								        catch (Exception err)
								        {
									        failCount ++;
									        // Ten consecutive read failures drop the connection;
									        // if no read on it ever succeeded, a 20 ms pause
									        // precedes the retry.
									        if ( failCount == 10)
									        {
									        	//failure - break out of loop and re-connect
									        	socketActive = false;
									        	if ( readSuccess == false)
									        	{
										        	try 
										        	{
										        		Thread.sleep(20);
									        		} 
									        		catch (InterruptedException e1)
									        		{	}
									        	}
									        }
								        }
							        }
							        oStream.close();
						        } 
								catch (Exception e) 
						        {
						        }
								//see if we have time out.  if so, then we need to trigger a disconnect
								if ((firstData) && (dataState != 3))
						        {				
									long currentTime = Calendar.getInstance().getTimeInMillis();
									if ( (currentTime - lastDataTime.getTimeInMillis()) > staleMillis)
									{
							        	dataError = false;
							        	reconnect =true;
							        	firstData = false;
				                    	scheduleUpdate();
				                    	dataState = 3;			
									}
								}								
						        try 
						        {
						        	socket.close();
						        } 
						        catch (Exception e) 
						        {
						        }
					    	}
					    }	
					}
                    else
					{
                    	//UDP
						while(!stopRequested)
						{
							if ( AppSettings.startScreenDisplayed == mainScreenState)
					    	{
								DatagramSocket sock=null;
						    	try 
						    	{
							    	// A fresh socket with a 200 ms receive timeout; the whole
							    	// 80-byte buffer is converted to a string each time, not just
							    	// the bytes received.
							    	sock = new DatagramSocket(48672);
									sock.setSoTimeout(200);
							    	byte[] message = new byte[80];
							        DatagramPacket p = new DatagramPacket(message, message.length);
							        int receiveErrors = 0;
							        boolean processData=true;
							        boolean connected=false;
		                            while ((!stopRequested) && processData) 
							        {
							        	try 
							        	{
							        		sock.receive(p);
								            if (parsePacket(new String(message)))
								            {
								            	connected = true;
								            }
							        		receiveErrors = 0;
							        	} 
							        	catch (IOException e) 
							        	{
											// Until the first good packet on this socket, each
											// timeout also sleeps 2 s, so an idle link polls
											// slowly.
											if (!connected)
											{
												try 
												{
													Thread.sleep(2000);
												} 
												catch (InterruptedException e1)
												{
												}
											}
											receiveErrors ++;
									        //see if we have time out.  if so, then we need to trigger a disconnect
											if ( receiveErrors > 10)
											{
												if (( firstData ) &&  (dataState != 3))
										        {				
													long currentTime = Calendar.getInstance().getTimeInMillis();
													if ( (currentTime - lastDataTime.getTimeInMillis()) > staleMillis)
													{									
											        	dataError = false;
											        	reconnect =true;
											        	firstData = false;
							                    		scheduleUpdate();
							                    		dataState = 3;
														processData=false;
													}								
												}
											}
							        	}
					    		    }
							    } 
						    	catch (SocketException e) 
						    	{
						    		//see if we have time out.  if so, then we need to trigger a disconnect
									if (( firstData ) &&  (dataState != 3))
							        {				
										// A failure to open the socket takes the same stale check;
										// the outer loop then tries again at once.
										long currentTime = Calendar.getInstance().getTimeInMillis();
										if ( (currentTime - lastDataTime.getTimeInMillis()) > staleMillis)
										{									
								        	dataError = false;
								        	reconnect =true;
								        	firstData = false;
				                    		scheduleUpdate();
				                    		dataState = 3;
										}								
									}
						    	}
							    // The socket is closed after each session so the next pass can
							    // bind the port again.
							    try 
							    {
							        sock.close();
							    } 
							    catch (Exception e1) 
							    {
							    }
							    try 
							    {
							    	sock.disconnect();
							    } 
							    catch (Exception e) 
							    {
							    }
                    	  	}
						}
					}
		   
					// Synchronized with onResume and stopWork, so a resume during shutdown is
					// never lost: either it runs first and sets restartListener, which this block
					// acts on, or it runs after and finds threadRunning false.
					synchronized (MainActivity.this)
					{
						stopRequested =false;
						threadRunning = false;
						if ( restartListener)
						{
							restartListener = false;
							startListener();
						}
					}
				}
			}
		};
    	
    	Thread t = new Thread(listener);
    	t.start();
    }
    
    protected void scheduleUpdate()
    {
    	// Lets the listener threads queue updateDisplay on the UI thread through the shared
    	// handler.
    	handler.post(updateRunnable);
    }
    
    protected void increaseScreenScale()
    {
    	// Size changes are debounced to one per second; raising the index picks a smaller dash,
    	// capped at 10, and setScreenScale rejects indices past the list.
    	if ((Calendar.getInstance().getTimeInMillis() - lastScaleTime.getTimeInMillis()) > 1000)
    	{
    		int scale = AppSettings.screenScaleSize + 1;
    		if ( scale > 10)
    		{
    			scale = 10;
    		}
    		setScreenScale(scale);
    	}
    	
    }
    
    protected void decreaseScreenScale()
    {
    	// Lowering the index picks a larger dash, stopping at index 0, the full screen.
    	if ((Calendar.getInstance().getTimeInMillis() - lastScaleTime.getTimeInMillis()) > 1000)
    	{
    		int scaleSize = AppSettings.screenScaleSize;
    		scaleSize--;
    		if ( scaleSize < 0)
    		{
    			scaleSize=0;
    		}
    		setScreenScale(scaleSize);
    	}
    	
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//lock to landscape
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
	        // Sensor landscape is requested only where the SDK check allows it; applySettings
	        // later applies the configured orientation.
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		//set up last received data to now
		lastDataTime = Calendar.getInstance();
		
        AppSettings.loadSettings(this);
		
		setContentView(R.layout.activity_main);  
        final View mainView = findViewById(R.id.main);
    	mainView.getRootView().setBackgroundColor(Color.parseColor("#000000")); //set this back
		// Sizes are known only after the first layout pass; the listener removes itself so sizes
		// and the intro are set up once.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		     @Override
		     public void onGlobalLayout()
		     {
		    	 mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	rootLayout = findViewById(R.id.main);
		    	
				//create all the screen sizes that could be selected now that we know how big the window can be
		    	computeScreenSizes();
		    	showIntro();		    	
		     }
	    });

		scaleGestureDetector = new ScaleGestureDetector(this, new DashScaleListener());
	}

	/**
	 * Pinching in (scale factor below 1) shrinks the dash and spreading enlarges it; every scale
	 * event cancels a pending long press so a pinch never opens settings.
	 */
	public class DashScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if ( AppSettings.startScreenDisplayed == mainScreenState ) {
				if (1 > detector.getScaleFactor()) {
					increaseScreenScale();
				} else if (detector.getScaleFactor() > 1) {
					decreaseScreenScale();
				}
				longPressHandler.removeCallbacks(longPressRunnable);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			longPressHandler.removeCallbacks(longPressRunnable);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			longPressHandler.removeCallbacks(longPressRunnable);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
    
    @Override
    public void onDestroy ()
    {
		super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
			case R.id.action_settings:
				openSettings();
				return true;
			case R.id.action_quit:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    public synchronized void onResume() 
    {
    	super.onResume();
		//see if the application preferences have changed
		AppSettings.loadSettings(this);
    	//only do stuff if screen size has been computed
    	if (( dashWidth != 0) &&  (AppSettings.startScreenDisplayed == mainScreenState))
    	{
    		showDashboard();
    	}
		// Resetting dataState lets the next error or reconnect state post an update again.
		dataState = 0;
    	// A listener still looping normally is left running as it is.
    	if ( threadRunning == false) 
    	{
    		stopRequested=false;
    		startListener();
    	}
    	// A listener still ending after a stop starts the next one as it exits.
    	restartListener = stopRequested;
    }
        
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	// Stopping here means the listener also stops when settings open or the app goes to the
    	// background.
    	stopWork();
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Holding for one second opens settings unless the finger lifts first or a pinch
				// cancels it.
				longPressHandler.postDelayed(longPressRunnable, 1000);
				break;
			case MotionEvent.ACTION_UP:
				longPressHandler.removeCallbacks(longPressRunnable);
				break;
		}
		// Every event also goes to the scale detector, and returning true keeps the rest of the
		// gesture coming here.
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * UI-thread handler that delays longPressRunnable.
	 */
	final Handler longPressHandler = new Handler();
	Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Ignored while the intro is showing.
			if ( AppSettings.startScreenDisplayed == mainScreenState ) {
				openSettings();
			}
		}
	};

}
