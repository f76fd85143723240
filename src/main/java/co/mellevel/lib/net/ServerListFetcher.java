/*
 * Builds and tests the VPN server list on a background thread in four stages: ensure an activated
 * account, load a list (API, stats JSON, cached file, bundled asset), pick candidates per country
 * with blocked and previously failed hosts held back, and ping them in batches. Results pass
 * between stages through ServerStore's static fields, so a fetcher started at a later step can
 * reuse output from earlier stages. Each stage broadcasts numbered steps and logs stat events
 * named by statSteps at the same index. The static runningInstance slot marks a fetch in progress,
 * and hosts flagged is_bad accumulate in the static badHosts set.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import co.mellevel.lib.model.ObscuredPort;
import co.mellevel.lib.model.PlainPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.HttpClient;
import co.mellevel.lib.utils.ServerStore;
import co.mellevel.lib.stat.StatAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servers fetching flow control
 */
public class ServerListFetcher extends Thread {
    /**
     * Stat event names indexed by step number: reportStep logs statSteps[step], so step 4 logs the
     * fifth name. The 19 names cover steps 0 to 18, so step 19 is broadcast but never logged.
     */
    private static final String[] statSteps = {"stat_3_3_0_user_init", "stat_3_3_0_user_activate",
            "stat_3_3_0_user_activate_error", "stat_3_3_0_user_activate_success", "stat_3_3_0_user_get_server",
            "stat_3_3_0_user_get_server_from_api", "stat_3_3_0_user_get_server_from_firebase",
            "stat_3_3_0_user_get_server_from_cache", "stat_3_3_0_user_get_server_from_apk",
            "stat_3_3_0_user_get_server_failed", "stat_3_3_0_user_get_server_success", "stat_3_3_0_user_filter_server",
            "stat_3_3_0_user_filter_server_blocked", "stat_3_3_0_user_filter_server_failed",
            "stat_3_3_0_user_filter_server_success", "stat_3_3_0_user_ping_server",
            "stat_3_3_0_user_ping_server_cancel", "stat_3_3_0_user_ping_server_error",
            "stat_3_3_0_user_ping_server_success"};
    /**
     * Hosts flagged is_bad in any parsed list. The set is static, so these hosts stay blocked for
     * later fetches in the same process, and nothing here removes them.
     */
    private static final Set<String> badHosts = new HashSet<>();
    /**
     * Tunables read by selection and ping: the batch size per PingWorker, the number of servers
     * per country, the count below which failed and blocked servers are added back, and the cap on
     * that fallback.
     */
    public static int pingBatchSize = 80;
    public static int maxPerCountry = 3;
    public static int minServerCount = 10;
    public static int maxServerCount = 20;
    private static boolean debugDumpServers = false;
    private static boolean preferLocalList = false;
    private static boolean debugLogging = false;
    /**
     * Newest constructed instance; isRunning reports true while this is non-null.
     */
    private static ServerListFetcher runningInstance;
    private Context context;
    /**
     * Default port config. It is set by a parsed list's top-level config, or from common config,
     * and is used for servers without their own.
     */
    private JSONObject configJson;
    // get server list info step
    private int step;
    private boolean useAltApi;
    /**
     * Set at construction, so logged durations include any wait before start.
     */
    private long startTimeMillis;

    public ServerListFetcher(Context context) {
        this(context, 0);
    }

    public ServerListFetcher(Context context, int step) {
        this.context = context;
        this.step = step;
        this.startTimeMillis = System.currentTimeMillis();
        synchronized (ServerListFetcher.class) {
            // The newest instance always takes the running slot even if another is still working,
            // and only that instance frees it, so isRunning holds until the newest one finishes.
            runningInstance = this;
        }
    }

    /**
     * The slot is taken in the constructor, so this turns true as soon as an instance is built,
     * before start is called.
     */
    public static boolean isRunning() {
        synchronized (ServerListFetcher.class) {
            return runningInstance != null;
        }
    }

