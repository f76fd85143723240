/*
 * Drives PingService against LibTestBase's listening and closed ports and checks its keepalive
 * bookkeeping. Before each start the test stores the valid servers and the last pinged host with
 * its failure count through CommonUtils. The service then probes, logs a keepalive result event
 * and broadcasts the servers-updated action, which updates counts. The first phase pushes a host
 * to its third failure, and the second lets a host that had been marked down answer again.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.mellevel.lib.LibTestBase;
import co.mellevel.lib.model.PlainPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PingServiceTest extends LibTestBase {
    private final AtomicInteger updates = new AtomicInteger();

    /**
     * Each test server has a single tcp PlainPort on its own host.
     */
    private static Server server(String host, int port, int delay) {
        Server server = new Server("us");
        server.host = host;
        server.delay = delay;
        server.addEntries(Collections.<ServerPort>singletonList(new PlainPort(host, "tcp", port)));
        return server;
    }

    /** Starts the service and waits until it logs the keepalive result. */
    private void keepalive(String result) throws Exception {
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(PingService.class).create().startCommand(0, 1);
        // Polls up to 500 times at 20 ms, about 10 seconds, because the result shows up in the log
        // only after the service finishes its work.
        for (int i = 0; i < 500 && !logged("MobclickAgent", "stat_4_2_0_server_keepalive " + result); i++) {
            Thread.sleep(20);
        }
        // Idling the main looper delivers the servers-updated broadcast before the counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("MobclickAgent", "stat_4_2_0_server_keepalive " + result));
    }

    @Test
    public void thirdFailureDownsTheServerAndAnAnswerRestoresIt() throws Exception {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(BroadcastActions.getServersUpdatedAction()), Context.RECEIVER_EXPORTED);

        CommonUtils.saveValidServers(context, Arrays.asList(server("127.0.0.1", listening.getLocalPort(), 100),
                server("localhost", closedPort, 50)));
        // localhost already has two failures and its port is closed, so this run produces the
        // third one.
        CommonUtils.saveLastPingInfo(context, "localhost", 2, "us");
        keepalive("failed3");
        // After the third failure the first stored server carries a delay of 5000, the value used
        // for a server that is down.
        assertEquals(5000, CommonUtils.loadServers(context).get(0).delay);
        // The failure count in the last-ping record rises from 2 to 3.
        assertEquals(3, CommonUtils.getLastPingInfo(context).getInt("failed"));
        assertEquals(1, updates.get());

        // The second phase stores a server that starts at delay 5000 but is reachable on the
        // listening port.
        CommonUtils.saveValidServers(context, Arrays.asList(server("127.0.0.1", listening.getLocalPort(), 5000)));
        CommonUtils.saveLastPingInfo(context, "127.0.0.1", 0, "us");
        keepalive("alive");
        // A real answer lowers the delay below 5000 and sends a second servers-updated broadcast.
        assertTrue(CommonUtils.loadServers(context).get(0).delay < 5000);
        assertEquals(2, updates.get());
    }
}
