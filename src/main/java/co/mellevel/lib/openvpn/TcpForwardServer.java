package co.mellevel.lib.openvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import co.mellevel.lib.utils.FileUtils;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * Relays the TCP connections the engine redirects to the forward port, with TcpBypassServer's
 * relay. Each goes by the strategy of the app that owns it: DIRECT through a protected socket,
 * FORWARD through the tunnel.
 */
public class TcpForwardServer extends TcpBypassServer {
	public enum ForwardStrategy {
		FORWARD, DIRECT
	}

	private Context context;
	private volatile boolean forwarding;

	public TcpForwardServer(Context context, int port) {
		super(port);
		this.context = context;
	}

	public boolean isForwarding() {
		return forwarding;
	}

	@Override
	public void run() {
		// True only while super.run runs, and cleared even when it ends by an exception.
		forwarding = true;
		try {
			super.run();
		} finally {
			forwarding = false;
		}
	}

	/**
	 * Called for each new session before its remote connects: records it and protects its remote
	 * socket only when the owning app goes DIRECT.
	 */
	@Override
	void protectSocket(TcpSession session) {
		int uid = findUid(session);
		ForwardStrategy strategy = ForwardStrategyManager.init(context).findStrategy(uid);
		// Recorded before the remote connects, whatever the strategy.
		TcpForwardSession.add(new TcpForwardSession(uid, session.remoteIp, session.remotePort, strategy));
		// A FORWARD session's socket stays unprotected, so its traffic goes back into the tunnel.
		if (strategy == ForwardStrategy.DIRECT) {
			super.protectSocket(session);
		}
	}

	/**
	 * The uid of the app socket whose port the connection came from: from /proc/net where it is
	 * readable, else (Android 10 and later) from the system; -1 when unknown.
	 */
	private int findUid(TcpSession session) {
		// Example: local port 443 becomes ":01BB", which is matched against the end of
		// local_address.
		String port = String.format(Locale.US, ":%04X", session.localPort);
		// The first ESTABLISHED line with a matching local port wins, with tcp6 read before tcp.
		for (String table : new String[] {"/proc/net/tcp6", "/proc/net/tcp"}) {
			try {
				// sl local_address rem_address st ... uid: fields 1, 3 and 7; 01 is ESTABLISHED
				for (String line : FileUtils.readFile(table, "UTF-8").split("\n")) {
					String[] fields = line.trim().split("\\s+");
					if (fields.length > 7 && fields[1].endsWith(port) && fields[3].equals("01")) {
						return Integer.parseInt(fields[7]);
					}
				}
			} catch (Throwable e) {
				// Not readable here
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				ConnectivityManager cm =
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				return cm.getConnectionOwnerUid(OsConstants.IPPROTO_TCP,
						new InetSocketAddress(session.localChannel.socket().getInetAddress(), session.localPort),
						new InetSocketAddress(session.remoteIp, session.remotePort));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