    @Override
    public void run() {
        try {
            CommonUtils.init();
            // Each stage runs when step is at or below its threshold, or when its ServerStore
            // output is empty. Because broadcastStep overwrites step, a stage that runs leaves
            // step below the next threshold, so every later stage runs too. Started at 12, only
            // the ping runs unless an earlier store is empty.
            if (CommonUtils.isNetworkAvailable(context)) {
                // verify vpnUser and get server list
                if (step <= 1 || ServerStore.vpnUser == null) {
                    ensureAccount();
                }
                // get server list
                if (step <= 4 || ServerStore.servers.size() == 0) {
                    loadServerList();
                }
                if (step <= 11 || ServerStore.selectedServers.size() == 0) {
                    // select servers
                    selectServers();
                }
                if (step <= 15 || ServerStore.pingedServers.size() == 0) {
                    // test servers ping
                    startPingTest();
                }
            } else {
                StatAnalytics.logEventKeyValue(context, "stat_4_5_0_server_list", "error", "no_network");
            }
        } catch (Throwable e) {
            // Any exception skips the remaining stages but still reaches the slot release and the
            // final broadcast.
            e.printStackTrace();
        }
        // reset
        synchronized (ServerListFetcher.class) {
            // Only the instance holding the slot clears it, so an older thread that finishes late
            // leaves a newer one marked as running.
            if (runningInstance == this) {
                runningInstance = null;
            }
        }
        broadcastStep(19);
    }

