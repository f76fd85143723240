package co.mellevel.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static holders only. blockedHosts is an unsynchronized list that any caller may change.
 */
public class HttpClient {
    /**
     * Hosts known to fail; the server loader only uses them to fill short groups.
     */
    public static final String[] FAILED_HOSTS = {};
    /**
     * Hosts that are blocked; the server fetcher only pings them when too few servers are left.
     */
    public static List<String> blockedHosts = new ArrayList<>();
}
