/*
 * Builds API addresses by joining a base URL with an endpoint path. Each base comes from its
 * online config setting when that setting is non-empty, and from the built-in default otherwise.
 * The main and alternate bases are looked up separately, so one can fall back to its default while
 * the other uses a configured value.
 */
package co.mellevel.lib.utils;

import android.text.TextUtils;

import co.mellevel.lib.stat.StatAnalytics;

public class ApiConfig {
    /**
     * The servers are settings of the online config ("api_server_url", "api_alt_server_url"); these
     * built-in defaults are used while it has none.
     */
    public static final String DEFAULT_SERVER_URL = "https://api.example.com";
    public static final String DEFAULT_ALT_SERVER_URL = "https://api.example.net";

    public static String getServerUrl() {
        return setting("api_server_url", DEFAULT_SERVER_URL);
    }

    public static String getUrl(Endpoint which) {
        return getServerUrl() + which.path;
    }

    public static String getAltUrl(Endpoint which) {
        return setting("api_alt_server_url", DEFAULT_ALT_SERVER_URL) + which.path;
    }

    /**
     * Falls back on null and on an empty string alike, so a key the config sets to "" still gives
     * the default.
     */
    private static String setting(String key, String defaultValue) {
        String value = StatAnalytics.getConfigParam(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public enum Endpoint {
        ACTIVATE("/user/activate/"),
        REMAIN("/user/remain/"),
        SERVER_LIST("/server/list/"),
        SERVERS_LIST_OPT("/server/list_opt/"),
        SERVER_PING("/server/ping/");

        /**
         * Each path starts and ends with "/", so it is appended straight onto a base that has no
         * trailing slash.
         */
        final String path;

        Endpoint(String path) {
            this.path = path;
        }
    }
}
