package co.mellevel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import backend.VpnBackend;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The library on the backend stand-in: 127.0.0.1 answers on a listening port, localhost's port is
 * closed; the user's country is US.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class LibTestBase {
    protected Context context;
    protected VpnBackend backend;
    protected ServerSocket listening;
    protected int closedPort;
    /**
     * Holds the "step" extra of every step broadcast in the order it arrives, with -1 for a
     * broadcast that has none.
     */
    protected final List<Integer> steps = new CopyOnWriteArrayList<>();
    private File serverList;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StatAnalytics.init(context);
        BroadcastActions.init(context);
        // The SIM country "us" is what makes the library see the user as being in the US.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // ServerStore is static and would carry the previous test's user and lists over into this
        // one.
        ServerStore.vpnUser = null;
        ServerStore.servers = ServerStore.selectedServers = ServerStore.pingedServers = null;
        CommonUtils.init();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 asks the system for a free port, and the socket is bound to loopback only with a
        // backlog of 50.
        listening = new ServerSocket(0, 50, loopback);
        // Binding a second socket and closing it straight away yields a port that nobody listens
        // on, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 50, loopback)) {
            closedPort = s.getLocalPort();
        }
        serverList = new File(context.getCacheDir(), "backend_servers.json");
        writeServerList("{'US': {'config': {'ports': {'tcp': [" + listening.getLocalPort() + ", " + closedPort + "]}},"
                + " 'servers': [{'country': 'us', 'city': 'A', 'host': '127.0.0.1', 'load': 50},"
                + " {'country': 'us', 'city': 'A', 'host': 'localhost', 'load': 40,"
                + " 'config': {'ports': {'tcp': [" + closedPort + "]}}}]}}");
        // The backend grants 5,000,000 bytes and 3,600 seconds, which ActivationTaskTest reads
        // back from the activated user.
        backend = new VpnBackend(5000000L, 3600L, serverList);
        backend.start();
        StatAnalytics.setOnlineConfig(new JSONObject().put("api_server_url", backend.url()));
        // Registered for the library's step action, so every step a task sends while the looper is
        // idled ends up in steps.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                steps.add(intent.getIntExtra("step", -1));
            }
        }, new IntentFilter(BroadcastActions.getStepAction()), Context.RECEIVER_EXPORTED);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        listening.close();
        // The online config is cleared so the next test starts without this backend's url.
        StatAnalytics.setOnlineConfig(null);
    }

    protected void writeServerList(String json) throws Exception {
        // Parsing with JSONObject and writing it back out turns the single-quoted test text into
        // standard JSON.
        FileUtils.writeFile(serverList.getPath(), new JSONObject(json).toString(), "UTF-8");
    }

    /** Runs the thread to its end, then delivers its broadcasts. */
    protected void runAndIdle(Thread thread) throws InterruptedException {
        thread.start();
        // The join gives up after 30 seconds, and the test goes on even if the thread is still
        // running.
        thread.join(30000);
        // Broadcasts sent from the worker thread wait on the main looper, and idling it delivers
        // them to the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean logged(String tag, String text) {
        // A log line matches when its message contains the text anywhere.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
