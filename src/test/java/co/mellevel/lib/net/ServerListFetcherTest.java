/*
 * Runs ServerListFetcher on LibTestBase's backend and checks the step broadcasts it sends and the
 * selection it leaves in ServerStore. A full run from a fresh start activates, loads the list,
 * selects and pings. The two-argument constructor starts at step 11 and uses the
 * ServerStore.servers and vpnUser that selectAndPing sets. HttpClient.blockedHosts is static, so
 * it is emptied after each test.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import co.mellevel.lib.LibTestBase;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.HttpClient;
import co.mellevel.lib.utils.ServerStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class ServerListFetcherTest extends LibTestBase {

    @After
    public void clearBlockedHosts() {
        HttpClient.blockedHosts = new ArrayList<>();
    }

    @Test
    public void fetchActivatesLoadsSelectsAndPings() throws Exception {
        runAndIdle(new ServerListFetcher(context));
        // A full successful run sends these twelve steps, and neither 16 nor 17 appears.
        assertEquals(Arrays.asList(1, 3, 4, 5, 10, 11, 12, 13, 14, 15, 18, 19), steps);
        assertEquals(2, ServerStore.selectedServers.size());
        assertEquals(1, ServerStore.pingedServers.size());
        assertEquals("127.0.0.1", ServerStore.pingedServers.get(0).host);
    }

    @Test
    public void withoutNetworkOnlyTheLastStepIsSent() throws Exception {
        // With no active network the run stops early and sends only the final step 19.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runAndIdle(new ServerListFetcher(context));
        assertEquals(Arrays.asList(19), steps);
    }

    /** Runs selection and ping on the given servers, with a user in place. */
    private void selectAndPing(List<Server> servers) throws Exception {
        ServerStore.vpnUser = new VpnUser();
        ServerStore.servers = servers;
        runAndIdle(new ServerListFetcher(context, 11));
    }

    private static Server server(String host, String country, int load) {
        Server server = new Server();
        server.host = host;
        server.country = country;
        server.load = load;
        return server;
    }

    @Test
    public void hostBlockedTwiceIsSelectedOnce() throws Exception {
        // A host listed twice as blocked is still selected only once. Both hosts are selected, and
        // step 17 appears in this run.
        HttpClient.blockedHosts = Arrays.asList("b", "b");
        selectAndPing(new ArrayList<>(Arrays.asList(server("a", "us", 1), server("b", "us", 2))));
        assertEquals(Arrays.asList(11, 12, 13, 14, 15, 17, 19), steps);
        assertEquals(2, ServerStore.selectedServers.size());
    }

    @Test
    public void manyEqualLoadsStillSelectTheTopThreePerCountry() throws Exception {
        List<Server> servers = new ArrayList<>();
        Random random = new Random(1);
        for (int i = 0; i < 40000; i++) {
            // 40,000 servers spread over countries c0 to c39 get loads of 0 or 1 from a seeded
            // Random, so every run is the same. Selecting 120, which is 40 × 3, all with load 1,
            // shows that three per country are kept and the higher load is preferred.
            servers.add(server("h" + i, "c" + i % 40, random.nextInt(2)));
        }
        selectAndPing(servers);
        assertEquals(120, ServerStore.selectedServers.size());
        for (Server s : ServerStore.selectedServers) {
            assertEquals(1, s.load);
        }
    }

    @Test
    public void failedHostsAreRecordedOnAFreshInstall() throws Exception {
        selectAndPing(new ArrayList<>(Arrays.asList(server("a", "us", 1))));
        // Host "a" has no ports, so its probe fails and the host is written to server_failed.json.
        assertEquals("[\"a\"]", FileUtils.readFile(CommonUtils.getFilePath(context, "server_failed.json"), "UTF-8"));
    }
}
