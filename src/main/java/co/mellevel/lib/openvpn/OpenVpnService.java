/*
 * Runs the VPN as an Android VpnService whose state is mostly static, so callers can query and
 * control it without binding. On first start, onStartCommand brings up the optional TCP forward
 * and bypass servers according to the configured ports, then starts a management thread. Status
 * callbacks from that thread are broadcast; status 4 starts the client thread and status 0 stops
 * everything. stopVpn is the shared teardown, reached from status 0, client stop or error,
 * revocation, a delayed stop after network loss, onDestroy and stopVpnService. A connectivity
 * receiver schedules or cancels that delayed stop on the service's handler.
 */
package co.mellevel.lib.openvpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.mellevel.lib.utils.BroadcastActions;

import java.util.List;
import java.util.Locale;

/**
 * VpnService holding static state shared with callers; only one live instance is tracked, set in
 * onCreate and cleared in onDestroy.
 */
public class OpenVpnService extends VpnService {
	public static final String TAG = "openvpn";
	public static final String CLIENT_CONFIG_FILE = "client.conf";
	public static final int SERVICE_STOPPED_NOTIFICATION_ID = 10000;

	/**
	 * Package-visible and set together with bypassPort through setBypassNet; bypassServer is
	 * created from bypassPort in onStartCommand.
	 */
	static List<String> bypassNets;
	static TcpBypassServer bypassServer;
	static int bypassPort = 0;

	private static OpenVpnService instance;
	private static boolean debug = false;
	private static PendingIntent configIntent;
	/**
	 * Milliseconds; a value of 0 or less disables the delayed stop on network loss, since
	 * NetworkChangedReceiver only schedules it when stopDelay > 0.
	 */
	private static long stopDelay = 5 * 60 * 1000;// 5 minutes
	private static Notification stoppedNotification;
	/**
	 * Written by onStatus and stopVpn; true only while the last reported status was 8.
	 */
	private static boolean connected = false;

	private static TcpForwardServer forwardServer;
	/**
	 * Zero or less means no forward server; the port is read when onStartCommand creates a
	 * management thread.
	 */
	private static int forwardTcpPort = 0;

	private Handler handler;
	private NetworkChangedReceiver networkReceiver;
	private LocalBinder binder;
	private OpenVpnClientThread clientThread;
	private OpenVpnManagementThread managementThread;

	/**
	 * Static synchronized, so it shares the class lock with the other static synchronized
	 * accessors.
	 */
	private static synchronized void setInstance(OpenVpnService service) {
		OpenVpnService.instance = service;
	}

	/**
	 * Unsynchronized read; null before onCreate and after onDestroy.
	 */
	public static OpenVpnService getInstance() {
		return instance;
	}

	public static synchronized boolean isConnected() {
		return instance != null && connected;
	}

	public static synchronized boolean isRunning() {
		return instance != null && instance.managementThread != null;
	}

	/**
	 * Yields 0 when there is no service or management thread, the same value that makes onStatus
	 * stop the service.
	 */
	public static int getVpnStatus() {
		return (instance == null || instance.managementThread == null)
				? 0
				: instance.managementThread.getStatus();
	}

