/*
 * Runs the VPN service under Robolectric against a local echo server and a shell launcher that
 * execs a Java engine class from the test classpath. setUp starts the echo server, writes the
 * launcher script and a minimal client config, saves one server pointing at the echo port, and
 * files every status and traffic broadcast into two lists. Tests poll those lists through waitFor,
 * which also drains the main looper so broadcasts posted from background threads are delivered.
 * tearDown stops the service and, once status 4 has been seen, waits for status 0 before resetting
 * the static settings, bypass-port map, sessions and strategy singleton that the next test reuses.
 */
package co.mellevel.lib.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.PlainPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenVpnServiceTest {
	private static final TcpForwardServer.ForwardStrategy DIRECT = TcpForwardServer.ForwardStrategy.DIRECT;
	private static final TcpForwardServer.ForwardStrategy FORWARD = TcpForwardServer.ForwardStrategy.FORWARD;

	private Context context;
	private ServerSocket echo;
	/**
	 * Counts echo connections currently open: it goes up on accept and down when that connection's
	 * copy loop ends, so 1 means the engine reached the server and 0 means its connection is gone.
	 */
	private final AtomicInteger echoConnections = new AtomicInteger();
	private final List<Intent> statuses = new CopyOnWriteArrayList<>();
	private final List<Intent> traffic = new CopyOnWriteArrayList<>();
	private ServiceController<OpenVpnService> controller;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The accept loop ends only when echo.close() in tearDown makes accept throw, and the
		// ignored IOException lets the thread finish.
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = echo.accept();
					echoConnections.incrementAndGet();
					new Thread(() -> {
						try {
							// transferTo copies every byte the peer sends straight back until the
							// peer closes its output, so each connection is a plain echo.
							socket.getInputStream().transferTo(socket.getOutputStream());
						} catch (IOException ignored) {
						} finally {
							FileUtils.closeQuietly(socket);
							echoConnections.decrementAndGet();
						}
					}).start();
				}
			} catch (IOException ignored) {
			}
		}).start();
		// The engine stand-in, started through a launcher script the way the engine is started
		File engine = new File(context.getFilesDir(), "engine.sh");
		// The script execs the JVM on openvpn.engine.Main with the test classpath and passes all
		// arguments through "$@"; because of exec, the started process is that JVM rather than a
		// shell.
		FileUtils.writeFile(engine.getPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home")
				+ "/bin/java' -cp '" + System.getProperty("java.class.path") + "' openvpn.engine.Main \"$@\"\n", "UTF-8");
		engine.setExecutable(true);
		System.setProperty("openvpn.engine", engine.getPath());
		// The config has only the "client" and "dev tun" lines and is written to the path
		// CLIENT_CONFIG_FILE resolves to.
		FileUtils.writeFile(CommonUtils.getFilePath(context, OpenVpnService.CLIENT_CONFIG_FILE), "client\ndev tun\n", "UTF-8");
		saveServer(echo.getLocalPort());

		// Initialized before the action names are read to build the filter.
		BroadcastActions.init(context);
		IntentFilter filter = new IntentFilter(BroadcastActions.getStatusAction());
		filter.addAction(BroadcastActions.getTrafficAction());
		// A single receiver handles both actions: traffic intents go to traffic, all others to
		// statuses, each list keeping arrival order.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				(intent.getAction().equals(BroadcastActions.getTrafficAction()) ? traffic : statuses).add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		// Called even when the test already stopped the service.
		OpenVpnService.stopVpnService();
		// The management thread ends (status 0) before the next test, whose static state it shares.
		if (hasStatus(4)) {
			waitFor("the management thread to end", () -> lastStatus() == 0);
		}
		// These restore the defaults the tests change; 300 undoes the 15-second network-loss delay
		// one test sets.
		OpenVpnService.setVpnForwardTcpPort(0);
		OpenVpnService.setBypassNet(0, null);
		OpenVpnService.setStopTimeAfterNetworkLost(300);
		OpenVpnManagementThread.tcpBypassPorts.clear();
		TcpForwardSession.webSessions.clear();
		resetRules();
		echo.close();
	}

	/**
	 * Clears ForwardStrategyManager's private static instance so the next init builds a new object
	 * from what was stored, which is how a test simulates a reload.
	 */
	private static void resetRules() throws Exception {
		Field rules = ForwardStrategyManager.class.getDeclaredField("instance");
		rules.setAccessible(true);
		rules.set(null, null);
	}

	private void saveServer(int port) {
		Server server = new Server();
		server.host = "127.0.0.1";
		server.delay = 100;
		// The port entry is a plain TCP port on the same host as the server.
		server.addEntries(Collections.singletonList(new PlainPort(server.host, "tcp", port)));
		CommonUtils.saveValidServers(context, new ArrayList<>(Collections.singletonList(server)));
	}

	private void startVpn() {
		// Builds, creates and starts the service with flags 0 and start id 1.
		controller = Robolectric.buildService(OpenVpnService.class,
				new Intent(context, OpenVpnService.class)).create().startCommand(0, 1);
	}

	private int lastStatus() {
		// -100 means no status has arrived (or the extra is missing); it matches none of the codes
		// the tests compare against (0, 4, 5, 6, 7, 8).
		return statuses.isEmpty() ? -100 : statuses.get(statuses.size() - 1).getIntExtra("status", -100);
	}

	private boolean hasStatus(int status) {
		return statuses.stream().anyMatch(i -> i.getIntExtra("status", -100) == status);
	}

	/**
	 * Polls every 20 ms for at most 20 s; each pass idles the main looper so posted broadcasts run
	 * and can change the condition, and a timeout fails with the description.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Advances the looper's clock and runs delayed tasks that fall due, so a network-loss timer of
	 * many seconds runs without real waiting.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The socket is closed before the port is returned, so the caller can bind it or use it as a
	 * port nobody listens on.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Connects to a relay from a local port recorded as redirected to 127.0.0.1:destination (no
	 * record when it is 0).
	 */
	private static Socket relayed(int relayPort, int destination) throws Exception {
		// Retries every 50 ms, up to 200 refused attempts (about 10 s), while the relay is not yet
		// listening; each attempt binds a new local port first so the map key is the source port
		// the relay will see.
		for (int i = 0; ; i++) {
			Socket socket = new Socket();
			socket.bind(new InetSocketAddress("127.0.0.1", 0));
			if (destination > 0) {
				OpenVpnManagementThread.tcpBypassPorts.put(socket.getLocalPort(), new ForwardItem("127.0.0.1", destination));
			}
			try {
				socket.connect(new InetSocketAddress("127.0.0.1", relayPort));
				// A 5 s read timeout makes a relay that never answers fail the read instead of
				// hanging the test.
				socket.setSoTimeout(5000);
				return socket;
			} catch (ConnectException e) {
				socket.close();
				assertTrue("relay not listening", i < 200);
				Thread.sleep(50);
			}
		}
	}

	private static String roundTrip(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes("UTF-8"));
		// Sized by character count, which equals the UTF-8 byte count only for single-byte text
		// such as the ASCII strings used here; readFully blocks until all of it arrives.
		byte[] answer = new byte[text.length()];
		new DataInputStream(socket.getInputStream()).readFully(answer);
		return new String(answer, "UTF-8");
	}

	private void installPackage(String name, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.uid = uid;
		// Makes the package and its uid known to the shadow package manager, so lookups between
		// uid and package name resolve.
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private void setNetwork(boolean up) {
		// Up installs a connected Wi-Fi NetworkInfo, down leaves no active network; the broadcast
		// and idle then let connectivity receivers run at once.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
				: null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsThroughTheEngineAndStopsOnRequest() throws Exception {
		// The stopped notification is checked after the stop under SERVICE_STOPPED_NOTIFICATION_ID
		// and must be gone after removeStoppedNotification.
		Notification stopped = new Notification();
		OpenVpnService.setStoppedNotification(stopped);
		startVpn();
		// Status 8 is connected; status 4 must have come before it.
		waitFor("connected", () -> hasStatus(8));
		assertTrue(hasStatus(4));
		assertTrue(OpenVpnService.isConnected());
		assertTrue(VpnAgent.getInstance().isConnected());
		waitFor("engine at the server", () -> echoConnections.get() == 1);
		waitFor("traffic", () -> !traffic.isEmpty());
		assertTrue(traffic.get(0).getLongExtra("sent", 0) > 0);

		OpenVpnService.stopVpnService();
		waitFor("status 0", () -> lastStatus() == 0);
		waitFor("engine gone", () -> echoConnections.get() == 0);
		assertFalse(VpnAgent.getInstance().isConnected());
		NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(stopped, shadowOf(notifications).getNotification(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID));
		OpenVpnService.removeStoppedNotification(context);
		controller.destroy();
		assertNull(shadowOf(notifications).getNotification(OpenVpnService.SERVICE_STOPPED_NOTIFICATION_ID));
	}

	@Test
	public void closedServerPortFailsAndStopsTheService() throws Exception {
		// Nothing listens on a fresh free port, so the engine's connect is refused and the error
		// extra carries "Connection refused"; the service then stops itself without ever reporting
		// status 8.
		saveServer(freePort());
		startVpn();
		waitFor("error status", () -> hasStatus(OpenVpnManagementThread.STATUS_ERROR));
		Intent error = statuses.stream().filter(i -> i.hasExtra("error")).findFirst().get();
		assertTrue(error.getStringExtra("error").contains("Connection refused"));
		waitFor("stopped", () -> lastStatus() == 0 && shadowOf(controller.get()).isStoppedBySelf());
		assertFalse(hasStatus(8));
	}

	@Test
	public void networkLossStopsTheVpnAfterTheDelayUnlessItComesBack() throws Exception {
		// With a 15 s delay: lost, 10 s, back, 10 s leaves the VPN up; lost again, 10 s is still
		// under 15, and 6 more (16 s) is past it, so the VPN is down.
		OpenVpnService.setStopTimeAfterNetworkLost(15);
		startVpn();
		waitFor("connected", () -> hasStatus(8));
		setNetwork(false);
		idleFor(10);
		setNetwork(true);
		idleFor(10);
		assertTrue(OpenVpnService.isConnected());

		setNetwork(false);
		idleFor(10);
		assertTrue(OpenVpnService.isConnected());
		idleFor(6);
		assertFalse(OpenVpnService.isConnected());
		waitFor("engine gone", () -> echoConnections.get() == 0 && lastStatus() == 0);

		// A stop pending when the VPN is stopped does not reach the session started after it.
		statuses.clear();
		startVpn();
		waitFor("connected again", () -> hasStatus(8));
		// Network lost, then an immediate stop; after a restart and the network coming back, 16 s
		// of idling (past the 15 s delay) must leave the new session connected.
		setNetwork(false);
		OpenVpnService.stopVpnService();
		waitFor("engine gone", () -> echoConnections.get() == 0 && lastStatus() == 0);
		statuses.clear();
		startVpn();
		waitFor("connected once more", () -> hasStatus(8));
		setNetwork(true);
		idleFor(16);
		assertTrue(OpenVpnService.isConnected());
	}

	@Test
	public void bypassRelayServesRecordedConnections() throws Exception {
		int port = freePort();
		// The relay listens on the free port; the echo answer proves a connection recorded in
		// tcpBypassPorts is carried to its recorded destination.
		OpenVpnService.setBypassNet(port, Collections.singletonList("10.0.0.0/8"));
		startVpn();
		try (Socket client = relayed(port, echo.getLocalPort())) {
			assertEquals("hello", roundTrip(client, "hello"));
		}
	}

	@Test
	public void forwardServerRelaysByTheAppsStrategy() throws Exception {
		// Reads the test process's uid from the unix:uid attribute of /proc/self, so the installed
		// package shares the uid that owns the client socket and the session can be matched to it.
		int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
		installPackage("com.example.direct", uid);
		// Returns true here because the package was installed just above.
		assertTrue(ForwardStrategyManager.init(context).setStrategy("com.example.direct", DIRECT));
		int port = freePort();
		OpenVpnService.setVpnForwardTcpPort(port);
		startVpn();
		waitFor("forwarding", OpenVpnService::isVpnForwarding);
		try (Socket client = relayed(port, echo.getLocalPort())) {
			assertEquals("hi", roundTrip(client, "hi"));
		}
		// The first web session must carry the client's uid and the DIRECT strategy set for that
		// uid's package.
		TcpForwardSession session = TcpForwardSession.webSessions.get(0);
		assertEquals(uid, session.uid);
		assertEquals(DIRECT, session.strategy);
		OpenVpnService.stopVpnService();
		// Checked right after the stop call, without waiting.
		assertFalse(OpenVpnService.isVpnForwarding());
	}

	@Test
	public void engineStatesAndByteCountsBecomeStatusesAndSpeeds() throws Exception {
		// The service is only created, not started; the management thread is built directly and
		// the test itself plays the engine on the management port.
		OpenVpnService service = Robolectric.buildService(OpenVpnService.class).create().get();
		List<Integer> reported = new CopyOnWriteArrayList<>();
		OpenVpnManagementThread thread = new OpenVpnManagementThread(service, service.new Builder(),
				new OpenVpnManagementThread.ManagementListener() {
					@Override
					public void onStatus(int status) {
						reported.add(status);
					}

					@Override
					public void onError(int code, String data) {
						reported.add(code);
					}
				});
		thread.start();
		waitFor("management ready", () -> reported.contains(4));
		try (Socket engine = new Socket("127.0.0.1", OpenVpnManagementThread.managementPort)) {
			BufferedReader commands = new BufferedReader(new InputStreamReader(engine.getInputStream(), "UTF-8"));
			// After a HOLD line the thread must send "state on", "bytecount 1" and "hold release",
			// in that order.
			engine.getOutputStream().write(">HOLD:Waiting for hold release:0\n".getBytes("UTF-8"));
			assertEquals("state on", commands.readLine());
			assertEquals("bytecount 1", commands.readLine());
			assertEquals("hold release", commands.readLine());
			engine.getOutputStream().write((">STATE:1,TCP_CONNECT,,,\n>STATE:1,GET_CONFIG,,,\n"
					+ ">STATE:1,ASSIGN_IP,,10.8.0.6,\n>STATE:1,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1,1194,,\n"
					+ ">BYPASS:40000,127.0.0.1,80\n>BYTECOUNT:1000,400\n>BYTECOUNT:5000,600\n"
					+ ">STATE:1,RECONNECTING,ping-restart,,\n").getBytes("UTF-8"));
			waitFor("reconnecting", () -> reported.size() == 6);
			// The leading 4 is the readiness status reported before the engine connected.
			assertEquals(List.of(4, 5, 6, 7, 8, 5), reported);
			assertTrue(thread.wouldReconnect());
			assertEquals(5, thread.getStatus());
			assertEquals(80, OpenVpnManagementThread.tcpBypassPorts.get(40000).remotePort);
			// One traffic broadcast per BYTECOUNT line; the second gives down_speed 5000 - 1000 =
			// 4000 and upload_speed 600 - 400 = 200, the deltas over the one-second interval set
			// by "bytecount 1".
			waitFor("traffic", () -> traffic.size() == 2);
			Intent last = traffic.get(1);
			assertEquals(600, last.getLongExtra("sent", 0));
			assertEquals(5000, last.getLongExtra("recv", 0));
			assertEquals(4000, last.getLongExtra("down_speed", 0));
			assertEquals(200, last.getLongExtra("upload_speed", 0));
			// EXITING brings the thread's status to 0.
			engine.getOutputStream().write(">STATE:1,EXITING,SIGTERM,,\n".getBytes("UTF-8"));
			waitFor("exited", () -> thread.getStatus() == 0);
		}
	}

	@Test
	public void forwardRulesFallBackToTheDefaultAndSurviveAReload() throws Exception {
		installPackage("com.example.app", 12345);
		ForwardStrategyManager rules = ForwardStrategyManager.init(context);
		// Before any rule is set, an installed app's uid gets FORWARD.
		assertEquals(FORWARD, rules.findStrategy(12345));
		rules.setDefaultStrategy(DIRECT);
		assertTrue(rules.setStrategy("com.example.app", FORWARD));
		// Refused for a package that is not installed.
		assertFalse(rules.setStrategy("com.example.missing", FORWARD));
		// Uid 999 belongs to no package, so it gets the new default, DIRECT.
		assertEquals(DIRECT, rules.findStrategy(999));
		// Runs work posted to the main looper within one second before the instance is dropped;
		// the reload below expects both rules to be found again.
		idleFor(1);

		resetRules();
		rules = ForwardStrategyManager.init(context);
		assertEquals(FORWARD, rules.findStrategy(12345));
		assertEquals(DIRECT, rules.findStrategy(999));
	}

	@Test
	public void bypassRelayClosesAConnectionWithNoRecord() throws Exception {
		int port = freePort();
		// The relay is started on its own, without the service.
		TcpBypassServer server = new TcpBypassServer(port);
		server.start();
		try (Socket client = relayed(port, 0)) {
			// With no record for the client's port the relay closes the connection, so the first
			// read returns -1.
			assertEquals(-1, client.getInputStream().read());
		} finally {
			server.interrupt();
		}
	}

	@Test
	public void bypassRelayDeliversEverythingToASlowReader() throws Exception {
		ServerSocket sink = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The sink waits 500 ms before reading, so the relay has to hold back while the client is
		// still writing, then counts bytes until end of stream; -1 signals a failure.
		CompletableFuture<Long> received = CompletableFuture.supplyAsync(() -> {
			try (Socket socket = sink.accept(); InputStream in = socket.getInputStream()) {
				Thread.sleep(500);
				long total = 0;
				for (int n; (n = in.read(new byte[8192])) > 0; ) {
					total += n;
				}
				return total;
			} catch (Exception e) {
				return -1L;
			}
		});
		int port = freePort();
		TcpBypassServer server = new TcpBypassServer(port);
		server.start();
		try (Socket client = relayed(port, sink.getLocalPort())) {
			// 32 << 20 is 33,554,432 bytes, far more than the socket buffers hold while the sink
			// is asleep.
			client.getOutputStream().write(new byte[32 << 20]);
			// Half-closing the client passes end of stream through the relay, which ends the
			// sink's read loop and completes the future with the total.
			client.shutdownOutput();
			assertEquals(32 << 20, (long) received.get(20, TimeUnit.SECONDS));
		} finally {
			server.interrupt();
			sink.close();
		}
	}
}
