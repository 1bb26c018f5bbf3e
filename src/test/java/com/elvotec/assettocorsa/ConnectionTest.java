package com.elvotec.assettocorsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dash fed through the app's real sockets, the telemetry sender stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/**
	 * Values for all three packet types. Primary values are what the metric dash shows and
	 * secondary ones the imperial dash. count=30 is ten rotations of the three types.
	 */
	private static final String[] LAP = {"speedPrimary=187", "speedSecondary=116", "gearValue=5", "rpmValue=9100",
		"currentLapTime=1:23.456", "fuelPrimary=34.5", "fuelSecondary=9.1", "lastLapTime=1:22.001", "lapCount=4",
		"kersActive=1", "ersActive=0", "kersCharge=0.5", "bestLapTime=1:22.001", "maxRpm=10000", "positionValue=3",
		"fuelLastLapPrimary=2.4", "drsStatus=2", "flashEnabled=0", "ersFlag=0", "lapProgress=0.5",
		"currentLapDelta=-0.312", "lastLapDelta=+0.105", "fuelLevel=0.5", "fuelLastLapSecondary=0.6", "fuelLaps=14",
		"lapValue=4/10", "count=30"};

	/**
	 * Mode first, then LAP, then the extras. The sender keeps the last value per key, so an extra
	 * such as count=10 overrides LAP's.
	 */
	private static String[] send(String mode, String... more) {
		String[] args = new String[1 + LAP.length + more.length];
		args[0] = mode;
		System.arraycopy(LAP, 0, args, 1, LAP.length);
		System.arraycopy(more, 0, args, 1 + LAP.length, more.length);
		return args;
	}

	/** Runs the sender with the lap's values until the dash shows all three packet types, then lets it finish. */
	private static void sendLap(MainActivity activity, String speed, String mode, String... more) throws Throwable {
		Dash.Sender sender = new Dash.Sender(send(mode, more));
		// Speed is checked for null first because the dash can be rebuilt while waiting. Lap,
		// BestLap and BestLapTime come from different packet types, so all three must have
		// arrived.
		Dash.waitFor("the lap's values", () -> Dash.view(activity, "Speed") != null
				&& Dash.text(activity, "Speed").equals(speed) && Dash.text(activity, "Lap").equals("4/10")
				&& Dash.text(activity, "BestLap").equals("Lap 4") && Dash.text(activity, "BestLapTime").equals("1:22.001"));
		// Waits until every counted packet has gone out, with the looper still running.
		sender.finish();
	}

	/** Connects to the app's USB port, sends nothing, and counts the answers until the app closes the connection. */
	private static int usbAnswersUntilClosed() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			assertTrue("the app never took the connection", System.currentTimeMillis() < end);
			try (Socket peer = new Socket("127.0.0.1", 48692)) {
				peer.setSoTimeout(5000);
				// Nothing is ever sent, so the app reads only end of stream.
				peer.shutdownOutput();
				BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
				int answers = 0;
				// At most 100 answers, so a dash that never closes still ends the count.
				while (answers < 100 && in.readLine() != null) {
					answers++;
				}
				// A connection closed with no answer was not yet served by the app; try again.
				if (answers > 0) {
					return answers;
				}
			} catch (SocketException e) {
				// Refused or reset between the app's 100 ms accept timeouts.
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void udpValuesReachTheDashInMetricAndImperial() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash();
		MainActivity activity = controller.get();
		assertEquals("Connecting via UDP", Dash.text(activity, "Message"));
		sendLap(activity, "187", "udp");
		// The message goes once packets arrive.
		assertNull(Dash.view(activity, "Message"));
		assertEquals("5", Dash.text(activity, "Gear"));
		assertEquals("9100", Dash.text(activity, "Rpm"));
		assertEquals("3", Dash.text(activity, "Position"));
		assertEquals("34.5", Dash.text(activity, "Fuel"));
		assertEquals("14", Dash.text(activity, "FuelLaps"));
		assertEquals("2.4", Dash.text(activity, "FuelLastLap"));
		assertEquals("1:23.456", Dash.text(activity, "CurrentLapTime"));
		// LAP gives the same 1:22.001 for the last lap and the best lap.
		assertEquals("1:22.001*", Dash.text(activity, "LastLapTime"));
		assertEquals("-0.312", Dash.text(activity, "CurrentLapDelta"));
		assertEquals("+0.105", Dash.text(activity, "LastLapDelta"));
		assertEquals(View.VISIBLE, Dash.view(activity, "DrsStatus").getVisibility());
		assertEquals("KERS", Dash.text(activity, "Kers"));
		View fuelMeter = Dash.view(activity, "FuelMeter");
		// fuelLevel=0.5 gives half the meter's height, within 1 pixel for rounding.
		assertEquals(fuelMeter.getLayoutParams().height / 2, Dash.view(activity, "FuelMeterIndicator").getLayoutParams().height, 1);
		Dash.stop(controller);

		// Imperial shows the secondary values: speed 116, fuel 9.1, last lap fuel 0.6.
		controller = Dash.launchDash("unitSystemMetric", "false");
		sendLap(controller.get(), "116", "udp");
		assertEquals("9.1", Dash.text(controller.get(), "Fuel"));
		assertEquals("0.6", Dash.text(controller.get(), "FuelLastLap"));
		Dash.stop(controller);
	}

	@Test
	public void udpFilterTakesOnlyTheNamedComputersPackets() throws Throwable {
		// " rig " is trimmed and upper-cased to RIG for the filter.
		ActivityController<MainActivity> controller = Dash.launchDash("connectionUdpComputerName", " rig ");
		MainActivity activity = controller.get();
		assertEquals("Connecting via UDP - Filter: RIG", Dash.text(activity, "Message"));
		// Packets named OTHER are dropped, so the speed keeps its "---" placeholder.
		new Dash.Sender(send("udp", "name=OTHER", "count=12")).finish();
		assertEquals("---", Dash.text(activity, "Speed"));

		sendLap(activity, "187", "udp", "name=RIG");
		Dash.stop(controller);
	}

	@Test
	public void tcpModeReadsALinePerRequestAndAsksForAMissingAddress() throws Throwable {
		// 127.0.0.2, not 127.0.0.1: there a reconnect to the port with no listener can connect the
		// socket to itself, which then holds the port.
		ActivityController<MainActivity> controller = Dash.launchDash("connectionType", "2", "connectionTcpIpAddress", "127.0.0.2");
		assertEquals("Connecting via TCP: 127.0.0.2", Dash.text(controller.get(), "Message"));
		sendLap(controller.get(), "187", "tcp");
		Dash.stop(controller);

		// With no address the app retries localhost; a silent listener holds the port.
		try (ServerSocket silent = new ServerSocket(48682)) {
			controller = Dash.launchDash("connectionType", "2", "connectionTcpIpAddress", "");
			assertEquals("TCP mode: Please enter IP address", Dash.text(controller.get(), "Message"));
			Dash.stop(controller);
		}
	}

	@Test
	public void usbModeReadsLinesAndAnswersEachWithOne() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash("connectionType", "3");
		assertEquals("Connecting via USB", Dash.text(controller.get(), "Message"));
		// A peer that goes away is answered for its ten empty reads, then closed; the second time
		// the dash is already back to connecting.
		assertEquals(10, usbAnswersUntilClosed());
		assertEquals(10, usbAnswersUntilClosed());
		// The sender fails unless each line it writes is answered "1".
		sendLap(controller.get(), "187", "usb");
		Dash.stop(controller);
	}

	@Test
	public void dataErrorsShowWaitingAndSilenceRebuildsTheDashThenItReconnects() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash();
		MainActivity activity = controller.get();
		// dataerror sends only the DataError message, never a value packet.
		Dash.Sender sender = new Dash.Sender("udp", "dataerror", "count=12");
		Dash.waitFor("the waiting message", () -> Dash.view(activity, "Message") != null
				&& Dash.text(activity, "Message").equals("Waiting for Assetto Corsa"));
		sender.finish();

		// count=10 stops the sender soon after the lap shows, leaving the dash without data.
		sendLap(activity, "187", "udp", "count=10");
		// No data: the receive timeouts rebuild the dash with its connecting message.
		Dash.waitFor("the connecting message", () -> Dash.view(activity, "Message") != null);
		assertEquals("Connecting via UDP", Dash.text(activity, "Message"));
		assertEquals("---", Dash.text(activity, "Speed"));

		sendLap(activity, "187", "udp");
		assertNull(Dash.view(activity, "Message"));
		Dash.stop(controller);
	}

}
