// Stand-in for the OpenVPN engine, the executable OpenVpnClientThread starts (run through a launcher script).
package openvpn.engine;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Takes the engine's options (--config, --remote host port proto, --management host port,
 * --management-hold, --log, --suppress-timestamps, --scramble xormask key; others are accepted and
 * unused), connects to the management client address and speaks the management protocol: holds
 * until "hold release", then really connects to the remote (TCP connect, or for UDP a first packet
 * that must be answered), reports its states up to CONNECTED with the config's "ifconfig" address
 * (10.8.0.2 when it has none), sends a keepalive every second and reports the bytes it really sent
 * and received after "bytecount N". A remote that cannot be reached is FATAL and the engine exits;
 * "signal SIGTERM" or a closed management connection ends it.
 */
public class Main {
	private static final Map<String, List<String>> options = new HashMap<>();
	private static final CountDownLatch released = new CountDownLatch(1);
	private static PrintStream log = System.out;
	private static OutputStream management;
	private static volatile boolean stateOn;
	private static volatile int byteCountInterval;

	public static void main(String[] args) throws Exception {
		List<String> values = null;
		for (String arg : args) {
			if (arg.startsWith("--")) {
				options.put(arg.substring(2), values = new ArrayList<>());
			} else if (values != null) {
				values.add(arg);
			}
		}
		if (options.containsKey("log")) {
			log = new PrintStream(new FileOutputStream(option("log", 0, null)), true, "UTF-8");
		}
		final List<String> config;
		try {
			config = Files.readAllLines(Paths.get(option("config", 0, "")));
		} catch (IOException e) {
			log("Options error: cannot open config file: " + e);
			System.exit(1);
			return;
		}
		Socket socket = new Socket(option("management", 0, null),
				Integer.parseInt(option("management", 1, null)));
		management = socket.getOutputStream();
		send(">INFO:OpenVPN Management Interface Version 3 -- type 'help' for more info");
		Thread tunnel = new Thread(() -> runTunnel(config));
		tunnel.setDaemon(true);
		tunnel.start();
		if (options.containsKey("management-hold")) {
			send(">HOLD:Waiting for hold release:0");
		} else {
			released.countDown();
		}
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			command(line.trim().split("\\s+"));
		}
		log("Management client disconnected");
		exit("management-exit", 0);
	}

	private static void command(String[] words) {
		switch (words[0]) {
			case "hold":
				// Any hold command releases here; OpenVPN releases only on "hold release", and a
				// bare "hold" just reports the hold flag.
				send("SUCCESS: hold release succeeded");
				released.countDown();
				break;
			case "state":
				stateOn = words.length > 1 && words[1].equals("on");
				send("SUCCESS: real-time state notification set to " + (stateOn ? "ON" : "OFF"));
				break;
			case "bytecount":
				byteCountInterval = Integer.parseInt(words[1]);
				send("SUCCESS: bytecount interval changed");
				break;
			case "forward-port":
				send("SUCCESS: forward port " + words[1]);
				break;
			case "signal":
				send("SUCCESS: signal " + words[1] + " thrown");
				// Every signal ends the process here; OpenVPN restarts on SIGHUP or SIGUSR1 and
				// exits on SIGTERM or SIGINT.
				exit(words[1], 0);
				break;
			default:
				send("ERROR: unknown command, enter 'help' for more options");
		}
	}

	private static void runTunnel(List<String> config) {
		try {
			released.await();
		} catch (InterruptedException e) {
			return;
		}
		String host = option("remote", 0, null);
		int port = Integer.parseInt(option("remote", 1, "1194"));
		boolean tcp = option("remote", 2, "udp").startsWith("tcp");
		String address = "10.8.0.2";
		for (String line : config) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("ifconfig") && words.length > 1) {
				address = words[1];
			}
		}
		byte[] key = option("scramble", 1, "").getBytes(StandardCharsets.UTF_8);
		long in = 0, out = 0;
		while (true) {
			state(tcp ? "TCP_CONNECT" : "WAIT", "", "");
			Socket stream = null;
			DatagramSocket datagram = null;
			byte[] buffer = new byte[2048];
			try {
				if (tcp) {
					stream = new Socket();
					stream.connect(new InetSocketAddress(host, port), 10000);
					stream.setSoTimeout(1000);
				} else {
					datagram = new DatagramSocket();
					datagram.connect(new InetSocketAddress(host, port));
					datagram.setSoTimeout(5000);
					datagram.send(new DatagramPacket(scramble(new byte[14], key), 14));
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					datagram.receive(answer);
					in += answer.getLength();
					datagram.setSoTimeout(1000);
				}
			} catch (IOException e) {
				// One failure ends the engine here; by default OpenVPN keeps retrying the remote.
				send(">FATAL:Cannot reach " + host + ":" + port + ": " + e.getMessage());
				exit("connection-failed", 1);
			}
			// Any answer counts as connected, with no TLS handshake or tun device; OpenVPN also
			// reports AUTH and GET_CONFIG first.
			state("ASSIGN_IP", "", address);
			state("CONNECTED", "SUCCESS", address);
			long lastReport = System.currentTimeMillis();
			try {
				while (true) {
					long tick = System.currentTimeMillis();
					// A keepalive of 16 bytes each second; on TCP a 2-byte length goes in front
					byte[] ping = scramble(new byte[16], key);
					if (tcp) {
						stream.getOutputStream().write(new byte[] {0, 16});
						stream.getOutputStream().write(ping);
						out += 2;
					} else {
						datagram.send(new DatagramPacket(ping, ping.length));
					}
					out += ping.length;
					int n = receive(stream, datagram, buffer);
					if (n < 0) {
						break;
					}
					in += n;
					long now = System.currentTimeMillis();
					if (byteCountInterval > 0 && now - lastReport >= byteCountInterval * 1000L) {
						send(">BYTECOUNT:" + in + "," + out);
						lastReport = now;
					}
					Thread.sleep(Math.max(0, tick + 1000 - now));
				}
			} catch (IOException | InterruptedException e) {
				log("Connection reset: " + e.getMessage());
			}
			try {
				if (stream != null) {
					stream.close();
				} else {
					datagram.close();
				}
			} catch (Throwable ignored) {
			}
			state("RECONNECTING", "connection-reset", "");
		}
	}

	/**
	 * Bytes received within the socket's timeout (0 when none came), -1 when the stream ended.
	 */
	private static int receive(Socket stream, DatagramSocket datagram, byte[] buffer)
			throws IOException {
		try {
			if (stream != null) {
				return stream.getInputStream().read(buffer);
			}
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			datagram.receive(packet);
			return packet.getLength();
		} catch (SocketTimeoutException e) {
			return 0;
		}
	}

	private static byte[] scramble(byte[] data, byte[] key) {
		for (int i = 0; key.length > 0 && i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		return data;
	}

	private static String option(String name, int index, String fallback) {
		List<String> values = options.get(name);
		return values != null && values.size() > index ? values.get(index) : fallback;
	}

	private static void state(String name, String detail, String localIp) {
		String remote = option("remote", 0, "");
		log("State " + name + " " + detail);
		if (stateOn) {
			send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + detail + ","
					+ localIp + "," + remote + ",,,");
		}
	}

	private static void exit(String reason, int code) {
		state("EXITING", reason, "");
		System.exit(code);
	}

	private static synchronized void send(String line) {
		try {
			management.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			management.flush();
		} catch (IOException e) {
			log("Management write failed: " + e.getMessage());
		}
	}

	private static void log(String message) {
		log.println(options.containsKey("suppress-timestamps") ? message : new Date() + " " + message);
	}
}
