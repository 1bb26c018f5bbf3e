package com.elvotec.assettocorsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2-J6: the dash fed through the app's real sockets, the telemetry sender stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	private static final String[] LAP = {"speedPrimary=187", "speedSecondary=116", "gearValue=5", "rpmValue=9100",
		"currentLapTime=1:23.456", "fuelPrimary=34.5", "fuelSecondary=9.1", "lastLapTime=1:22.001", "lapCount=4",
		"kersActive=1", "ersActive=0", "kersCharge=0.5", "bestLapTime=1:22.001", "maxRpm=10000", "positionValue=3",
		"fuelLastLapPrimary=2.4", "drsStatus=2", "flashEnabled=0", "ersFlag=0", "lapProgress=0.5",
		"currentLapDelta=-0.312", "lastLapDelta=+0.105", "fuelLevel=0.5", "fuelLastLapSecondary=0.6", "fuelLaps=14",
		"lapValue=4/10", "count=30"};

	private static String[] send(String mode, String... more) {
		String[] args = new String[1 + LAP.length + more.length];
		args[0] = mode;
		System.arraycopy(LAP, 0, args, 1, LAP.length);
		System.arraycopy(more, 0, args, 1 + LAP.length, more.length);
		return args;
	}

	/** Waits until all three packet types have been shown. */
	private static void waitForLap(MainActivity activity) {
		Dash.waitFor("the lap's values", () -> Dash.view(activity, "Speed") != null
				&& Dash.text(activity, "Lap").equals("4/10") && Dash.text(activity, "BestLap").equals("Lap 4")
				&& Dash.text(activity, "BestLapTime").equals("1:22.001"));
	}

	@Test
	public void udpValuesReachTheDashInMetricAndImperial() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash();
		MainActivity activity = controller.get();
		assertEquals("Connecting via UDP", Dash.text(activity, "Message"));
		Dash.Sender sender = new Dash.Sender(send("udp"));
		waitForLap(activity);
		assertNull(Dash.view(activity, "Message"));
		assertEquals("187", Dash.text(activity, "Speed"));
		assertEquals("5", Dash.text(activity, "Gear"));
		assertEquals("9100", Dash.text(activity, "Rpm"));
		assertEquals("3", Dash.text(activity, "Position"));
		assertEquals("34.5", Dash.text(activity, "Fuel"));
		assertEquals("14", Dash.text(activity, "FuelLaps"));
		assertEquals("2.4", Dash.text(activity, "FuelLastLap"));
		assertEquals("1:23.456", Dash.text(activity, "CurrentLapTime"));
		assertEquals("1:22.001*", Dash.text(activity, "LastLapTime"));
		assertEquals("-0.312", Dash.text(activity, "CurrentLapDelta"));
		assertEquals("+0.105", Dash.text(activity, "LastLapDelta"));
		assertEquals(View.VISIBLE, Dash.view(activity, "DrsStatus").getVisibility());
		assertEquals("KERS", Dash.text(activity, "Kers"));
		View fuelMeter = Dash.view(activity, "FuelMeter");
		assertEquals(fuelMeter.getLayoutParams().height / 2, Dash.view(activity, "FuelMeterIndicator").getLayoutParams().height, 1);
		sender.finish();
		Dash.stop(controller);

		controller = Dash.launchDash("unitSystemMetric", "false");
		sender = new Dash.Sender(send("udp"));
		waitForLap(controller.get());
		assertEquals("116", Dash.text(controller.get(), "Speed"));
		assertEquals("9.1", Dash.text(controller.get(), "Fuel"));
		assertEquals("0.6", Dash.text(controller.get(), "FuelLastLap"));
		sender.finish();
		Dash.stop(controller);
	}

	@Test
	public void udpFilterTakesOnlyTheNamedComputersPackets() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash("connectionUdpComputerName", " rig ");
		MainActivity activity = controller.get();
		assertEquals("Connecting via UDP - Filter: RIG", Dash.text(activity, "Message"));
		Dash.Sender other = new Dash.Sender(send("udp", "name=OTHER", "count=12"));
		Dash.waitFor("the other PC's packets", () -> !other.isAlive());
		Dash.idle(0);
		assertEquals("---", Dash.text(activity, "Speed"));
		other.finish();

		Dash.Sender own = new Dash.Sender(send("udp", "name=RIG"));
		waitForLap(activity);
		assertEquals("187", Dash.text(activity, "Speed"));
		own.finish();
		Dash.stop(controller);
	}

	@Test
	public void tcpModeReadsALinePerRequestAndAsksForAMissingAddress() throws Throwable {
		// Not 127.0.0.1: there, a reconnect to the port with no listener can connect the socket to
		// itself, which then holds the port.
		Dash.Sender sender = new Dash.Sender(send("tcp"));
		ActivityController<MainActivity> controller = Dash.launchDash("connectionType", "2", "connectionTcpIpAddress", "127.0.0.2");
		MainActivity activity = controller.get();
		waitForLap(activity);
		assertEquals("187", Dash.text(activity, "Speed"));
		sender.finish();
		// With the sender gone the dash is rebuilt with its connecting message.
		Dash.waitFor("the connecting message", () -> Dash.view(activity, "Message") != null);
		assertEquals("Connecting via TCP: 127.0.0.2", Dash.text(activity, "Message"));
		Dash.stop(controller);

		// With no address the app retries localhost; a silent listener holds the port, which a retry
		// could otherwise connect to itself and keep for a minute.
		try (ServerSocket silent = new ServerSocket(48682)) {
			controller = Dash.launchDash("connectionType", "2", "connectionTcpIpAddress", "");
			assertEquals("TCP mode: Please enter IP address", Dash.text(controller.get(), "Message"));
			Dash.stop(controller);
		}
	}

	@Test
	public void usbModeReadsLinesAndAnswersEachWithOne() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash("connectionType", "3");
		MainActivity activity = controller.get();
		assertEquals("Connecting via USB", Dash.text(activity, "Message"));
		// The sender fails unless each line it writes is answered "1".
		Dash.Sender sender = new Dash.Sender(send("usb"));
		waitForLap(activity);
		assertEquals("187", Dash.text(activity, "Speed"));
		sender.finish();
		Dash.stop(controller);
	}

	@Test
	public void dataErrorsShowWaitingAndSilenceRebuildsTheDashThenItReconnects() throws Throwable {
		ActivityController<MainActivity> controller = Dash.launchDash();
		MainActivity activity = controller.get();
		Dash.Sender sender = new Dash.Sender("udp", "dataerror", "count=12");
		Dash.waitFor("the waiting message", () -> Dash.view(activity, "Message") != null
				&& Dash.text(activity, "Message").equals("Waiting for Assetto Corsa"));
		sender.finish();

		sender = new Dash.Sender(send("udp", "count=10"));
		waitForLap(activity);
		sender.finish();
		// No data: the receive timeouts rebuild the dash with its connecting message.
		Dash.waitFor("the connecting message", () -> Dash.view(activity, "Message") != null);
		assertEquals("Connecting via UDP", Dash.text(activity, "Message"));
		assertEquals("---", Dash.text(activity, "Speed"));

		sender = new Dash.Sender(send("udp"));
		waitForLap(activity);
		assertTrue(Dash.view(activity, "Message") == null);
		sender.finish();
		Dash.stop(controller);
	}

}
