/*
 * Listens on loopback at the given port and relays each accepted connection to the destination
 * stored in OpenVpnManagementThread.tcpBypassPorts under the client's source port. Outgoing
 * sockets are protected from the VPN before connecting. A single thread drives all sessions
 * through one NIO selector. Each session is indexed by local port and by the selection key of each
 * side, and closeSession removes all three entries. If the server loop throws, it sleeps a second
 * and rebuilds the selector and listening socket until interrupted.
 */
package co.mellevel.lib.openvpn;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import co.mellevel.lib.utils.FileUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class TcpBypassServer extends Thread {
	private boolean debug = false;
	private int port;
	private Selector selector;
	private ServerSocketChannel serverChannel;
	/**
	 * One 4 KB buffer shared by every transfer; only this thread uses it.
	 */
	private ByteBuffer buffer;
	/**
	 * One session appears under the client's source port, under its accepted channel's key in
	 * localSessions and under its outgoing channel's key in remoteSessions.
	 */
	private SparseArray<TcpSession> sessionsByPort;
	private Map<SelectionKey, TcpSession> localSessions, remoteSessions;

	public TcpBypassServer(int port) {
		this.port = port;
		this.buffer = ByteBuffer.allocate(4 * 1024);
		sessionsByPort = new SparseArray<>();
		localSessions = new HashMap<>();
		remoteSessions = new HashMap<>();
	}

	@Override
	public void run() {
		if (debug) {
			Log.i("TcpBypassServer", "TcpBypassServer starting on port:" + port);
		}

		// runServer returns after an exception without the interrupt flag set, so the loop starts
		// over with fresh channels.
		while (!isInterrupted()) {
			runServer();
		}

		if (debug) {
			Log.i("TcpBypassServer", "TcpBypassServer stopped");
		}
	}

	private void runServer() {
		try {
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(new InetSocketAddress(
					InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);

			while (!isInterrupted()) {
				// The 100 ms timeout lets an interrupt be noticed within about 0.1 s even with no
				// traffic.
				int numKeys = selector.select(100);
				if (numKeys > 0) {
					processSelectedKeys();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			SystemClock.sleep(1000);
		} finally {
			// Sessions registered with this selector end with it.
			for (TcpSession session : new ArrayList<>(remoteSessions.values())) {
				closeSession(session);
			}
			FileUtils.closeQuietly(serverChannel);
			FileUtils.closeQuietly(selector);
			serverChannel = null;
			selector = null;
		}
	}

	private void processSelectedKeys() {
		Set<SelectionKey> keys = selector.selectedKeys();
		for (SelectionKey key : keys) {
			try {
				processKey(key);
			} catch (Throwable e) {
				if (debug) {
					Log.w("TcpBypassServer", "processChannel ex:" + e.getMessage());
				}
				closeSessionForKey(key);
			}
		}
		// Keys left in the selected set would be reported again after the next select.
		keys.clear();
	}

	private void processKey(SelectionKey key) throws IOException {
		if (serverChannel.equals(key.channel())) {
			SocketChannel localChannel = serverChannel.accept();
			createSession(localChannel);
		} else {
			SocketChannel channel = (SocketChannel) key.channel();
			// Completes an outgoing connect; no data is moved on this pass.
			if (channel.isConnectionPending()) {
				channel.finishConnect();
				return;
			}

			TcpSession session = localSessions.get(key);
			if (session != null) {
				int transferred = transfer(session.localChannel, session.remoteChannel, session);
				if (transferred > 0 && debug) {
					Log.v("TcpBypassServer", "Session " + session + " sent:" + transferred);
				}
			} else {
				session = remoteSessions.get(key);
				if (session != null) {
					int transferred = transfer(session.remoteChannel, session.localChannel, session);
					if (transferred > 0 && debug) {
						Log.v("TcpBypassServer", "Session " + session + " recv:" + transferred);
					}
				} else {
					// A key with no session: its channel is closed.
					FileUtils.closeQuietly(channel);
				}
			}
		}
	}

	private void closeSessionForKey(SelectionKey key) {
		TcpSession session = localSessions.get(key);
		if (session == null) {
			session = remoteSessions.get(key);
		}
		if (session != null) {
			closeSession(session);
		}
	}

	private void closeSession(TcpSession session) {
		if (session != null) {
			try {
				sessionsByPort.remove(session.localPort);
				localSessions.remove(session.localChannel.keyFor(selector));
				remoteSessions.remove(session.remoteChannel.keyFor(selector));
				FileUtils.closeQuietly(session.localChannel);
				FileUtils.closeQuietly(session.remoteChannel);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void createSession(SocketChannel localChannel) {
		TcpSession session = null;
		try {
			// Build local session
			Socket localSocket = localChannel.socket();
			localSocket.setKeepAlive(true);
			localSocket.setReuseAddress(true);
			// getPort on an accepted socket is the client's source port, the key for both the
			// session index and the bypass lookup.
			int localPort = localSocket.getPort();

			// Close any earlier session on the same local port
			closeSession(sessionsByPort.get(localPort));

			// Retry the bypass port lookup a few times, waiting a little between tries
			ForwardItem item = null;
			// Up to 3 lookups with 10 ms sleeps, so this blocks the selector thread for about 30
			// ms at most.
			int maxTry = 3;
			for (int i = 0; i < maxTry; i++) {
				item = OpenVpnManagementThread.tcpBypassPorts.get(localPort);
				if (item != null) {
					break;
				}
				SystemClock.sleep(10);
			}
			if (item == null) {
				if (debug) {
					Log.w("TcpBypassServer", "Not found bypass port:" + localPort);
				}
				// No recorded destination: the connection is not served.
				FileUtils.closeQuietly(localChannel);
				return;
			}

			// Found, bypass mode
			session = new TcpSession();
			session.localPort = localPort;
			session.localChannel = localChannel;
			session.remoteIp = item.remoteIp;
			session.remotePort = item.remotePort;

			// Build remote session
			session.remoteChannel = SocketChannel.open();
			session.remoteChannel.configureBlocking(false);
			SelectionKey remoteKey =
					session.remoteChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
			// Protected before connect so the outgoing connection is not routed into the tunnel.
			protectSocket(session);
			session.remoteChannel.connect(new InetSocketAddress(session.remoteIp, session.remotePort));
			// Associate from remote sockets to session (from remote channel)
			remoteSessions.put(remoteKey, session);

			// Associate from local sockets to session (for local channel)
			localChannel.configureBlocking(false);
			SelectionKey localKey = localChannel.register(selector, SelectionKey.OP_READ);
			localSessions.put(localKey, session);

			// Track session by local port
			sessionsByPort.put(localPort, session);

			if (debug) {
				Log.v("TcpBypassServer", "New bypass session:" + session);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			closeSession(session);
			FileUtils.closeQuietly(localChannel);
		}
	}

	private int transfer(SocketChannel input, SocketChannel output, TcpSession session) {
		int byteSent = 0;
		// While the outgoing side is still connecting nothing is read; the data stays queued and 0
		// is returned.
		if (output.isConnected()) {
			try {
				int byteRead;
				while (true) {
					buffer.clear();

					// Loops until a read returns 0, meaning no more data ready, or -1, meaning end
					// of stream.
					byteRead = input.read(buffer);
					if (byteRead > 0) {
						buffer.flip();
						// A nonblocking write may take only part of the buffer, so write until drained.
						while (buffer.hasRemaining()) {
							output.write(buffer);
						}
						byteSent += byteRead;
					}

					if (byteRead <= 0) {
						break;
					}
				}
				// Nothing sent or end of stream reached
				if (byteSent <= 0 || byteRead < 0) {
					closeSession(session);
				}
			} catch (Throwable e) {
				if (debug) {
					Log.w("TcpBypassServer", "Session " + session + " transmit ex:" + e.getMessage());
				}
				byteSent = 0;
				closeSession(session);
			}
		}
		return byteSent;
	}

	/**
	 * Uses VpnService.protect(Socket), not the logging protect(int) override; when no service is
	 * running the socket is left unprotected.
	 */
	void protectSocket(TcpSession session) {
		OpenVpnService instance = OpenVpnService.getInstance();
		if (instance != null) {
			instance.protect(session.remoteChannel.socket());
		}
	}
}
