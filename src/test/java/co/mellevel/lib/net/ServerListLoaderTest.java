/*
 * Tests ServerListLoader, which fetches the server list, selects and pings servers, keeps the
 * result in ServerStore and reports valid and invalid hosts to the backend. The first test uses
 * LibTestBase's list, and the second writes a list of its own. The third stops the backend to show
 * the order of fallbacks when the API fails: first the online config entry server_list_opt.json,
 * then a cached file named with CommonUtils.getFilePrefix, and last a bundled asset.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.mellevel.lib.LibTestBase;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.ServerStore;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServerListLoaderTest extends LibTestBase {

    @Test
    public void loadsPingsAndRecordsTheServers() throws Exception {
        runAndIdle(new ServerListLoader(context).setForceRefresh(true));
        // A forced load sends step 103 and then 104.
        assertEquals(Arrays.asList(103, 104), steps);
        assertEquals(2, ServerStore.servers.size());
        assertEquals(1, ServerStore.pingedServers.size());
        Server valid = ServerStore.pingedServers.get(0);
        assertEquals("127.0.0.1", valid.host);
        assertTrue(valid.delay >= 0);
        // The closed-port entry is dropped, leaving only the listening port.
        assertEquals(listening.getLocalPort(), valid.getEntries().get(0).port);
        assertEquals(1, valid.getEntries().size());
        assertEquals("[\"localhost\"]", FileUtils.readFile(CommonUtils.getFilePath(context, "server_failed.json"), "UTF-8"));
        assertTrue(CommonUtils.getLong(context, "server_ping_time") > 0);
        // Waits up to 5 seconds for the ping report to reach the backend.
        JSONObject report = backend.pingReports.poll(5, TimeUnit.SECONDS);
        assertEquals("[\"127.0.0.1\"]", report.getJSONArray("valid").toString());
    }

    @Test
    public void selectionKeepsThreePerCityAndTopsUpShortCitiesWithFailedHosts() throws Exception {
        // no ports: nothing is probed and every selected host is reported invalid
        writeServerList("{'US': {'config': {}, 'servers': ["
                + "{'country': 'us', 'city': 'A', 'host': 'a1', 'load': 90}, {'country': 'us', 'city': 'A', 'host': 'a2', 'load': 80},"
                + "{'country': 'us', 'city': 'A', 'host': 'a3', 'load': 70}, {'country': 'us', 'city': 'A', 'host': 'a4', 'load': 60},"
                + "{'country': 'us', 'city': 'B', 'host': 'b1', 'load': 50}, {'country': 'us', 'city': 'B', 'host': 'b2', 'load': 45},"
                + "{'country': 'us', 'city': 'B', 'host': 'b3', 'load': 40, 'is_bad': true},"
                + "{'country': 'us', 'city': 'B', 'host': 'b4', 'load': 35, 'is_bad': true},"
                + "{'country': 'us', 'city': 'C', 'host': 'c1', 'load': 30}],"
                + " 'vip_servers': [{'country': 'us', 'city': 'A', 'host': 'v1', 'load': 99}]}}");
        // b2 and c1 count as hosts that failed before this run.
        FileUtils.writeFile(CommonUtils.getFilePath(context, "server_failed.json"), "[\"b2\", \"c1\"]", "UTF-8");
        runAndIdle(new ServerListLoader(context).setForceRefresh(true));
        JSONArray invalid = backend.pingReports.poll(5, TimeUnit.SECONDS).getJSONArray("invalid");
        HashSet<String> pinged = new HashSet<>();
        for (int i = 0; i < invalid.length(); i++) {
            pinged.add(invalid.getString(i));
        }
        // City A keeps its three highest loads, a1, a2 and a3, and drops a4 and the vip host v1.
        // City B ends up with b1, b2 and b3, so b2 comes back although it failed before, and b4 is
        // left out. City C, whose only host c1 failed before, contributes nothing.
        assertEquals(new HashSet<>(Arrays.asList("a1", "a2", "a3", "b1", "b2", "b3")), pinged);
    }

    @Test
    public void whenTheApiFailsOnlineConfigThenCachedFileThenAsset() throws Exception {
        // With the backend stopped, the list request to the API fails.
        backend.stop();
        // a recent ping and stored servers: no ping follows the load
        CommonUtils.putLong(context, "server_ping_time", System.currentTimeMillis());
        ServerStore.servers.add(new Server());
        String cache = CommonUtils.getFilePath(context, CommonUtils.getFilePrefix(context) + "_server_list_opt.json");
        FileUtils.writeFile(cache, "{'US': {'servers': [{'country': 'us', 'host': 'cached'}]}}", "UTF-8");
        // The online config entry takes priority over the cached file.
        StatAnalytics.setOnlineConfig(new JSONObject("{'api_server_url': '" + backend.url() + "',"
                + " 'server_list_opt.json': {'US': {'servers': [{'country': 'us', 'host': 'online'}]}}}"));
        runAndIdle(new ServerListLoader(context));
        assertEquals("online", ServerStore.servers.get(0).host);

        StatAnalytics.setOnlineConfig(new JSONObject().put("api_server_url", backend.url()));
        // Without the online entry, the cached file supplies the list.
        runAndIdle(new ServerListLoader(context));
        assertEquals("cached", ServerStore.servers.get(0).host);

        new File(cache).delete();
        runAndIdle(new ServerListLoader(context));
        // Once the cache is gone as well, the asset list is used, and its hosts end with
        // ".example.com".
        assertTrue(ServerStore.servers.get(0).host.endsWith(".example.com"));
    }
}
