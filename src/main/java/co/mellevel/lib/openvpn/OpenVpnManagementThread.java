package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the OpenVPN management interface on 127.0.0.1 and waits for the engine the client thread
 * starts (--management-client). Releases the engine's hold, then turns its state lines into the
 * service's status numbers, its byte counts into traffic broadcasts and its reports of redirected
 * TCP connections (">BYPASS:local_port,remote_ip,remote_port") into tcpBypassPorts.
 */
class OpenVpnManagementThread extends Thread {
	interface ManagementListener {
		void onStatus(int status);

		void onError(int code, String data);
	}

	static final int STATUS_ERROR = -1;

	static String vpnSessionName = "VPN";
	/**
	 * Keyed by the local port of each >BYPASS: report. A later report for the same port replaces
	 * the earlier one.
	 */
	static SparseArray<ForwardItem> tcpBypassPorts = new SparseArray<>();
	/**
	 * The port of the management interface, passed to the engine by the client thread.
	 */
	static volatile int managementPort;
	/**
	 * Seconds between the engine's byte count reports; speeds are bytes per second over it.
	 */
	static int byteCountInterval = 1;

	private static String logSuffix = "";
	/**
	 * These log settings are read by the client thread when it builds the engine's command, so
	 * changes apply at the next start.
	 */
	static int logLevel = 3;
	static boolean logTimestamp = true;

	private OpenVpnService service;
	private VpnService.Builder builder;
	private ManagementListener listener;
	private volatile ServerSocket serverSocket;
	private volatile Socket socket;
	private ParcelFileDescriptor tunnel;
	private String tunnelAddress;
	// Commands are written off the caller's thread, which may be the main thread.
	private ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * Starts at 1. setStatus reports only changes, so the first setStatus(4) always reaches the
	 * listener.
	 */
	private volatile int status = 1;
	private volatile boolean reconnecting, stopping;
	private long lastIn, lastOut;

	OpenVpnManagementThread(OpenVpnService service, VpnService.Builder builder,
			ManagementListener listener) {
		this.service = service;
		this.builder = builder;
		this.listener = listener;
	}

	static String getLogPath(Context context) {
		return CommonUtils.getFilePath(context, "openvpn" + logSuffix + ".log");
	}

	/**
	 * Sets the log file suffix, verbosity and time stamps the engine is started with, and clears
	 * the current log file.
	 */
	static synchronized void clearLog(String suffix, int level, boolean timestamp) {
		logSuffix = suffix == null ? "" : suffix;
		logLevel = level;
		logTimestamp = timestamp;
		OpenVpnService service = OpenVpnService.getInstance();
		if (service != null) {
			// Without a running service the old file stays, but the new settings still apply.
			new File(getLogPath(service)).delete();
		}
	}

	int getStatus() {
		return status;
	}

	boolean wouldReconnect() {
		return reconnecting;
	}

	void autoSetForwardPort() {
		int port = OpenVpnService.getVpnForwardTcpPort();
		if (port > 0) {
			send("forward-port " + port);
		}
	}

	void disconnect() {
		stopping = true;
		// send drops this when the engine has not connected yet.
		send("signal SIGTERM");
		// Ends the wait for an engine that never came.
		FileUtils.closeQuietly(serverSocket);
	}

	@Override
	public void run() {
		try {
			// Port 0 lets the system pick a free port. The loopback address keeps the port off
			// other hosts.
			serverSocket = new ServerSocket(0, 1, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
			managementPort = serverSocket.getLocalPort();
			// disconnect may already have run before the listener existed.
			if (!stopping) {
				setStatus(4);
				socket = serverSocket.accept();
				// Only the first engine connection is taken, and closing the listener frees the
				// port.
				FileUtils.closeQuietly(serverSocket);
				// Sent only after socket is set, because send drops commands while it is null.
				send("state on");
				send("bytecount " + byteCountInterval);
				autoSetForwardPort();
				BufferedReader reader =
						new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					processLine(line);
				}
			}
		} catch (Throwable e) {
			if (!stopping) {
				listener.onError(STATUS_ERROR, e.getMessage());
			}
		} finally {
			FileUtils.closeQuietly(serverSocket);
			FileUtils.closeQuietly(socket);
			FileUtils.closeQuietly(tunnel);
			sender.shutdown();
			// Always reported last, whether the engine exited, failed or never connected.
			setStatus(0);
		}
	}

