/*
 * Runs account activation on a background thread. It broadcasts a start step, then either
 * re-checks the stored user or fetches a new one from the activate endpoint. The user is verified
 * against the remain endpoint and saved only when that check passes, and a closing step is
 * broadcast. A static flag makes start skip launching while a run is in progress, and each outcome
 * is logged to analytics with the elapsed seconds.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.ApiConfig;
import co.mellevel.lib.utils.BroadcastActions;
import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.utils.ServerStore;
import co.mellevel.lib.stat.StatAnalytics;

import java.util.HashMap;
import java.util.Map;

public class ActivationTask extends Thread {
    /**
     * Static, so the check in start spans every instance; run clears it only after its final
     * broadcast.
     */
    private static volatile boolean running = false;
    private Context context;
    private boolean forceActivate;
    private boolean useAltEndpoint;
    private long startTimeMillis;

    public ActivationTask(Context context) {
        this.context = context;
    }

    // only one activation thread runs at a time
    @Override
    public synchronized void start() {
        // When the flag is already set, the call returns and this thread never runs.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        CommonUtils.init();
        broadcastStep(101);
        startTimeMillis = System.currentTimeMillis();
        reportStep("stat_4_9_0_user_activate", null, null);
        // A stored user that is not enabled is only re-checked against the remain endpoint; a
        // missing or enabled user, or forceActivate, leads to a fresh activation.
        if (!forceActivate && ServerStore.vpnUser != null && !ServerStore.vpnUser.enabled) {
            verifyRemain(ServerStore.vpnUser);
        } else {
            activateAccount();
        }
        broadcastStep(102);
        running = false;
    }

    private String getEndpoint(ApiConfig.Endpoint endpoint) {
        return useAltEndpoint ? ApiConfig.getAltUrl(endpoint) : ApiConfig.getUrl(endpoint);
    }

    private boolean activateAccount() {
        boolean success = false;
        String url = getEndpoint(ApiConfig.Endpoint.ACTIVATE);
        VpnUser vpnUser = CommonUtils.getVpnUser(context, url);
        if (vpnUser != null) {
            // The fresh user starts disabled and is saved only if the remain check below passes.
            vpnUser.enabled = false;
            success = verifyRemain(vpnUser);
        } else {
            reportStep("stat_4_9_0_user_activate_error", "action", "activate");
        }
        return success;
    }

    private boolean verifyRemain(VpnUser vpnUser) {
        boolean success = false;
        String url = getEndpoint(ApiConfig.Endpoint.REMAIN);
        if (CommonUtils.isRemainValid(vpnUser, url)) {
            CommonUtils.saveVpnUser(context, vpnUser);
            success = true;
            reportStep("stat_4_9_0_user_activate_success", "action", "query");
        } else {
            success = false;
            reportStep("stat_4_9_0_user_activate_error", "action", "query");
        }
        return success;
    }

    private void reportStep(String step, String key, String value) {
        // Elapsed whole seconds since run began. Events outside 0 to 120 are dropped, so a step
        // reached after 130 s is never logged.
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
        StatAnalytics.logEventValue(context, step, param, duration);
    }

    private void broadcastStep(int step) {
        Intent intent = new Intent(BroadcastActions.getStepAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
