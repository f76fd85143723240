package com.velvovia.vpn.api;

import android.os.Handler;
import android.os.Looper;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.BonusGrant;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the BONUS endpoint for a reward off the main thread (with an amount of days when one is
 * given) and hands a granted bonus to the callback on the main thread.
 */
public class TrafficRewardThread extends Thread {
    private String action;
    private Map<String, String> extra;
    private Callback callback;
    private int days;

    public interface Callback {
        void onResult(BonusGrant grant);
    }

    public TrafficRewardThread(String action, Map<String, String> extra, Callback callback) {
        this(action, extra, callback, 0);
    }

    public TrafficRewardThread(String action, Map<String, String> extra, Callback callback, int days) {
        this.action = action;
        this.extra = extra;
        this.callback = callback;
        this.days = days;
    }

    @Override
    public void run() {
        String packageName = AppContext.getInstance().getPackageName();
        // Copied, so later changes to the caller's map do not reach the request. A null map stays
        // null.
        Map<String, Object> reference = extra == null ? null : new HashMap<String, Object>(extra);
        // A days value of 0 or less sends the plain request with no amount.
        final BonusGrant grant = days > 0
                ? ServiceApi.requestBonusWithAmount(action, packageName, reference, days)
                : ServiceApi.requestBonus(action, packageName, reference);
        // A null grant reaches no callback, so callers hear nothing when no bonus comes back.
        if (grant != null && callback != null) {
            // Posted to the main looper so onResult can touch views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(grant);
                }
            });
        }
    }
}
