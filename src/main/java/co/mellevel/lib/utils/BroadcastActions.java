package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Broadcast actions are prefixed with the app's package name, so that apps using this library do
 * not receive each other's broadcasts.
 */
public class BroadcastActions {
    /**
     * Used until init runs. Receivers registered before init listen for actions under this prefix.
     */
    private static String prefix = "co.mellevel.lib";

    public static void init(Context context) {
        // Example: package a.b gives the action a.b.action.TRAFFIC.
        prefix = context.getPackageName();
    }

    public static String getStepAction() {
        return prefix + ".action.STEP";
    }

    public static String getStatusAction() {
        return prefix + ".action.STATUS";
    }

    public static String getTrafficAction() {
        return prefix + ".action.TRAFFIC";
    }

    public static String getServersUpdatedAction() {
        return prefix + ".action.SERVERS_UPDATED";
    }

    public static String getBindAction() {
        return prefix + ".action.BIND";
    }
}