	private void processLine(String line) throws IOException {
		if (OpenVpnService.isDebug()) {
			Log.v(OpenVpnService.TAG, line);
		}
		if (line.startsWith(">HOLD:")) {
			send("hold release");
		} else if (line.startsWith(">STATE:")) {
			// >STATE:unix_time,state_name,detail,local_ip,remote_ip,...
			String[] fields = line.substring(7).split(",", -1);
			// The -1 limit keeps empty fields, so a line with an empty detail still has local_ip
			// at index 3.
			String state = fields.length > 1 ? fields[1] : "";
			// Cleared by any other state.
			reconnecting = state.equals("RECONNECTING");
			if (state.equals("CONNECTED") && fields.length > 3) {
				establish(fields[3]);
			}
			int value = statusOf(state);
			if (value >= 0) {
				setStatus(value);
			}
		} else if (line.startsWith(">BYTECOUNT:")) {
			// >BYTECOUNT:bytes_in,bytes_out, totals since the engine connected
			String[] fields = line.substring(11).split(",");
			long in = Long.parseLong(fields[0]), out = Long.parseLong(fields[1]);
			Intent intent = new Intent(BroadcastActions.getTrafficAction());
			intent.putExtra("sent", out);
			intent.putExtra("recv", in);
			// Example: interval 1, lastIn 3000 and in 5000 give 2000 bytes per second. The first
			// report of a session counts from 0, so its speed is its whole total.
			// byteCountInterval must be at least 1, or the division throws and ends the session as
			// an error.
			intent.putExtra("down_speed", (in - lastIn) / byteCountInterval);
			intent.putExtra("upload_speed", (out - lastOut) / byteCountInterval);
			lastIn = in;
			lastOut = out;
			service.sendBroadcast(intent);
		} else if (line.startsWith(">BYPASS:")) {
			// A malformed number throws and ends the read loop, which run reports through onError.
			String[] fields = line.substring(8).split(",");
			tcpBypassPorts.put(Integer.parseInt(fields[0]),
					new ForwardItem(fields[1], Integer.parseInt(fields[2])));
		} else if (line.startsWith(">FATAL:")) {
			listener.onError(STATUS_ERROR, line.substring(7));
		}
	}

	/**
	 * 8 connected, 0 exited, the steps of a connection in between; -1 for a state that changes
	 * nothing.
	 */
	private static int statusOf(String state) {
		switch (state) {
			case "RESOLVE":
			case "TCP_CONNECT":
			case "CONNECTING":
			case "WAIT":
			case "RECONNECTING":
				return 5;
			case "AUTH":
			case "AUTH_PENDING":
			case "GET_CONFIG":
				return 6;
			case "ASSIGN_IP":
			case "ADD_ROUTES":
				return 7;
			case "CONNECTED":
				return 8;
			case "EXITING":
				return 0;
			default:
				return -1;
		}
	}

	/**
	 * The tunnel is set up once, with the address the engine got; establish() may answer null.
	 */
	private void establish(String address) throws IOException {
		// Only the first CONNECTED with an address builds the tunnel, and later reconnects reuse
		// it. If establish throws, tunnelAddress stays null and the next CONNECTED tries again.
		if (tunnelAddress == null && address.length() > 0) {
			builder.setSession(vpnSessionName);
			builder.addAddress(InetAddress.getByName(address), 32);
			builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
			tunnel = builder.establish();
			tunnelAddress = address;
		}
	}

	private void setStatus(int value) {
		if (status != value) {
			status = value;
			listener.onStatus(value);
		}
	}

	private void send(final String command) {
		// The socket is captured at call time. The single sender thread keeps commands in the
		// order send was called.
		final Socket target = socket;
		if (target == null) {
			return;
		}
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream out = target.getOutputStream();
						out.write((command + "\n").getBytes("UTF-8"));
						out.flush();
					} catch (Throwable e) {
						if (OpenVpnService.isDebug()) {
							Log.w(OpenVpnService.TAG, "Send " + command + " failed:" + e.getMessage());
						}
					}
				}
			});
		} catch (Throwable e) {
			// The session has ended and the sender with it.
		}
	}
}
