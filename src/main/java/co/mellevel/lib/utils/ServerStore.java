package co.mellevel.lib.utils;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.VpnUser;

import java.util.List;

/**
 * The in-memory state shared by the library: the activated user and the server lists of the last
 * load, selection and ping.
 */
public class ServerStore {
    /**
     * These are plain unsynchronized statics. Each one stays null until something assigns it, so
     * readers must allow for null.
     */
    public static VpnUser vpnUser;
    public static List<Server> servers;
    public static List<Server> selectedServers;
    public static List<Server> pingedServers;

    /**
     * A VIP user holds an active time limit (unlimited or not yet expired).
     */
    public static boolean isVip() {
        return vpnUser != null && vpnUser.isActive();
    }

    /**
     * With no user, zero bytes remain.
     */
    public static long getRemainBytes() {
        return vpnUser == null ? 0L : vpnUser.getRemainingBytes();
    }
}
