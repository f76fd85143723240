package co.mellevel.lib.openvpn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.ObscuredPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs the OpenVPN engine, an executable shipped with the app, against the best pinged server,
 * with the management interface of the management thread. Reports onStart once the engine runs,
 * onStop when it exits on its own, onError when it cannot start.
 */
class OpenVpnClientThread extends Thread {
	interface ClientListener {
		void onStart();

		void onStop();

		void onError(String error);
	}

	private OpenVpnService service;
	private ClientListener listener;
	private volatile Process process;
	private volatile boolean stopped;

	OpenVpnClientThread(OpenVpnService service) {
		this.service = service;
	}

	void setClientListener(ClientListener listener) {
		this.listener = listener;
	}

	/**
	 * The engine: the system property "openvpn.engine" when set, else libopenvpn.so in the app's
	 * native library dir.
	 */
	static String getEnginePath(Context context) {
		// A set property takes precedence even when the packaged library exists.
		return System.getProperty("openvpn.engine",
				context.getApplicationInfo().nativeLibraryDir + "/libopenvpn.so");
	}

	void stopClient() {
		// Set first, so that run sees it and skips onStop and the error trace.
		stopped = true;
		Process engine = process;
		if (engine != null) {
			engine.destroy();
		}
	}

	@Override
	public void run() {
		try {
			// Standard error is merged so the one reader below drains both streams. An undrained
			// pipe can stall the engine.
			process = new ProcessBuilder(buildCommand()).redirectErrorStream(true).start();
		} catch (Throwable e) {
			listener.onError(e.getMessage());
			return;
		}
		// stopClient may have run before process was assigned, and then it found nothing to
		// destroy.
		if (stopped) {
			process.destroy();
		}
		listener.onStart();
		try {
			BufferedReader reader =
					new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (OpenVpnService.isDebug()) {
					Log.i(OpenVpnService.TAG, line);
				}
			}
			// readLine returns null once the engine closes its output, and waitFor then collects
			// the exit.
			process.waitFor();
		} catch (Throwable e) {
			// The output closes under the reader when stopClient ends the engine.
			if (!stopped) {
				e.printStackTrace();
			}
		}
		// A stop asked for by stopClient is the service's own doing and is not reported back.
		if (!stopped) {
			listener.onStop();
		}
	}

	private List<String> buildCommand() throws IOException {
		ServerPort entry = null;
		List<Server> servers = CommonUtils.loadServers(service);
		if (servers != null) {
			// Sorted by Server's natural order. The first entry with a positive ttl in that order
			// is used.
			Collections.sort(servers);
			for (Server server : servers) {
				for (ServerPort port : server.getEntries()) {
					if (entry == null && port.ttl > 0) {
						entry = port;
					}
				}
			}
		}
		if (entry == null) {
			// Also reached when no servers were saved. run reports the message through onError.
			throw new IOException("No valid server");
		}

		// managementPort is read here, so the management thread must have bound its socket before
		// this thread starts.
		List<String> command = new ArrayList<>(Arrays.asList(getEnginePath(service),
				"--config", CommonUtils.getFilePath(service, OpenVpnService.CLIENT_CONFIG_FILE),
				"--remote", entry.host, String.valueOf(entry.port), entry.proto,
				"--management", "127.0.0.1", String.valueOf(OpenVpnManagementThread.managementPort),
				"--management-client", "--management-hold",
				"--log", OpenVpnManagementThread.getLogPath(service),
				"--verb", String.valueOf(OpenVpnManagementThread.logLevel)));
		if (!OpenVpnManagementThread.logTimestamp) {
			command.add("--suppress-timestamps");
		}
		if (entry instanceof ObscuredPort && !TextUtils.isEmpty(((ObscuredPort) entry).key)) {
			command.addAll(Arrays.asList("--scramble", "xormask", ((ObscuredPort) entry).key));
			if (((ObscuredPort) entry).mtu > 0) {
				command.addAll(Arrays.asList("--tls-mtu", String.valueOf(((ObscuredPort) entry).mtu)));
			}
		}
		// Connections to the bypass nets are the ones the engine redirects to the bypass relay.
		if (OpenVpnService.bypassPort > 0 && OpenVpnService.bypassNets != null) {
			command.addAll(Arrays.asList("--bypass-port", String.valueOf(OpenVpnService.bypassPort)));
			for (String net : OpenVpnService.bypassNets) {
				command.addAll(Arrays.asList("--bypass-net", net));
			}
		}
		return command;
	}
}