    private void broadcastStep(int step) {
        // Writing the field is what lets run move on, because the later stage checks read this
        // value.
        this.step = step;

        Intent intent = new Intent(BroadcastActions.getStepAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    private boolean ensureAccount() {
        // Steps: 1 on entry, then 3 on a successful activation or 2 on failure.
        broadcastStep(1);
        reportStepPlain(1);

        int step = 2;
        if (activateAccount()) {
            step = 3;
        }
        broadcastStep(step);
        reportStepPlain(step);
        // Reports whether ServerStore holds a user, not whether this activation succeeded.
        return ServerStore.vpnUser != null;
    }

    /**
     * 加载服务器列表
     */
    private void loadServerList() {
        List<Server> servers = null;
        broadcastStep(4);
        reportStepPlain(4);
        // Sources are tried in order: API (step 5), stats JSON (6), cached file (7), bundled asset
        // (8). Each returns null for a missing or empty list, so the next source is tried.
        if (ServerStore.vpnUser != null) {
            servers = fetchServersFromApi(ServerStore.vpnUser);
            if (servers != null) {
                broadcastStep(5);
                reportStepCount(5, "count", servers.size());
            }
        }
        if (servers == null) {
            servers = loadServersFromStats();
            if (servers != null) {
                broadcastStep(6);
                reportStepCount(6, "count", servers.size());
            }
        }
        if (servers == null) {
            servers = loadServersFromFile();
            if (servers != null) {
                broadcastStep(7);
                reportStepCount(7, "count", servers.size());
            }
        }
        // With preferLocalList set, the asset result replaces whatever an earlier source returned.
        if (servers == null || preferLocalList) {
            servers = loadServersFromAsset();
            if (servers != null) {
                broadcastStep(8);
                reportStepCount(8, "count", servers.size());
            }
        }

        // Only a non-empty list is saved and published to ServerStore (step 10). Otherwise the
        // previous ServerStore list stays and step 9 is reported with a count of 0.
        if (servers != null && servers.size() != 0) {
            CommonUtils.saveServerList(context, servers);
            ServerStore.servers = servers;
            broadcastStep(10);
            reportStepCount(10, "count", servers.size());
        } else {
            broadcastStep(9);
            reportStepCount(9, "count", 0);
        }
    }

    /**
     * Same activate-then-remain check as ActivationTask but without its stat events; the user is
     * saved only when the remain check passes.
     */
    private boolean activateAccount() {
        String url = useAltApi ? ApiConfig.getAltUrl(ApiConfig.Endpoint.ACTIVATE) : ApiConfig.getUrl(ApiConfig.Endpoint.ACTIVATE);
        VpnUser vpnUser = CommonUtils.getVpnUser(context, url);
        boolean success = false;
        if (vpnUser != null) {
            String queryUrl = useAltApi ? ApiConfig.getAltUrl(ApiConfig.Endpoint.REMAIN) : ApiConfig.getUrl(ApiConfig.Endpoint.REMAIN);
            if (CommonUtils.isRemainValid(vpnUser, queryUrl)) {
                CommonUtils.saveVpnUser(context, vpnUser);
                success = true;
            }
        }
        return success;
    }

    private List<Server> fetchServersFromApi(VpnUser vpnUser) {
        List<Server> servers = null;
        try {
            JSONObject param = new JSONObject();
            param.put("uid", vpnUser.userId);
            param.put("token", vpnUser.userToken);
            // user_id is sent only for a positive vpnId.
            if (vpnUser.vpnId > 0) {
                param.put("user_id", vpnUser.vpnId);
            }

            String url = useAltApi ? ApiConfig.getAltUrl(ApiConfig.Endpoint.SERVER_LIST) : ApiConfig.getUrl(ApiConfig.Endpoint.SERVER_LIST);
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            String resp = HttpApiClient.getInstance().postJsonWithHeaders(url, headers, param);

            // A request failure or malformed body throws into the catch below and yields null, so
            // loadServerList falls back to the next source.
            JSONObject json = new JSONObject(resp);
            servers = parseServerList(json);
            if (servers != null && servers.size() != 0) {
                // The raw response is cached in a per-channel file, which loadServersFromFile
                // reads on a later fallback, and the save time is recorded.
                FileUtils.writeFile(getServerListPath(), json.toString(), "UTF-8");
                CommonUtils.putLong(context, "server_list_time", System.currentTimeMillis());
                if (debugDumpServers) {
                    String path = Environment.getExternalStorageDirectory().getPath() + "/server.json";
                    // resetLoads edits json in place, but the cache write above has already
                    // happened, so the cached file keeps the real loads.
                    FileUtils.writeFile(path, resetLoads(json).toString(), "UTF-8");
                    Log.w("VPN", "Server list(load removed) written to:" + path);
                }
            } else {
                servers = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            servers = null;
        }
        return servers;
    }

    private List<Server> loadServersFromStats() {
        List<Server> servers = null;
        try {
            JSONObject json = StatAnalytics.getJson("server_list");
            // An empty object from the stats store counts as absent.
            if (json != null && json.length() != 0) {
                servers = parseServerList(json);
                if (servers == null || servers.size() == 0) {
                    servers = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    private List<Server> loadServersFromFile() {
        List<Server> servers = null;
        try {
            String path = getServerListPath();
            File f = new File(path);
            // A missing cache file gives no result; a corrupt one is caught and also gives null.
            if (f.exists()) {
                String data = FileUtils.readFile(path, "UTF-8");
                JSONObject json = new JSONObject(data);
                servers = parseServerList(json);
                if (servers == null || servers.size() == 0) {
                    servers = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    private List<Server> loadServersFromAsset() {
        List<Server> servers = null;
        try {
            // Last fallback: a list bundled in the app's assets.
            String resp = CommonUtils.readAssetFile(context, "server.json");
            if (resp != null) {
                JSONObject json = new JSONObject(resp);
                servers = parseServerList(json);
                if (servers == null || servers.size() == 0) {
                    servers = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * 选择哪些服务器参与Ping测试
     */
    private List<Server> selectServers() {
        // Works on a copy, because the extract steps below remove entries from the list they are
        // given.
        List<Server> servers = new ArrayList<>(ServerStore.servers);
        broadcastStep(11);
        List<Server> blockedServers = extractBlockedServers(servers);
        broadcastStep(12);
        // Runs after the blocked extraction, so a host in both sets counts as blocked only.
        List<Server> failedServers = extractFailedServers(servers);
        broadcastStep(13);

        List<Server> targets = new ArrayList<>();
        // first, each country chose highest loads per country
        List<Server> topList = pickTopServers(servers, maxPerCountry, false);
        targets.addAll(topList);

        // second, if too few servers, add failed and blocked servers
        if (targets.size() < minServerCount) {
            // Example: 4 top servers, 8 failed and 12 blocked make 24. That is trimmed to 20,
            // keeping all the failed servers and the first 8 blocked ones.
            targets.addAll(failedServers);
            targets.addAll(blockedServers);

            // cap the count at maxServerCount
            if (targets.size() > maxServerCount) {
                targets = targets.subList(0, maxServerCount);
            }
        }

        // list vip server to the first
        if (ServerStore.isVip() || useAltApi) {
            // VIP servers come from the full store list, blocked or failed ones included. They are
            // added after the cap, so they are never trimmed.
            List<Server> vipList = filterVipServers(ServerStore.servers);
            targets.addAll(0, vipList);
        }
        broadcastStep(14);

        // The stored list is the deduplicated one; the returned list keeps any duplicates.
        ServerStore.selectedServers = dedupeServers(targets);
        return targets;
    }

    /**
     * 根据host排重
     */
    private List<Server> dedupeServers(List<Server> servers) {
        // Keyed by host, so a later server with the same host replaces an earlier one, and the
        // output follows HashMap order rather than input order.
        Map<String, Server> pool = new HashMap<>();
        for (Server s : servers) {
            pool.put(s.host, s);
        }
        return new ArrayList<>(pool.values());
    }

    /**
     * 过滤屏蔽掉的服务器
     *
     * @return blockedServers
     */
    private List<Server> extractBlockedServers(List<Server> totalServers) {
        List<Server> blockedServers = new ArrayList<>();
        // Removes matches from the given list in place and returns them. Hosts come from the
        // parsed is_bad flags and from HttpClient.blockedHosts.
        for (Iterator<Server> iter = totalServers.iterator(); iter.hasNext(); ) {
            Server s = iter.next();
            if (badHosts.contains(s.host)) {
                blockedServers.add(s);
                iter.remove();
                continue;
            }
            for (String host : HttpClient.blockedHosts) {
                if (s.host.equals(host)) {
                    blockedServers.add(s);
                    iter.remove();
                    break;
                }
            }
        }
        return blockedServers;
    }

    /**
     * 过滤上次Ping通没成功的服务器
     *
     * @return failedServers
     */
    private List<Server> extractFailedServers(List<Server> totalServers) {
        List<Server> failedServers = new ArrayList<>();
        try {
            // Reads the host array that pingServerList writes once its interval has expired. A
            // missing or unreadable file leaves the list untouched and returns an empty result.
            String path = resolveFilePath("server_failed.json");
            File f = new File(path);
            if (f.exists()) {
                String data = FileUtils.readFile(path, "UTF-8");
                JSONArray hosts = new JSONArray(data);
                Set<String> failedHosts = new HashSet<>();
                for (int i = 0; i < hosts.length(); i++) {
                    failedHosts.add(hosts.getString(i));
                }
                for (Iterator<Server> iter = totalServers.iterator(); iter.hasNext(); ) {
                    Server s = iter.next();
                    if (failedHosts.contains(s.host)) {
                        failedServers.add(s);
                        iter.remove();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return failedServers;
    }

    /**
     * @return 返回限制个数的服务器列表
     */
    private List<Server> pickTopServers(List<Server> totalServers, int maxPerCountry, boolean isVip) {
        Map<String, List<Server>> countryServers = new HashMap<>();
        for (Server s : totalServers) {
            // Groups by country only the servers whose vip flag matches isVip.
            if (s.vip == isVip) {
                if (!countryServers.containsKey(s.country)) {
                    countryServers.put(s.country, new ArrayList<Server>());
                }
                countryServers.get(s.country).add(s);
            }
        }

        Comparator<Server> comparator = new Comparator<Server>() {

            @Override
            public int compare(Server s1, Server s2) {
                int result = 1;
                if (s1.load > s2.load) {
                    result = -1;
                } else if (s1.load < s2.load) {
                    result = 1;
                } else {
                    // Equal loads keep the random order the shuffle before the sort gave them.
                    result = 0;
                }
                return result;
            }
        };
        List<Server> results = new ArrayList<>();
        for (List<Server> countryList : countryServers.values()) {
            // Shuffling first and then a stable sort by load, highest first, puts ties in random
            // order. With loads 80, 50, 80, 20 and a limit of 3, the result is both 80s in either
            // order, then 50.
            Collections.shuffle(countryList, new Random(System.currentTimeMillis()));
            Collections.sort(countryList, comparator);
            results.addAll(countryList.subList(0, Math.min(maxPerCountry, countryList.size())));
        }
        return results;
    }

    private List<Server> filterVipServers(List<Server> totalServers) {
        List<Server> vipServers = new ArrayList<>();
        for (Server s : totalServers) {
            if (s.vip) {
                vipServers.add(s);
            }
        }
        return vipServers;
    }

    /**
     * 开始Ping服务器
     */
    private void startPingTest() {
        // Pinging runs only when getVpnStatus returns 0; otherwise no step is broadcast or logged.
        if (OpenVpnService.getVpnStatus() == 0) {
            broadcastStep(15);
            reportStepCount(15, "count", ServerStore.selectedServers.size());
            List<Server> results = pingServerList(ServerStore.selectedServers);
            if (results == null) {
                broadcastStep(16);
                reportStepPlain(16);
            } else {
                // A null result (nothing to ping, or the status changed during the test) gives
                // step 16, an empty result gives 17, and any valid server gives 18.
                int step = results.size() > 0 ? 18 : 17;
                broadcastStep(step);
                reportStepCount(step, "count", results.size());
            }
        } else if (debugLogging) {
            Log.w("VPN", "Stop ping servers, vpn status:" + OpenVpnService.getVpnStatus());
        }
    }

    private List<Server> pingServerList(List<Server> servers) {
        if (servers == null || servers.size() == 0) {
            return null;
        }

        // Batches run one after another, since ping returns before the next batch starts; 170
        // servers with a batch of 80 give ranges 0-80, 80-160 and 160-170.
        for (int currentIdx = 0; currentIdx < servers.size(); ) {
            // Divide into groups of pingBatchSize
            int startIdx = currentIdx;
            int endIdx = startIdx + pingBatchSize;
            if (endIdx > servers.size()) {
                endIdx = servers.size();
            }
            if (debugLogging) {
                Log.w("VPN", "Ping test from " + startIdx + " to " + endIdx);
            }
            List<Server> batch = servers.subList(startIdx, endIdx);

            // Ping this group servers
            PingWorker worker = new PingWorker();
            worker.setServers(batch);
            worker.ping();
            if (debugLogging) {
                Log.w("VPN", "Ping channels:" + worker.getChannelCount() + ", failed:" + worker.getFailedCount());
            }
            // The channel count is rounded down to hundreds for the event, so 237 channels report
            // 200+.
            if (worker.getFailedCount() > 0) {
                int channelFrom = worker.getChannelCount() / 100 * 100;
                StatAnalytics.logEventKeyValue(context, "stat_4_2_0_server_test", "channel_err", channelFrom + "+");
            }
            currentIdx = currentIdx + pingBatchSize;
        }
        // If the VPN status is no longer 0 after the pings, the results are dropped and nothing is
        // saved or sent.
        if (OpenVpnService.getVpnStatus() != 0) {
            if (debugLogging) {
                Log.w("VPN", "Stop save ping result, vpn status:" + OpenVpnService.getVpnStatus());
            }
            return null;
        }

        List<Server> validated = new ArrayList<>();
        JSONArray invalidHosts = new JSONArray();
        JSONArray validHosts = new JSONArray();
        int vipCount = 0;
        for (Server s : servers) {
            // A server counts as valid when it has at least one entry after the pings.
            if (s.getEntries() != null && s.getEntries().size() > 0) {
                validated.add(s);
                validHosts.put(s.host);
                if (s.vip) {
                    vipCount++;
                }
            } else {
                invalidHosts.put(s.host);
            }
        }
        if (debugLogging) {
            Log.w("VPN", "Ping test finished, valid:" + validHosts.length() + "(vip:" + vipCount + "), invalid:" + invalidHosts.length());
        }
        try {
            JSONObject resultParam = new JSONObject();
            resultParam.put("country", CommonUtils.getCountry(context));
            resultParam.put("network", CommonUtils.getNetworkType(context));
            resultParam.put("valid", validHosts);
            resultParam.put("invalid", invalidHosts);

            // Sent on its own thread, so this code does not wait for the upload.
            sendPingResult(resultParam);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (ServerStore.isVip()) {
            StatAnalytics.logEventKeyValue(context, "stat_4_5_0_server_list", "ping", "vip_server:" + vipCount);
        }

        // The failed-hosts file is rewritten only once the stored time has expired, and each
        // write refreshes that time.
        if (CommonUtils.isExpired(CommonUtils.getLong(context, "server_failed_time"))) {
            CommonUtils.putLong(context, "server_failed_time", System.currentTimeMillis());
            String path = resolveFilePath("server_failed.json");
            try {
                FileUtils.writeFile(path, invalidHosts.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Valid servers are saved even when there are none, but the ping time is updated only when
        // at least one passed.
        CommonUtils.saveValidServers(context, validated);
        if (validated.size() > 0) {
            CommonUtils.putLong(context, "server_ping_time", System.currentTimeMillis());
        }
        return validated;
    }

    // 将所有服务器的load置为0
    private JSONObject resetLoads(JSONObject json) {
        // Both arrays are edited in place and the same object is returned; a missing array is
        // skipped.
        JSONArray servers = json.optJSONArray("servers");
        zeroLoads(servers);
        servers = json.optJSONArray("vip_servers");
        zeroLoads(servers);
        return json;
    }

    private void zeroLoads(JSONArray list) {
        if (list == null || list.length() == 0) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                try {
                    item.put("load", 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 解析服务器列表JSON数据
    private List<Server> parseServerList(JSONObject json) throws JSONException {
        // A top-level config replaces the kept one. Otherwise the config from an earlier parse
        // stays, and common config is loaded only when none has been set yet.
        if (json.has("config")) {
            configJson = json.getJSONObject("config");
        }
        if (configJson == null) {
            configJson = loadCommonConfig();
        }
        // The servers array is required: if it is absent this throws, and every caller turns that
        // into a null result. vip_servers is optional and is appended after the regular servers.
        JSONArray serversJson = json.getJSONArray("servers");
        List<Server> servers = parseServers(serversJson, false);
        if (json.has("vip_servers")) {
            JSONArray vipServersJson = json.getJSONArray("vip_servers");
            List<Server> vipServers = parseServers(vipServersJson, true);
            servers.addAll(vipServers);
        }
        return servers;
    }

    private ArrayList<Server> parseServers(JSONArray serversJson, boolean vip) throws JSONException {
        ArrayList<Server> servers = new ArrayList<>();
        if (serversJson.length() == 0) {
            return servers;
        }

        for (int i = 0; i < serversJson.length(); i++) {
            JSONObject config = serversJson.getJSONObject(i);
            // country and host are required, so one bad entry throws and discards the whole list;
            // a missing load becomes 0.
            Server server = new Server(config.getString("country"));
            server.host = config.getString("host");
            server.load = config.optInt("load");
            server.vip = vip;

            if (config.optBoolean("is_bad", false)) {
                badHosts.add(server.host);
            }
            // A per-server config overrides the shared configJson for that server's ports.
            if (config.has("config")) {
                config = config.getJSONObject("config");
                applyPorts(server, config);
            } else {
                applyPorts(server, configJson);
            }
            servers.add(server);
        }
        return servers;
    }

    private void applyPorts(Server server, JSONObject config) {
        List<ServerPort> entries = new ArrayList<>();
        // Entries are built in this order: plain tcp, plain udp, then obscured tcp and udp from
        // prior_ports, which share one key and one control-channel MTU.
        if (config.has("ports")) {
            JSONObject portObj = config.optJSONObject("ports");
            JSONArray tcpPorts = portObj.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int j = 0; j < tcpPorts.length(); j++) {
                    entries.add(new PlainPort(server.host, "tcp", tcpPorts.optInt(j)));
                }
            }
            JSONArray udpPorts = portObj.optJSONArray("udp");
            if (udpPorts != null) {
                for (int j = 0; j < udpPorts.length(); j++) {
                    entries.add(new PlainPort(server.host, "udp", udpPorts.optInt(j)));
                }
            }
        }
        if (config.has("prior_ports")) {
            JSONObject priorObj = config.optJSONObject("prior_ports");
            String obscureKey = priorObj.optString("obscure-key");
            int controlChannelMtu = priorObj.optInt("control-channel-mtu");
            JSONArray tcpPorts = priorObj.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int j = 0; j < tcpPorts.length(); j++) {
                    entries.add(new ObscuredPort(obscureKey, controlChannelMtu, server.host, "tcp", tcpPorts.optInt(j)));
                }
            }
            JSONArray udpPorts = priorObj.optJSONArray("udp");
            if (udpPorts != null) {
                for (int j = 0; j < udpPorts.length(); j++) {
                    entries.add(new ObscuredPort(obscureKey, controlChannelMtu, server.host, "udp", udpPorts.optInt(j)));
                }
            }
        }
        server.addEntries(entries);
    }

    /**
     * 获取通用配置文件
     */
    private JSONObject loadCommonConfig() {
        // Same stats store as loadServersFromStats, read under a different key.
        return StatAnalytics.getJson("common_config.json");
    }

    private String resolveFilePath(String name) {
        return CommonUtils.getFilePath(context, name);
    }

    private String getServerListPath() {
        // The file name is prefixed with the app channel, so each channel keeps its own cache.
        return CommonUtils.getFilePath(context, CommonUtils.getChannel(context) + "_server.json");
    }

    private void reportStep(int step, String key, String value) {
        // Guards the statSteps index.
        if (step < 0 || step >= statSteps.length) {
            return;
        }
        // Whole seconds since construction. Events outside 0 to 120 s are dropped, so a stage
        // reached at 121 s goes unlogged.
        int duration = (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
        if (duration < 0 || duration > 120) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        param.put("is_wifi", CommonUtils.isWifi(context) ? "yes" : "no");
        param.put("country", CommonUtils.getCountry(context));
        if (key != null && value != null) {
            param.put(key, value);
        }
        StatAnalytics.logEventValue(context, statSteps[step], param, duration);
        if (debugLogging) {
            Log.w("VPN", "Activate step:" + statSteps[step] + ", key:" + key + ", value:" + value);
        }
    }

    private void reportStepCount(int step, String key, int value) {
        reportStep(step, key, String.valueOf(value));
    }

    private void reportStepPlain(int step) {
        reportStep(step, null, null);
    }

    private void sendPingResult(final JSONObject param) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (debugLogging) {
                        Log.w("VPN", "Send ping result:" + String.valueOf(param));
                    }
                    // Always posts to the primary SERVER_PING URL; a failure is only logged and is
                    // not retried.
                    String resp = HttpApiClient.getInstance().postJson(ApiConfig.getUrl(ApiConfig.Endpoint.SERVER_PING), param);
                    if (debugLogging) {
                        Log.w("VPN", "Send ping result resp:" + resp);
                    }
                } catch (Throwable e) {
                    Log.w("VPN", "sendPingResult Exception:" + e.getMessage());
                }
            }
        }.start();
    }
}
