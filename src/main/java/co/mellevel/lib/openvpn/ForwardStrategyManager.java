/*
 * Keeps a per-app TCP forward strategy, keyed by app uid, plus a fallback default, and persists
 * them as JSON in forward_rules.json under the app's files directory. init creates the single
 * instance and loads the saved rules; getInstance returns null until init has run.
 * setDefaultStrategy and setStrategy change memory at once and schedule a delayed write on the
 * main looper. findStrategy answers lookups from memory only.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import co.mellevel.lib.utils.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardStrategyManager {

    private static ForwardStrategyManager instance;
    private static boolean enabled = false;

    private Context context;
    private Handler handler;

    private TcpForwardServer.ForwardStrategy defaultStrategy = TcpForwardServer.ForwardStrategy.FORWARD;
    /**
     * Null until loadRules runs; its finally block ensures it is non-null once construction
     * finishes.
     */
    private SparseArray<TcpForwardServer.ForwardStrategy> uidStrategies = null;

    /**
     * Writes {"default": name, "rules": [{"uid": n, "rule": name}]} using enum toString names,
     * which loadRules reads back with valueOf, so the two must match; any failure is printed and
     * that save is lost.
     */
    private Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonRoot = new JSONObject();
                jsonRoot.put("default", defaultStrategy.toString());
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < uidStrategies.size(); i++) {
                    JSONObject jsonRule = new JSONObject();
                    jsonRule.put("uid", uidStrategies.keyAt(i));
                    jsonRule.put("rule", uidStrategies.valueAt(i).toString());
                    jsonArray.put(jsonRule);
                }
                jsonRoot.put("rules", jsonArray);
                String json = jsonRoot.toString();
                String filePath = context.getFilesDir() + "/forward_rules.json";
                FileUtils.writeFile(filePath, json, "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Later calls ignore the context argument and return the existing instance.
     */
    public static ForwardStrategyManager init(Context context) {
        if (instance == null) {
            synchronized (ForwardStrategyManager.class) {
                if (instance == null) {
                    instance = new ForwardStrategyManager(context);
                }
            }
        }
        return instance;
    }

    public static ForwardStrategyManager getInstance() {
        return instance;
    }

    public static boolean isEnable() {
        return enabled;
    }

    private ForwardStrategyManager(Context context) {
        this.context = context;
        // Saves are posted to the main looper, so they run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        loadRules();
    }

    public boolean hasVpnDirectApp() {
        boolean hasVpnDirectApp = false;
        // Only per-uid rules are checked; a DIRECT default strategy alone gives false.
        for (int i = 0; i < uidStrategies.size(); i++) {
            if (uidStrategies.valueAt(i).equals(TcpForwardServer.ForwardStrategy.DIRECT)) {
                hasVpnDirectApp = true;
                break;
            }
        }
        return hasVpnDirectApp;
    }

    public void setDefaultStrategy(final TcpForwardServer.ForwardStrategy defaultStrategy) {
        this.defaultStrategy = defaultStrategy;
        scheduleSave();
    }

    public boolean setStrategy(String packageName, TcpForwardServer.ForwardStrategy forwardStrategy) {
        boolean success = false;
        try {
            PackageManager pm = context.getPackageManager();
            int flags = PackageManager.GET_META_DATA;
            // An unknown package throws here, which is caught, so false is returned and no rule or
            // save changes.
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, flags);
            uidStrategies.put(applicationInfo.uid, forwardStrategy);

            scheduleSave();

            // Passes the current forward port back into OpenVpnService after a rule change.
            OpenVpnService.setVpnForwardTcpPort(OpenVpnService.getVpnForwardTcpPort());
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }
    public TcpForwardServer.ForwardStrategy findStrategy(int uid) {
        TcpForwardServer.ForwardStrategy forwardStrategy = uidStrategies.get(uid);
        // For example, with no entry for uid 10123 and default FORWARD, FORWARD is returned.
        return forwardStrategy == null ? this.defaultStrategy : forwardStrategy;
    }

    private void loadRules() {
        try {
            String filePath = context.getFilesDir() + "/forward_rules.json";
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            JSONObject jsonRoot = new JSONObject(FileUtils.readFile(filePath, "UTF-8"));
            // valueOf throws on an unrecognised name, which ends loading; rules already put before
            // a failure stay in the map.
            defaultStrategy = TcpForwardServer.ForwardStrategy.valueOf(jsonRoot.getString("default"));

            if (uidStrategies == null) {
                uidStrategies = new SparseArray<>();
            }
            JSONArray jsonArray = jsonRoot.getJSONArray("rules");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonRule = jsonArray.getJSONObject(i);
                int uid = jsonRule.getInt("uid");
                TcpForwardServer.ForwardStrategy rule = TcpForwardServer.ForwardStrategy.valueOf(jsonRule.getString("rule"));
                uidStrategies.put(uid, rule);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Always leave an empty rule set when nothing could be loaded
            if (uidStrategies == null) {
                uidStrategies = new SparseArray<>();
            }
        }
    }

    private void scheduleSave() {
        // Dropping any pending save before posting means five changes within a second produce one
        // write, one second after the last change.
        handler.removeCallbacks(saveRunnable);
        handler.postDelayed(saveRunnable, 1000L);
    }
}
