/*
 * Runs as a background thread that loads the VPN server list, stores it and, when needed, tests a
 * selection of its servers. Sources are tried in turn: the API, a JSON file fetched through
 * StatAnalytics, the cached API response on disk, and finally the bundled asset. The chosen list
 * is saved. If a ping is due, it is shuffled, ordered by load, trimmed to at most maxPerGroup
 * servers per country and city, and pinged in batches through PingWorker. Valid and invalid hosts
 * are then stored and reported. A static running flag keeps a second loader from starting while
 * one is active. Step broadcasts 103 and 104 mark the start and end of each run.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.ObscuredPort;
import co.mellevel.lib.model.PlainPort;
import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerPort;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.FileUtils;
import co.mellevel.lib.utils.HttpClient;
import co.mellevel.lib.utils.ServerStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载服务器列表，并在需要时对列表中的服务器进行ping测试。
 * Load the server list, then ping its servers batch by batch when needed.
 */
public class ServerListLoader extends Thread {
    /**
     * Number of servers handed to each PingWorker.
     */
    public static int pingBatchSize = 50;
    /**
     * Maximum number of servers kept per country and city group in selectServers.
     */
    public static int maxPerGroup = 3;

    /**
     * Static, so it is shared by all instances; set in start and cleared at the end of run.
     */
    private static volatile boolean running;
    private Context context;
    private boolean forceRefresh;
    private long startTime;
    /**
     * Port configuration for servers that have no config of their own; it stays set for this
     * instance across later parses.
     */
    private JSONObject commonConfig;
    /**
     * Hosts known to fail. It combines the saved failure file, HttpClient.FAILED_HOSTS and any
     * server marked is_bad while parsing. selectServers only falls back on these hosts.
     */
    private Set<String> failedHosts;

    /**
     * Reads the failure file on the calling thread before the loader is started.
     */
    public ServerListLoader(Context context) {
        this.context = context;
        failedHosts = loadFailedHosts();
        Collections.addAll(failedHosts, HttpClient.FAILED_HOSTS);
    }

