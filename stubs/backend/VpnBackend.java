// Stands in for the VPN's HTTP API (accounts and quota, server lists, ping reports, purchases and bonuses), served on 127.0.0.1.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user gets the quota the backend was started with; BUY and BONUS add what the grant table says
 * for the product or action (times the request's "amount", when it sends one). A quota of -1 is
 * unlimited. The server list file holds country sections ("US", ..., "DEFAULT"), each with
 * "config", "servers" and "vip_servers".
 */
public class VpnBackend {
    /** Ping reports posted to SERVER_PING, oldest first; a test reads them with poll(timeout). */
    public final BlockingQueue<JSONObject> pingReports = new LinkedBlockingQueue<>();

    private final long quotaBytes;
    private final long quotaSeconds;
    private final File serverList;
    private final Map<String, long[]> grants = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JSONArray apps = new JSONArray();
    private int lastId = 0;
    private HttpServer server;

    private static class User {
        int uid;
        int vpnId;
        String token;
        String country;
        long bytes;
        /** Millis; -1 unlimited, 0 none. */
        long expireAt;
    }

    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * @param quotaBytes   bytes a new user gets (-1 unlimited)
     * @param quotaSeconds seconds a new user gets (-1 unlimited, 0 none)
     * @param serverList   JSON file of country sections
     */
    public VpnBackend(long quotaBytes, long quotaSeconds, File serverList) {
        this.quotaBytes = quotaBytes;
        this.quotaSeconds = quotaSeconds;
        this.serverList = serverList;
    }

    /** What one unit of a BUY product (its productId) or a BONUS action grants; -1 is unlimited. */
    public synchronized VpnBackend grant(String name, long bytes, long seconds) {
        grants.put(name, new long[]{bytes, seconds});
        return this;
    }

    /** The apps APP_LIST answers (package_name, app_name, icon, url, sort_rank). */
    public synchronized VpnBackend apps(JSONArray apps) {
        this.apps = apps;
        return this;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The user's quota as REMAIN answers it, or null for an unknown uid. */
    public synchronized JSONObject quota(int uid) throws JSONException {
        User user = users.get(uid);
        return user == null ? null : remain(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), request).toString();
        } catch (Refused e) {
            code = e.code;
            answer = e.getMessage();
        } catch (JSONException e) {
            code = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (code == 200 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, String query, JSONObject request) throws Refused, JSONException, IOException {
        switch (path) {
            case "/user/activate/":
                return activate(request);
            case "/user/remain/":
                return remain(user(request));
            case "/server/list_opt/": {
                JSONObject all = readServerList();
                String country = queryParam(query, "country").toUpperCase(Locale.US);
                JSONObject result = new JSONObject();
                for (String key : new String[]{country, "DEFAULT"}) {
                    if (all.has(key)) {
                        result.put(key, all.getJSONObject(key));
                    }
                }
                return result;
            }
            case "/server/list/":
                return section(user(request).country);
            case "/server/ping/":
                pingReports.add(request);
                return new JSONObject().put("reports", pingReports.size());
            case "/service/buy/": {
                User user = user(request);
                addGrant(user, grantOf(request.optString("productId")), 1);
                return remain(user);
            }
            case "/service/bonus/": {
                User user = user(request);
                long[] grant = grantOf(request.optString("action"));
                long units = request.optLong("amount", 1L);
                addGrant(user, grant, units);
                // The amount form is applied by the client with addLimits, so it answers what was added.
                JSONObject result = request.has("amount")
                        ? new JSONObject().put("remain_bytes", times(grant[0], units)).put("remain_time", times(grant[1], units))
                        : remain(user);
                return result.put("bonus_bytes", times(grant[0], units)).put("bonus_time", times(grant[1], units));
            }
            case "/query/support_apps/":
                return new JSONObject().put("apps", apps);
            default:
                throw new Refused(404, "no such endpoint: " + path);
        }
    }

    private JSONObject activate(JSONObject request) throws JSONException {
        User user = new User();
        user.uid = ++lastId;
        user.vpnId = ++lastId;
        byte[] token = new byte[16];
        random.nextBytes(token);
        user.token = new BigInteger(1, token).toString(16);
        user.country = request.optString("country", "");
        user.bytes = quotaBytes;
        user.expireAt = quotaSeconds < 0 ? -1L : quotaSeconds == 0 ? 0L : System.currentTimeMillis() + quotaSeconds * 1000;
        users.put(user.uid, user);
        return new JSONObject().put("vpnId", user.vpnId).put("userId", user.uid).put("userToken", user.token)
                .put("activatedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("remainBytes", user.bytes).put("expireTime", user.expireAt);
    }

    /** The user the request names by uid and token (and user_id, when sent); 403 otherwise. */
    private User user(JSONObject request) throws Refused {
        User user = users.get(request.optInt("uid", -1));
        if (user == null || !user.token.equals(request.optString("token"))
                || (request.has("user_id") && request.optInt("user_id") != user.vpnId)) {
            throw new Refused(403, "unknown user or token");
        }
        return user;
    }

    private JSONObject remain(User user) throws JSONException {
        long now = System.currentTimeMillis();
        long seconds = user.expireAt < 0 ? -1L : Math.max(0L, (user.expireAt - now) / 1000);
        return new JSONObject().put("remain_bytes", user.bytes).put("remain_time", seconds)
                .put("enabled", user.bytes != 0 || seconds != 0);
    }

    /** The user's country section of the server list, else DEFAULT. */
    private JSONObject section(String country) throws IOException, JSONException, Refused {
        JSONObject section = readServerList().optJSONObject(country.toUpperCase(Locale.US));
        section = section != null ? section : readServerList().optJSONObject("DEFAULT");
        if (section == null) {
            throw new Refused(404, "no servers for " + country);
        }
        return section;
    }

    private JSONObject readServerList() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(serverList.toPath()), StandardCharsets.UTF_8));
    }

    private long[] grantOf(String name) throws Refused {
        long[] grant = grants.get(name);
        if (grant == null) {
            throw new Refused(400, "unknown product or action: " + name);
        }
        return grant;
    }

    private static long times(long value, long units) {
        return value == -1L ? -1L : value * units;
    }

    /** Unlimited stays unlimited; time left on an unexpired limit is carried over. */
    private static void addGrant(User user, long[] grant, long units) {
        long bytes = times(grant[0], units);
        long seconds = times(grant[1], units);
        if (bytes == -1L) {
            user.bytes = -1L;
        } else if (bytes > 0 && user.bytes >= 0) {
            user.bytes += bytes;
        }
        if (seconds == -1L) {
            user.expireAt = -1L;
        } else if (seconds > 0 && user.expireAt >= 0) {
            user.expireAt = Math.max(user.expireAt, System.currentTimeMillis()) + seconds * 1000;
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
