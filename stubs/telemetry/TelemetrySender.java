// Stand-in for the PC program that reads the racing game and sends its telemetry to the dash; that
// program can't be had here. It sends the values given on its command line, in the packet layout
// that MainActivity.parsePacket reads, over the app's UDP, TCP or USB connection.
//
//   java stubs/telemetry/TelemetrySender.java udp|tcp|usb [dataerror] [key=value ...]
//
// Keys: the MainActivity fields that parsePacket fills (speedPrimary, gearValue, rpmValue, ...),
// maxRpm for type 2's max rpm column, name for the PC's name, host (default 127.0.0.1) and count,
// the number of packets to send before stopping (default: until stopped). A field not given goes
// out blank. With dataerror it sends the DataError message, as the PC program does while the game
// isn't running.
package telemetry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TelemetrySender {

	// The columns that all packet types share, then each type's own, as name and width.
	private static final Object[][] COMMON = {{"speedPrimary", 3}, {"speedSecondary", 3}, {"gearValue", 1}, {"rpmValue", 5}, {"currentLapTime", 10}};
	private static final Object[][][] TYPES = {
		{{"fuelPrimary", 6}, {"fuelSecondary", 6}, {"lastLapTime", 12}, {"lapCount", 4}, {"kersActive", 1}, {"ersActive", 1}, {"kersCharge", 6}},
		{{"bestLapTime", 12}, {"maxRpm", 5}, {"positionValue", 5}, {"fuelLastLapPrimary", 5}, {"drsStatus", 1}, {"flashEnabled", 1}, {"ersFlag", 1}, {"lapProgress", 6}},
		{{"currentLapDelta", 8}, {"lastLapDelta", 8}, {"fuelLevel", 6}, {"fuelLastLapSecondary", 5}, {"fuelLaps", 5}, {"lapValue", 4}}};

	private static final int UDP_PORT = 48672, TCP_PORT = 48682, USB_PORT = 48692, INTERVAL_MILLIS = 100;

	private final Map<String, String> values = new HashMap<>();
	private final boolean dataError;
	private int sent;

	private TelemetrySender(String[] args) {
		boolean error = false;
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				values.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else if (args[i].equals("dataerror")) {
				error = true;
			} else {
				throw new IllegalArgumentException("not key=value: " + args[i]);
			}
		}
		dataError = error;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: TelemetrySender udp|tcp|usb [dataerror] [key=value ...]");
			System.exit(2);
		}
		TelemetrySender sender = new TelemetrySender(args);
		switch (args[0]) {
			case "udp": sender.sendUdp(); break;
			case "tcp": sender.serveTcp(); break;
			case "usb": sender.sendUsb(); break;
			default: throw new IllegalArgumentException("mode must be udp, tcp or usb: " + args[0]);
		}
	}

	private static String fit(String value, int width) {
		String padded = String.format("%" + width + "s", value);
		return padded.substring(padded.length() - width);
	}

	/** The next line to send: the three packet types in rotation, or the DataError message. */
	private String nextPacket() {
		String prefix = "SAT" + fit(values.getOrDefault("name", ""), 15);
		if (dataError) {
			return prefix + "DataError";
		}
		int type = sent % 3;
		StringBuilder packet = new StringBuilder(prefix).append(type + 1);
		for (Object[][] columns : new Object[][][] {COMMON, TYPES[type]}) {
			for (Object[] column : columns) {
				packet.append(fit(values.getOrDefault((String) column[0], ""), (Integer) column[1]));
			}
		}
		return packet.append("END").toString();
	}

	private boolean more() {
		return !values.containsKey("count") || sent < Integer.parseInt(values.get("count"));
	}

	private void sendUdp() throws IOException, InterruptedException {
		InetAddress host = InetAddress.getByName(values.getOrDefault("host", "127.0.0.1"));
		try (DatagramSocket socket = new DatagramSocket()) {
			while (more()) {
				byte[] data = nextPacket().getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(data, data.length, host, UDP_PORT));
				sent++;
				Thread.sleep(INTERVAL_MILLIS);
			}
		}
	}

	/** TCP mode: the app connects and sends "1" for each line it wants. */
	private void serveTcp() throws IOException, InterruptedException {
		try (ServerSocket server = new ServerSocket(TCP_PORT)) {
			while (more()) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(client.getOutputStream(), true);
					String request;
					while (more() && (request = in.readLine()) != null) {
						if (request.equals("1")) {
							out.println(nextPacket());
							sent++;
							Thread.sleep(INTERVAL_MILLIS);
						}
					}
				}
			}
		}
	}

	/** USB mode: the app listens behind the USB port forwarding and answers "1" to each line. */
	private void sendUsb() throws IOException, InterruptedException {
		String host = values.getOrDefault("host", "127.0.0.1");
		while (more()) {
			int before = sent;
			try (Socket app = new Socket(host, USB_PORT)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(app.getOutputStream(), true);
				while (more()) {
					out.println(nextPacket());
					String answer = in.readLine();
					if (!"1".equals(answer)) {
						throw new IOException("the app answered " + answer + " instead of 1");
					}
					sent++;
					Thread.sleep(INTERVAL_MILLIS);
				}
			} catch (IOException lost) {
				// Refused, or dropped before a first answer: the app closes its listening socket
				// between accept timeouts, so connect again.
				if (sent > before) {
					throw lost;
				}
				Thread.sleep(INTERVAL_MILLIS);
			}
		}
	}

}