    public ServerListLoader setForceRefresh(boolean force) {
        forceRefresh = force;
        return this;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Starts the thread only when no loader is marked running; otherwise the call does nothing and
     * this instance never runs.
     */
    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

    /**
     * 加载服务器列表，优先加载在线版本，再加载本地版本
     * Fetch the server list, online version first, then local versions.
     */
    @Override
    public void run() {
        // Sets the base time for logStat, which drops events logged more than 120 seconds after
        // this point.
        startTime = System.currentTimeMillis();
        logStat("stat_4_9_0_user_get_server", null, null);
        sendStep(103);

        List<Server> servers = fetchServers();
        if (servers != null) {
            logStat("stat_4_9_0_user_get_server_success", "count", String.valueOf(servers.size()));
            CommonUtils.saveServerList(context, servers);

            // The list is saved even when no ping follows; ping work happens only when needPing
            // allows it.
            if (needPing()) {
                // sortByLoad reorders the fetched list itself, so the saved list and the pinged
                // list share the same Server objects.
                List<Server> serverList = sortByLoad(servers);
                serverList = selectServers(serverList);
                pingServers(serverList);
            }
        } else {
            logStat("stat_4_9_0_user_get_server_error", null, null);
        }

        sendStep(104);
        // Cleared only after the end broadcast, so a new loader cannot start until step 104 has
        // been sent.
        running = false;
    }

    /**
     * A ping is due if it is forced, if no servers are stored yet, or if the last successful ping
     * time has expired.
     */
    private boolean needPing() {
        return forceRefresh
                || ServerStore.servers == null
                || ServerStore.servers.size() == 0
                || CommonUtils.isExpired(CommonUtils.getLong(context, "server_ping_time"));
    }

    /**
     * Each source is tried only when the one before it returned null; the asset fallback logs no
     * event, and the result is null if every source fails.
     */
    private List<Server> fetchServers() {
        List<Server> servers = fetchServersFromApi();
        if (servers != null) {
            logStat("stat_4_9_0_user_get_server_from_api", null, null);
        } else {
            servers = fetchServersFromFirebase();
            if (servers != null) {
                logStat("stat_4_9_0_user_get_server_from_firebase", null, null);
            } else {
                servers = loadServersFromCache();
                if (servers != null) {
                    logStat("stat_4_9_0_user_get_server_from_cache", null, null);
                } else {
                    servers = loadServersFromAssets();
                }
            }
        }
        return servers;
    }

    /**
     * Any failure, whether in the request, JSON parsing or the cache write, returns null so the
     * next source is tried.
     */
    private List<Server> fetchServersFromApi() {
        try {
            String url = ApiConfig.getUrl(ApiConfig.Endpoint.SERVERS_LIST_OPT);
            String country = CommonUtils.getCountryCode(context);
            // Only a two-letter code is sent, e.g. "?country=US"; anything else asks for the
            // default list.
            if (country != null && country.length() == 2)
                url += "?country=" + country;
            else
                url += "?country=default";

            Map<String, String> heads = new HashMap<>();
            // The response may come back gzip-compressed; HttpApiClient unwraps it.
            heads.put("Accept-Encoding", "gzip");

            String jsonStr = HttpApiClient.getInstance().get(url, heads);
            JSONObject serverJson = new JSONObject(jsonStr);

            // 缓存服务器列表 | Cache the json string
            String spKey = CommonUtils.getFilePrefix(context) + "_server_list_opt.json";
            String fileName = CommonUtils.getFilePath(context, spKey);
            // The raw response is cached before parsing, and loadServersFromCache reads the same
            // prefixed file name later.
            FileUtils.writeFile(fileName, serverJson.toString(), "UTF-8");

            // Parsed servers also pass their load values to the stored servers in mergeLoadInfo.
            return mergeLoadInfo(parseServerList(serverJson));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the loaded JSON is null or when its country section cannot be parsed.
     */
    private List<Server> fetchServersFromFirebase() {
        JSONObject serverJson = StatAnalytics.loadJson("server_list_opt.json", false);
        return parseServerList(serverJson);
    }

    private List<Server> loadServersFromCache() {
        String spKey = CommonUtils.getFilePrefix(context) + "_server_list_opt.json";
        String fileName = CommonUtils.getFilePath(context, spKey);

        if (new File(fileName).exists()) {
            try {
                String jsonString = FileUtils.readFile(fileName, "UTF-8");
                JSONObject serverJson = new JSONObject(jsonString);
                return parseServerList(serverJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Last fallback: the asset bundled with the app, under the same file name as the cached
     * response.
     */
    private List<Server> loadServersFromAssets() {
        String fileName = "server_list_opt.json";
        String jsonString = CommonUtils.readAssetFile(context, fileName);
        if (jsonString != null) {
            try {
                JSONObject serverJson = new JSONObject(jsonString);
                return parseServerList(serverJson);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Updates the load of each stored server whose host matches a fresh server. If a host appears
     * more than once, the last match wins. The fresh list is returned unchanged.
     */
    private List<Server> mergeLoadInfo(List<Server> servers) {
        if (ServerStore.servers != null) {
            for (Server svr1 : ServerStore.servers) {
                for (Server svr2 : servers) {
                    if (svr1.host.equals(svr2.host)) {
                        svr1.load = svr2.load;
                    }
                }
            }
        }

        return servers;
    }

    private List<Server> parseServerList(JSONObject serverJson) {
        if (serverJson == null)
            return null;

        String country = CommonUtils.getCountryCode(context);
        // The country code is upper-cased to match section keys, e.g. "us" becomes "US"; an empty
        // or null code goes straight to "DEFAULT".
        String key = !TextUtils.isEmpty(country) ? country.toUpperCase(Locale.US) : "DEFAULT";
        JSONObject countrySection = serverJson.optJSONObject(key);
        // A country with no section of its own falls back to the DEFAULT section.
        if (countrySection == null)
            countrySection = serverJson.optJSONObject("DEFAULT");

        try {
            return parseServers(countrySection);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A country-level config replaces commonConfig. Without one, the remote common_config.json is
     * used, but only if nothing was set earlier.
     */
    private List<Server> parseServers(JSONObject countrySection) throws JSONException {
        if (countrySection == null)
            return null;

        if (countrySection.has("config")) {
            commonConfig = countrySection.getJSONObject("config");
        }

        if (commonConfig == null) {
            commonConfig = StatAnalytics.getJson("common_config.json");
        }

        ArrayList<Server> servers;

        // The "servers" array is required; if it is missing, the exception makes parseServerList
        // return null.
        servers = parseServerArray(countrySection.getJSONArray("servers"), false);

        // VIP servers are optional, flagged vip, and appended after the regular servers.
        if (countrySection.has("vip_servers")) {
            servers.addAll(parseServerArray(countrySection.getJSONArray("vip_servers"), true));
        }

        return servers;
    }

    /**
     * An empty array gives an empty list, not null.
     */
    private ArrayList<Server> parseServerArray(JSONArray jsonArray, boolean vip) throws JSONException {
        ArrayList<Server> servers = new ArrayList<>();
        if (jsonArray.length() == 0) {
            return servers;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // "country" and "host" are required and throw if absent; load defaults to 0 and city,
            // stored as label, to an empty string.
            Server server = new Server(jsonObject.getString("country"));
            server.host = jsonObject.getString("host");
            server.load = jsonObject.optInt("load");
            server.label = jsonObject.optString("city", "");
            server.vip = vip;

            // Hosts marked bad join failedHosts for this run only; they are written to disk only
            // if a later ping fails them.
            if (jsonObject.optBoolean("is_bad", false)) {
                failedHosts.add(server.host);
            }

            // A server's own config takes precedence over the shared commonConfig.
            if (jsonObject.has("config")) {
                parsePorts(server, jsonObject.getJSONObject("config"));
            } else {
                parsePorts(server, commonConfig);
            }

            servers.add(server);
        }
        return servers;
    }

    /**
     * Collects all entries first and adds them in one addEntries call. Order: plain TCP ports,
     * plain UDP ports, then obscured TCP and UDP ports. Non-numeric port values become 0 through
     * optInt.
     */
    private void parsePorts(Server server, JSONObject config) {
        List<ServerPort> ports = new ArrayList<>();
        if (config.has("ports")) {
            JSONObject portMap = config.optJSONObject("ports");
            JSONArray array;
            array = portMap.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    PlainPort port = new PlainPort(server.host, "tcp", array.optInt(i));
                    ports.add(port);
                }
            }

            array = portMap.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    PlainPort port = new PlainPort(server.host, "udp", array.optInt(i));
                    ports.add(port);
                }
            }
        }

        // Obscured ports of one server share the section's obscure key and control-channel MTU.
        if (config.has("prior_ports")) {
            JSONObject portMap = config.optJSONObject("prior_ports");
            String key = portMap.optString("obscure-key");
            int mtu = portMap.optInt("control-channel-mtu");
            JSONArray array;
            array = portMap.optJSONArray("tcp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    ObscuredPort port = new ObscuredPort(key, mtu, server.host, "tcp", array.optInt(i));
                    ports.add(port);
                }
            }

            array = portMap.optJSONArray("udp");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    ObscuredPort port = new ObscuredPort(key, mtu, server.host, "udp", array.optInt(i));
                    ports.add(port);
                }
            }
        }

        server.addEntries(ports);
    }

    /**
     * 记录无法ping通的服务器列表
     * @param servers servers that cannot be pinged
     */
    private void recordFailedServers(JSONArray servers) {
        // Writes at most once per expiry period of server_failed_time, and overwrites the file
        // with the given hosts. The time is stored before the write, so a failed write still
        // starts a new period.
        long time = CommonUtils.getLong(context, "server_failed_time");
        if (CommonUtils.isExpired(time)) {
            CommonUtils.putLong(context, "server_failed_time", System.currentTimeMillis());
            String fileName = CommonUtils.getFilePath(context, "server_failed.json");
            try {
                FileUtils.writeFile(fileName, servers.toString(), "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the host array written by recordFailedServers; a missing or unreadable file gives an
     * empty set.
     */
    private Set<String> loadFailedHosts() {
        Set<String> failedHosts = new HashSet<>();
        try {
            String fileName = CommonUtils.getFilePath(context, "server_failed.json");
            if (new File(fileName).exists()) {
                JSONArray jsonArray = new JSONArray(FileUtils.readFile(fileName, "UTF-8"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    String svr = jsonArray.getString(i);
                    failedHosts.add(svr);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return failedHosts;
    }

    /**
     * 打乱后按负载值从高到低排序<br/>Shuffles the servers, then orders them by load, highest first.
     */
    private List<Server> sortByLoad(List<Server> servers) {
        final Comparator<Server> loadComparator = new Comparator<Server>() {
            @Override
            public int compare(Server o1, Server o2) {
                return compareByLoad(o1, o2);
            }

            // Arguments are swapped so that higher loads come first.
            public int compareByLoad(Server first, Server second) {
                return Integer.compare(second.load, first.load);
            }
        };

        // Shuffling before the stable sort leaves servers with equal load in random order, e.g.
        // loads 80, 30, 80 become 80, 80, 30 with the two 80s in either order. Both steps change
        // the given list.
        Collections.shuffle(servers, new Random(System.currentTimeMillis()));
        Collections.sort(servers, loadComparator);
        return servers;
    }

    /**
     * Splits servers into VIP, known-failed and healthy. Healthy servers are grouped by
     * "country:city" and capped at maxPerGroup in load order. Groups that stay short are then
     * filled with failed servers of the same country and city. Failed servers whose group has no
     * healthy member are dropped.
     */
    private List<Server> selectServers(List<Server> orderedServers) {
        List<Server> vipServers = new ArrayList<>();
        List<Server> badServers = new ArrayList<>();
        Map<String, List<Server>> countrySvrs = new HashMap<>();
        for (Server svr : orderedServers) {
            if (svr.vip) {
                vipServers.add(svr);
            } else if(failedHosts.contains(svr.host)) {
                badServers.add(svr);
            } else {
                String label = svr.country + ":" + svr.label;
                if (!countrySvrs.containsKey(label)) {
                    countrySvrs.put(label, new ArrayList<Server>());
                }
                List<Server> countrySvrList = countrySvrs.get(label);

                // Because the input is ordered by load, each group keeps its highest-load servers.
                if (countrySvrList.size() < maxPerGroup) {
                    countrySvrList.add(svr);
                }
            }
        }

        for (String key : countrySvrs.keySet()) {
            List<Server> countrySvrList = countrySvrs.get(key);
            if (countrySvrList.size() < maxPerGroup) {
                for (Server svr : badServers) {
                    if (countrySvrList.size() < maxPerGroup) {
                        // A key with an empty city, such as "US:", splits into one part only, so
                        // the city falls back to an empty string.
                        String[] labels = key.split(":");
                        String country = labels[0];
                        String label = labels.length > 1 ? labels[1] : "";
                        // Matching ignores case. With maxPerGroup 3 and one healthy Dallas server,
                        // at most two failed Dallas servers are added.
                        if (svr.country.equalsIgnoreCase(country)
                                && label.equalsIgnoreCase(svr.label)) {
                            countrySvrList.add(svr);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // VIP servers are tested only for VIP users and come first. Groups follow in HashMap
        // order, not by load.
        List<Server> serverList = new ArrayList<>();
        if (ServerStore.isVip()) {
            serverList.addAll(vipServers);
        }

        for (List<Server> group : countrySvrs.values()) {
            serverList.addAll(group);
        }
        return serverList;
    }

    /**
     * 测试服务器列表的可用性，VPN状态改变时取消<br/>
     * Ping servers. The result is dropped if the VPN state changes meanwhile.
     * @param servers 待测试服务器列表<br/>
     *                servers to be pinged
     * @return 可用的服务器列表<br/>
     *         valid servers
     */
    private List<Server> pingServers(List<Server> servers) {
        // Returns null when there is nothing to test, no network, a VPN state other than 0, or a
        // state change during the test; otherwise the servers found valid.
        if (servers == null || servers.size() == 0)
            return null;

        List<Server> serverList = null;
        boolean networkAvailable = CommonUtils.isNetworkAvailable(context);
        if (networkAvailable && OpenVpnService.getVpnStatus() == 0) {
            logStat("stat_4_9_0_user_ping_server", null, null);
            // Works in batches of pingBatchSize, e.g. 120 servers give [0,50), [50,100) and
            // [100,120).
            for (int i = 0; i < servers.size(); ) {
                int endIndex = i + pingBatchSize;
                if (endIndex > servers.size()) {
                    endIndex = servers.size();
                }
                // subList is a view, so PingWorker acts on the same Server objects that are
                // checked after the loop.
                List<Server> subList = servers.subList(i, endIndex);
                PingWorker pingWorker = new PingWorker();
                pingWorker.setServers(subList);
                pingWorker.ping();

                if (pingWorker.getFailedCount() > 0) {
                    // Integer division rounds the channel count down to whole hundreds, e.g. 250
                    // is logged as "200+" and 99 as "0+".
                    int errRatio = pingWorker.getChannelCount() / 100 * 100;
                    String value = errRatio + "+";
                    StatAnalytics.logEventKeyValue(context, "stat_4_2_0_server_test", "channel_err", value);
                }
                i = endIndex;
            }

            // All results are discarded if the VPN state changed while pinging.
            if (OpenVpnService.getVpnStatus() != 0) {
                logStat("stat_4_9_0_user_ping_server_cancel", null, null);
                return null;
            }

            int vipServerNum = 0;
            serverList = new ArrayList<>();
            JSONArray unsafeHost = new JSONArray();
            JSONArray safeHost = new JSONArray();
            // A server counts as valid if it still has at least one entry after pinging.
            for (Server server : servers) {
                if (server.getEntries() != null && server.getEntries().size() > 0) {
                    serverList.add(server);
                    safeHost.put(server.host);
                    if (server.vip) vipServerNum++;
                } else {
                    unsafeHost.put(server.host);
                }
            }

            try {
                // 上传服务器ping的结果
                JSONObject eventObject = new JSONObject();
                eventObject.put("country", CommonUtils.getCountry(context));
                eventObject.put("network", CommonUtils.getNetworkType(context));
                eventObject.put("valid", safeHost);
                eventObject.put("invalid", unsafeHost);
                // Sent on its own thread, so the upload does not hold up the loader.
                sendPingResult(eventObject);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (ServerStore.isVip()) {
                StatAnalytics.logEventKeyValue(context, "stat_4_5_0_server_list", "ping", "vip_server:" + vipServerNum);
            }

            // 记录无法ping通的服务器
            recordFailedServers(unsafeHost);
            // 记录测试过的及测试成功的服务器列表
            CommonUtils.saveTestedServers(context, servers);
            // Valid servers are saved even when the list is empty.
            CommonUtils.saveValidServers(context, serverList);

            // The ping time is stored only after a run with at least one valid server, so needPing
            // stays true while pings keep failing and the old time has expired.
            if (serverList.size() > 0) {
                logStat("stat_4_9_0_user_ping_server_success", "count", String.valueOf(serverList.size()));
                CommonUtils.putLong(context, "server_ping_time", System.currentTimeMillis());
            } else {
                logStat("stat_4_9_0_user_ping_server_error", null, null);
            }
        }
        return serverList;
    }

    private void logStat(String event, String paramKey, String paramValue) {
        // Events are dropped when more than 120 seconds have passed since run began, or when the
        // clock moved backwards.
        int time = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (time < 0 || time > 120)
            return;

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        paramMap.put("is_wifi", CommonUtils.isWifi(context) ? "yes" : "no");
        paramMap.put("country", CommonUtils.getCountry(context));
        // The extra parameter is added only when both key and value are present.
        if (paramKey != null && paramValue != null) {
            paramMap.put(paramKey, paramValue);
        }
        StatAnalytics.logEventValue(context, event, paramMap, time);
    }

    /**
     * Broadcasts the loading step in the "step" extra: 103 when run starts and 104 when it ends.
     */
    private void sendStep(int step) {
        // 广播当前加载步骤
        Intent intent = new Intent(BroadcastActions.getStepAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    /**
     * Fire-and-forget upload: failures are only logged and never reach the loader.
     */
    private void sendPingResult(final JSONObject pingResult) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = ApiConfig.getUrl(ApiConfig.Endpoint.SERVER_PING);
                    HttpApiClient.getInstance().postJson(url, pingResult);
                } catch (Throwable e) {
                    Log.w("VPN", "sendPingResult Exception:" + e.getMessage());
                }
            }
        }.start();
    }
}
