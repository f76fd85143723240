/*
 * Runs a one-shot keepalive check while the VPN is disconnected: each start spawns a thread that
 * picks one server, pings it, records the result and then stops the service. The server is the
 * previously pinged host unless it has failed three times in a row; otherwise it is the
 * best-scoring server in the last country. Repeated failures demote that server in the saved list,
 * a later success restores it, and each change is broadcast so listeners can reload.
 */
package co.mellevel.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PingService extends Service {
    public static boolean debug = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new PingThread().start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void pingServers() {
        if (OpenVpnService.isConnected())
            return;

        if (!CommonUtils.isNetworkAvailable(this)) {
            StatAnalytics.logEventParam(this, "stat_4_2_0_server_keepalive", "no_network");
            return;
        }

        List<Server> list = CommonUtils.loadServers(this);
        if (list == null || list.size() == 0) {
            StatAnalytics.logEventParam(this, "stat_4_2_0_server_keepalive", "no_valid_server");
            return;
        }

        // Server.compareTo sorts the best score first, so the country fallback below takes the
        // best match.
        Collections.sort(list);
        Server preferredServer = null;

        JSONObject lastPingInfo = CommonUtils.getLastPingInfo(this);
        String lastHost = lastPingInfo == null ? "" : lastPingInfo.optString("host");
        int failedCount = lastPingInfo == null ? 0 : lastPingInfo.optInt("failed");
        String lastCountry = lastPingInfo == null ? "" : lastPingInfo.optString("flag");

        // Every server is logged; the last one matching the previous host wins
        for (Server s : list) {
            if (debug)
                Log.w("Ping", "  Server " + s);

            if (s.host.equals(lastHost) && failedCount < 3) {
                preferredServer = s;
            }
        }

        if (preferredServer == null)
            for (Server s : list) {
                if (TextUtils.isEmpty(lastCountry) || s.country.equals(lastCountry)) {
                    preferredServer = s;
                    // Switching to a new host starts its failure count afresh.
                    failedCount = 0;
                    break;
                }
            }

        // The ping runs on a copy; its result is read from target.delay and reaches the saved list
        // only through the explicit updates below.
        Server target = (Server) CommonUtils.deepCopy(preferredServer);
        if (target == null) {
            StatAnalytics.logEventParam(this, "stat_4_2_0_server_keepalive", "no_valid_server");
            return;
        }

        if (debug)
            Log.w("Ping", "Testing " + target);

        PingWorker pingWorker = new PingWorker();
        pingWorker.setServer(target);
        pingWorker.ping();
        if (debug)
            Log.w("Ping", "Tested " + target);

        // A connection made during the ping makes the result irrelevant, so nothing is recorded.
        if (OpenVpnService.isConnected())
            return;

        if (target.delay < 0) {
            failedCount++;
            if (failedCount >= 3) {
                // A delay of 5000 ms drives getScore down to 1, so the next sort places this
                // server behind every server that scores above 1.
                preferredServer.delay = 5000;
                CommonUtils.saveServers(this, list);
                sendBroadcast(new Intent(BroadcastActions.getServersUpdatedAction()));
            }

            CommonUtils.saveLastPingInfo(this, preferredServer.host, failedCount, lastCountry);
            StatAnalytics.logEventParam(this, "stat_4_2_0_server_keepalive", "failed" + failedCount);
        } else {
            // Only a server demoted by earlier failures is restored; otherwise the saved list is
            // left alone.
            if (preferredServer.delay >= 5000) {
                preferredServer.delay = target.delay;
                CommonUtils.saveServers(this, list);
                sendBroadcast(new Intent(BroadcastActions.getServersUpdatedAction()));
            }

            CommonUtils.saveLastPingInfo(this, preferredServer.host, 0, lastCountry);
            StatAnalytics.logEventParam(this, "stat_4_2_0_server_keepalive", "alive");
        }
    }

    private class PingThread extends Thread {

        @Override
        public void run() {
            // Catching Throwable ensures stopSelf runs even if the check fails.
            try {
                pingServers();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            stopSelf();
        }
    }

}
