package com.velvovia.vpn.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import backend.VpnBackend;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.purchase.VpnNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's ad parts as AppContext starts them, on the ad SDK stand-ins; `config` is the online
 * config. The VPN state is set on OpenVpnService's own fields; process-wide state is reset for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdTestBase.AdApp.class)
public abstract class AdTestBase {
    /** AppContext's start without its network jobs, whose threads would outlive the test. */
    public static class AdApp extends AppContext {
        @Override
        public void onCreate() {
            StatAnalytics.init(this);
            BroadcastActions.init(this);
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            // Set before the ad managers load, so they use this file.
            AdFlags.adStore = getFilePath("vpn_ads.dat");
            NativeAdManager.loadConfig(this);
            NativeAdManager.initAdLists(this);
        }
    }

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    protected Context context;
    protected JSONObject config = new JSONObject();
    private VpnBackend backend;

    @Before
    public void setUpApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The loader keeps the context of the first app it served; each test starts a new one.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        // The same object tests fill later; startBackend adds api_server_url to it after this
        // call.
        StatAnalytics.setOnlineConfig(config);
        ServerStore.vpnUser = null;
        setStatic(VpnNotifier.class, "instance", null);
        // Every test starts disconnected, and @After disconnects again so no connected service
        // lingers into the next test.
        setConnected(false);
    }

    @After
    public void tearDownApp() throws Exception {
        StatAnalytics.setOnlineConfig(null);
        setConnected(false);
        if (backend != null) {
            backend.stop();
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void setConnected(boolean connected) throws Exception {
        // The service is built but not created; only the instance and the connected flag are set.
        setStatic(OpenVpnService.class, "instance", connected ? Robolectric.buildService(OpenVpnService.class).get() : null);
        setStatic(OpenVpnService.class, "connected", connected);
    }

    /** The backend stand-in on 127.0.0.1 with an activated user of 1000 bytes and no VIP time. */
    protected VpnBackend startBackend() throws Exception {
        // 1000 bytes and 0 s.
        backend = new VpnBackend(1000L, 0L, new File(context.getCacheDir(), "servers.json"));
        backend.start();
        config.put("api_server_url", backend.url());
        // Activates on the test thread, against the backend URL just put into config.
        ServerStore.vpnUser = CommonUtils.getVpnUser(context, ApiConfig.getUrl(ApiConfig.Endpoint.ACTIVATE));
        return backend;
    }

    /** A 1x1 PNG in the files dir, as a file:// URL. */
    protected String png(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 15 s, running the looper before each 10 ms sleep.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when one log entry of the tag contains every text; texts spread over several entries do
     * not count. A tag with no entries gives false.
     */
    protected static boolean logged(String tag, String... texts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String text : texts) {
                all &= item.msg.contains(text);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The text of the app's notification with this id, or null. */
    protected String notification(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
