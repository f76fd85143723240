/*
 * Gives app tests a bare application and a local backend per test. BareApp starts only analytics
 * and broadcast names, so each test runs just the jobs it starts itself. Before each test the
 * user, CommonUtils state and the VpnNotifier singleton are reset and a new backend is started,
 * whose URL becomes the online config's api_server_url; after each test the backend stops and the
 * online config is cleared. The static helpers serve files over HTTP, set manifest meta-data and
 * wait for a condition while idling the main looper.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import backend.VpnBackend;
import co.mellevel.lib.net.ActivationTask;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's classes on the backend stand-in (127.0.0.1, a new user gets 5 MB and an hour); the
 * user's country is US.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.BareApp.class)
public abstract class AppTestBase {
    /** The application without its start: a test runs only what its job starts. */
    public static class BareApp extends AppContext {
        /**
         * Leaves out AppContext's full start, so no activation, ping or config jobs run unless a
         * test starts them.
         */
        @Override
        public void onCreate() {
            StatAnalytics.init(this);
            BroadcastActions.init(this);
        }
    }

    protected AppContext app;
    protected VpnBackend backend;

    @Before
    public void startBackend() throws Exception {
        app = AppContext.getInstance();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        ServerStore.vpnUser = null;
        CommonUtils.init();
        // Clears the private static VpnNotifier instance so each test gets a new one bound to the
        // current application.
        Field notifier = VpnNotifier.class.getDeclaredField("instance");
        notifier.setAccessible(true);
        notifier.set(null, null);
        // The new user gets 5,000,000 bytes and 3,600 seconds; the server list file none.json is
        // not written here.
        backend = new VpnBackend(5000000L, 3600L, new File(app.getCacheDir(), "none.json"));
        backend.start();
        StatAnalytics.setOnlineConfig(new JSONObject().put("api_server_url", backend.url()));
    }

    @After
    public void stopBackend() {
        backend.stop();
        StatAnalytics.setOnlineConfig(null);
    }

    protected void activate() throws InterruptedException {
        // Runs activation on its own thread and waits up to 20 s; the assert then fails if no user
        // was stored.
        Thread task = new ActivationTask(app);
        task.start();
        task.join(20000);
        assertTrue(ServerStore.vpnUser != null);
    }

    protected String notification(int id) {
        android.app.Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Null when nothing is posted under this id, otherwise the notification's main text.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /** Serves the files of dir on 127.0.0.1; a missing file answers 404. */
    public static HttpServer serveFiles(File dir) throws IOException {
        // Port 0 picks a free port; backlog 0 leaves the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under dir, so /a/b.json reads dir/a/b.json.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // -1 sends no body, used for a 404 and for an empty file.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void setMetaData(Context context, String key, String value) {
        // Changes the package info the shadow package manager hands out, so later meta-data reads
        // by the app see the new value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each pass so work posted from
     * background threads runs.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