	/**
	 * Goes through this class's protect override, which logs in debug mode; returns false when no
	 * service exists or protect throws.
	 */
	public static synchronized boolean protectSocket(int sock) {
		try {
			if (instance != null) {
				return instance.protect(sock);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * bindService uses flags 0, which does not create the service, so with createIfNecessary false
	 * the connection only fires once the service exists. The bind action makes onBind return the
	 * LocalBinder instead of the VpnService default.
	 */
	public static void bindVpnService(Context context, ServiceConnection serviceConnection,
			boolean createIfNecessary) {
		Intent intent = new Intent(context, OpenVpnService.class);
		if (createIfNecessary) {
			context.startService(intent);
		}
		if (serviceConnection != null) {
			try {
				intent.setAction(BroadcastActions.getBindAction());
				context.bindService(intent, serviceConnection, 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized void stopVpnService() {
		if (instance != null) {
			try {
				instance.stopVpn();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Enable/disable debug logging
	 */
	public static synchronized void enableDebug(boolean value) {
		debug = value;
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Set the PendingIntent for the notification which should be called when
	 * the notification is selected
	 */
	public static synchronized void setConfigIntent(PendingIntent pendingIntent) {
		configIntent = pendingIntent;
	}

	/**
	 * Set notification to show after vpn connection is stopped. If you pass
	 * null, a notification would not be shown
	 */
	public static synchronized void setStoppedNotification(Notification notification) {
		stoppedNotification = notification;
	}

	/**
	 * Only drops the pending notification so stopVpn shows none; one already shown is removed by
	 * removeStoppedNotification.
	 */
	public static synchronized void cancelStoppedNotification() {
		stoppedNotification = null;
	}

	public static void removeStoppedNotification(Context context) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(SERVICE_STOPPED_NOTIFICATION_ID);
	}

	/**
	 * Set the time to stop the service (and disconnect openvpn) after network
	 * was lost.
	 * <p>
	 * <b>BY DEFAULT, VPN WOULD STOP AFTER 5 MINUTES</b>
	 * </p>
	 *
	 * @param seconds
	 */
	public static synchronized void setStopTimeAfterNetworkLost(int seconds) {
		// Converted to milliseconds, e.g. 30 gives 30000; 0 disables the automatic stop.
		stopDelay = seconds * 1000;
	}

	public static synchronized void setVpnSessionName(String name) {
		if (name != null) {
			OpenVpnManagementThread.vpnSessionName = name;
		}
	}

	/**
	 * If a management thread is running, its autoSetForwardPort is called so the new port can take
	 * effect without a restart.
	 */
	public static synchronized void setVpnForwardTcpPort(int port) {
		forwardTcpPort = port;
		if (instance != null && instance.managementThread != null) {
			instance.managementThread.autoSetForwardPort();
		}
	}

	public static boolean isVpnForwarding() {
		return forwardServer != null && forwardServer.isForwarding();
	}

	public static int getVpnForwardTcpPort() {
		return forwardTcpPort;
	}

	/**
	 * Not synchronized; read by onStartCommand only when it creates a new management thread.
	 */
	public static void setBypassNet(int port, List<String> nets) {
		bypassPort = port;
		bypassNets = nets;
	}

	public static void clearConnectLog(String suffix, int debugLevel, boolean debugTimestamp) {
		OpenVpnManagementThread.clearLog(suffix, debugLevel, debugTimestamp);
	}

	public static boolean wouldReconnected() {
		return instance != null && instance.managementThread != null
				&& instance.managementThread.wouldReconnect();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Published first so static helpers see the instance during the rest of startup.
		setInstance(this);
		BroadcastActions.init(this);

		binder = new LocalBinder();
		handler = new Handler();

		networkReceiver = new NetworkChangedReceiver();
		// Unregistered in stopVpn, which nulls the field so a second stopVpn, e.g. from onDestroy
		// after a status 0 stop, skips unregistering.
		registerReceiver(networkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Loaded here and saved again in onDestroy.
		TcpForwardSession.loadWebSessionsFromFile(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(BroadcastActions.getBindAction())) {
			return binder;
		} else {
			return super.onBind(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopVpn is idempotent: each step null-checks and clears its field.
		stopVpn();
		TcpForwardSession.saveWebSessionsToFile(this);
		// Cleared last so static calls made during teardown still reach this instance.
		setInstance(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start commands while a management thread exists do nothing, so port changes to the
		// forward and bypass servers apply only when a new session starts.
		if (managementThread == null) {
			Builder builder = new Builder();
			if (configIntent != null) {
				builder.setConfigureIntent(configIntent);
			}

			// A server left from an earlier session is kept while the port stays positive; a port
			// of 0 interrupts and drops it.
			if (forwardTcpPort > 0) {
				if (forwardServer == null) {
					forwardServer = new TcpForwardServer(this, forwardTcpPort);
					forwardServer.start();
				}
			} else if (forwardServer != null) {
				forwardServer.interrupt();
				forwardServer = null;
			}

			if (bypassPort > 0) {
				if (bypassServer == null) {
					bypassServer = new TcpBypassServer(bypassPort);
					bypassServer.start();
				}
			} else if (bypassServer != null) {
				bypassServer.interrupt();
				bypassServer = null;
			}

			managementThread = new OpenVpnManagementThread(this, builder, managementListener);
			managementThread.start();
		}

		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public boolean protect(int sock) {
		if (isDebug()) {
			Log.i(TAG, "Protecting fd out of VPN:" + sock);
		}
		return super.protect(sock);
	}

	/**
	 * Order: helper servers, client thread, management thread, then the stopped notification, the
	 * receiver and stopSelf.
	 */
	private synchronized void stopVpn() {
		connected = false;
		// A stop still pending from a network loss must not reach a session started after this.
		handler.removeCallbacks(stopRunnable);

		if (forwardServer != null) {
			forwardServer.interrupt();
			forwardServer = null;
		}

		if (bypassServer != null) {
			bypassServer.interrupt();
			bypassServer = null;
		}

		if (clientThread != null) {
			clientThread.stopClient();
			clientThread = null;
		}

		if (managementThread != null) {
			managementThread.disconnect();
			managementThread = null;
		}

		// Shown once; cleared so later stops show nothing until a new one is set.
		if (stoppedNotification != null) {
			try {
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(SERVICE_STOPPED_NOTIFICATION_ID, stoppedNotification);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			stoppedNotification = null;
		}

		if (networkReceiver != null) {
			try {
				unregisterReceiver(networkReceiver);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			networkReceiver = null;
		}

		stopSelf();
	}

	@Override
	public void onRevoke() {
		stopVpn();
	}

	/**
	 * Returns true when the check throws, so an error there never schedules the delayed stop;
	 * false when there is no ConnectivityManager or no connected active network.
	 */
	private static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			} else {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				return networkInfo != null && networkInfo.isConnected();
			}
		} catch (Throwable e) {
			if (debug) {
				Log.w(TAG, "Check network exception:" + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Errors go out on the same status action as statuses, with the code under "status" and the
	 * message under "error".
	 */
	private OpenVpnManagementThread.ManagementListener managementListener =
			new OpenVpnManagementThread.ManagementListener() {
				@Override
				public void onStatus(int status) {
					if (OpenVpnService.debug) {
						Log.i(TAG, "Current status:" + status);
					}
					// 8: connected
					connected = status == 8;

					Intent intent = new Intent(BroadcastActions.getStatusAction());
					intent.putExtra("status", status);
					sendBroadcast(intent);

					// 4: start the client thread, 0: stop the service
					if (status == 4) {
						// Guards against a second client thread when status 4 is reported again.
						if (clientThread == null) {
							clientThread = new OpenVpnClientThread(OpenVpnService.this);
							clientThread.setClientListener(clientListener);
							clientThread.start();
						}
					} else if (status == 0) {
						stopVpn();
					}
				}

				@Override
				public void onError(int code, String data) {
					Log.w(TAG, code + " error:" + data);
					Intent intent = new Intent(BroadcastActions.getStatusAction());
					intent.putExtra("status", code);
					intent.putExtra("error", data);
					sendBroadcast(intent);
				}
			};

	/**
	 * Stop and error both post stopRunnable to the handler so teardown runs on the handler's
	 * thread, not the client thread; removing it first avoids a second queued run and replaces any
	 * pending delayed network-loss stop with an immediate one.
	 */
	private OpenVpnClientThread.ClientListener clientListener =
			new OpenVpnClientThread.ClientListener() {
				@Override
				public void onStart() {
					if (OpenVpnService.debug) {
						Log.i(TAG, "Client thread started");
					}
				}

				@Override
				public void onStop() {
					if (OpenVpnService.debug) {
						Log.i(TAG, "Client thread stopped");
					}
					handler.removeCallbacks(stopRunnable);
					handler.post(stopRunnable);
				}

				@Override
				public void onError(String error) {
					Log.w(TAG, "Client thread error:" + error);
					handler.removeCallbacks(stopRunnable);
					handler.post(stopRunnable);
				}
			};

	/**
	 * One shared object, so removeCallbacks cancels the network-loss stop and the client-triggered
	 * stop alike.
	 */
	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stopVpn();
		}
	};

	private class NetworkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each disconnect restarts the timer: with the default 300000 ms, losing the network
			// schedules a stop 5 minutes later, and a connected broadcast before then cancels it.
			if (isNetworkConnected(context)) {
				handler.removeCallbacks(stopRunnable);
				if (debug) {
					Log.i(TAG, "Network connected");
				}
			} else if (stopDelay > 0) {
				handler.removeCallbacks(stopRunnable);
				handler.postDelayed(stopRunnable, stopDelay);
				if (debug) {
					Log.i(TAG,
							String.format(Locale.US,
									"Network disconnected, VPN would stop after %d seconds",
									stopDelay / 1000));
				}
			}
		}
	}

	/**
	 * Returned by onBind only for intents carrying the bind action.
	 */
	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}
}
