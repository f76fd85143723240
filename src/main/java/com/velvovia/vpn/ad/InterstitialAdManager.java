/*
 * Runs the fullscreen interstitial ads tied to screen changes. init builds an ordered list of
 * platform ad objects from ad_config.json, or a default pair, and reads the display limits from
 * the same file. shouldShow applies the gating rules for a new scene, and showAd opens AdActivity
 * on the main thread when some ad is loaded. The shared listener turns ad callbacks into analytics
 * events and into the show and click timestamps that shouldShow checks. Ads that are not loaded
 * are fetched by a chain of AdLoadTask runs spaced six seconds apart.
 */
package com.velvovia.vpn.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvovia.vpn.ad.platform.AdMobInterstitialAd;
import com.velvovia.vpn.ad.platform.FacebookInterstitialAd;
import com.velvovia.vpn.ad.platform.VpnMasterInterstitialAd;
import com.velvovia.vpn.api.TrafficRewardThread;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AdFlags;
import com.velvovia.vpn.data.BonusGrant;
import com.velvovia.vpn.purchase.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAnalytics;
import co.mellevel.lib.utils.ServerStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterstitialAdManager {
    public static final String TAG = InterstitialAdManager.class.getSimpleName();

    /**
     * Priority order: earlier entries are returned first by getReadyAd and retried first by
     * AdLoadTask. The list is null until init runs.
     */
    private static ArrayList<BaseAd> adList;
    // 两次弹框最短间隔在此更新, 默认5分钟
    private static long showIntervalMs = 5 * 60 * 1000;
    /**
     * Minimum gap after an ad click before another ad may show; loadConfig overwrites it.
     */
    private static long clickIntervalMs = 10 * 60 * 1000;
    private static long lastShowTime = 0;
    private static long lastClickTime = 0;
    private static boolean showSwitchAppAd = false;
    private static boolean showExitAppAd = true;
    private static String exitAppType = "fullscreen_ad";
    private static boolean clickRewardEnabled = false;

    private static String lastScreen = "";
    private static String currentScene = "unknown";

    /**
     * Attached to every ad by addAd. Closing an ad, not showing it, starts the show interval. A
     * click starts the click interval and may send a reward event.
     */
    private static InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onLoaded(BaseAd ad) {
            logAdAction(ad, "loaded");
        }

        @Override
        public void onLoadError(BaseAd ad) {
            logAdAction(ad, "load_error");
        }

        @Override
        public void onShown(BaseAd ad) {
            logAdAction(ad, "shown");
        }

        @Override
        public void onClosed(BaseAd ad) {
            recordShowTime();
            logAdAction(ad, "close");
        }

        @Override
        public void onClicked(BaseAd ad) {
            sendAdEvent(ad, true);
            lastClickTime = System.currentTimeMillis();
            logAdAction(ad, "click");
        }
    };

    private static TrafficRewardThread.Callback rewardCallback = new TrafficRewardThread.Callback() {
        @Override
        public void onResult(BonusGrant grant) {
            AppUtils.handleBonus(grant);
        }
    };

    /**
     * Loads the ad at index after retrying earlier ads that are still unloaded, then reschedules
     * itself for index + 1 six seconds later until the list ends. If any earlier ad is already
     * loaded, the chain stops there.
     */
    private static class AdLoadTask implements Runnable {
        private int index;

        public AdLoadTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            if (null != adList && index < adList.size()) {
                // 先判断前面的广告是否加载失败, 前面的广告加载间隔是30s
                for (int i = 0; i < index; i++) {
                    BaseAd ad = adList.get(i);
                    if (ad.isLoaded()) {
                        return;
                    }
                    // A timestamp per network name in preferences limits retries to one per 30
                    // seconds across runs: a request made 20 s ago is skipped, and one made 31 s
                    // ago is repeated.
                    final String key = "load_interstitial_ad_time_" + ad.getNetworkName();
                    long lastRequestTime = AppContext.getPreferences().getLong(key, 0L);
                    if (System.currentTimeMillis() - lastRequestTime > 30 * 1000) {
                        ad.load();
                        logAdAction(ad, "loading");
                        AppContext.getPreferences().edit().putLong(key, System.currentTimeMillis()).apply();
                    }
                }
                // The ad at index is loaded without the 30-second check, but its timestamp is
                // still stored so that later retries of it are limited.
                BaseAd ad = adList.get(index);
                if (!ad.isLoaded()) {
                    ad.load();
                    logAdAction(ad, "loading");
                    final String key = "load_interstitial_ad_time_" + ad.getNetworkName();
                    AppContext.getPreferences().edit().putLong(key, System.currentTimeMillis()).apply();
                }
                AdLoadTask nextTask = new AdLoadTask(index + 1);
                new Handler(Looper.getMainLooper()).postDelayed(nextTask, 6 * 1000);
            }
        }
    }

    public interface InterstitialAdListener {
        void onLoaded(BaseAd ad);

        void onLoadError(BaseAd ad);

        void onShown(BaseAd ad);

        void onClosed(BaseAd ad);

        void onClicked(BaseAd ad);
    }

    /**
     * Returns at once when ads are turned off. Otherwise it rebuilds the list on every call and
     * resets lastScreen to the default screen, so the next shouldShow for that screen returns
     * false.
     */
    public static void init(Activity activity) {
        if (AdFlags.noAds) {
            return;
        }
        adList = new ArrayList<>();
        if (adList.size() == 0) {
            synchronized (InterstitialAdManager.class) {
                loadAds(activity);
            }
        }
        lastScreen = AppUtils.getDefaultScreen();
    }

    /**
     * When the reward flag from the config is on, reports the ad event on a new thread, and any
     * bonus granted comes back through rewardCallback. A null ad still sends the country.
     */
    private static void sendAdEvent(BaseAd ad, boolean isClick) {
        if (clickRewardEnabled) {
            Map<String, String> extra = new HashMap<>();
            extra.put("user_country", AppUtils.getUserCountry(AppContext.getInstance()));
            if (ad != null) {
                extra.put("ad_id", ad.getNetworkName() + "://unknown");
                extra.put("ad_source", ad.getNetworkName());
            }
            String from = isClick ? "click_ad" : "show_ad";
            TrafficRewardThread thread = new TrafficRewardThread(from, extra, rewardCallback);
            thread.start();
        }
    }

    public static boolean canShowAd() {
        // True only when switch-app ads are turned on, ads are enabled and it is ad time.
        return showSwitchAppAd && AppUtils.isAdEnabled() && AppUtils.isAdTime();
    }

    public static boolean isShowExitAppAd() {
        return showExitAppAd;
    }

    public static String getExitAppType() {
        return exitAppType;
    }

    public static String getCurrentScene() {
        return currentScene;
    }

    /**
     * lastScreen is updated before the other checks, so the same scene repeated returns false even
     * if the first call failed for another reason. When no ad is ready, a load chain is started
     * for later. Forced scenes skip only the no-ad screen list, not the interval, VPN or VIP
     * checks.
     */
    public static boolean shouldShow(String scene) {
        if (TextUtils.isEmpty(scene) || scene.equals(lastScreen)) {
            return false;
        }

        lastScreen = scene;

        if (scene.equals(AppUtils.getDefaultScreen())) {
            return false;
        }

        if (!InterstitialAdManager.canShowAd()) {
            return false;
        }

        boolean connected;
        if (!VpnAgent.getInstance().isConnected()) {
            connected = false;
        } else {
            connected = true;
        }
        if (!connected) {
            return false;
        }

        if (ServerStore.isVip()) {
            return false;
        }

        if (!hasReadyAd()) {
            loadAdsDelayed();
            return false;
        }

        long now = System.currentTimeMillis();
        // For example, with a 240000 ms interval and an ad closed 100 s ago, 100000 < 240000, so
        // no ad is shown.
        if (now - lastShowTime < showIntervalMs) {
            return false;
        }

        if (now - lastClickTime < clickIntervalMs) {
            return false;
        }

        if (AdFlags.forcedScenes != null && AdFlags.forcedScenes.containsKey(scene)) {
            return true;
        }

        return !AppUtils.isNoAdScreen(scene);
    }

    /**
     * Ads are appended, so the order of calls sets their priority.
     */
    private static void addAd(BaseAd ad) {
        ad.setListener(listener);
        adList.add(ad);
    }

    /**
     * Any other token, including an unknown one, becomes an AdMobInterstitialAd.
     */
    private static void addPlatformAd(Context context, String platform) {
        if ("facebook".equalsIgnoreCase(platform)) {
            addAd(new FacebookInterstitialAd(context));
        } else if ("vpnmaster".equalsIgnoreCase(platform)) {
            addAd(new VpnMasterInterstitialAd(context));
        } else {
            addAd(new AdMobInterstitialAd(context));
        }
    }

    private static void loadAds(Activity activity) {
        loadConfig(activity);
        // if load config failed, fallback to default mediation
        if (adList.size() == 0) {
            // Used when loadConfig added no ad, for example when the config is missing or throws
            // before any ad is added.
            addPlatformAd(activity, "facebook");
            addPlatformAd(activity, "admob");
        }
    }

    /**
     * A mediation unit ID from manifest meta-data is added first. Because the configured platform
     * order is applied only to an empty list, that ad takes the place of the whole configured
     * order.
     */
    private static void loadConfig(Activity activity) {
        try {
            String admobId = AppUtils.getMetaData(activity, "AD_ADMOB_MEDIATION_UNIT_ID");
            if (!TextUtils.isEmpty(admobId)) {
                addAd(new AdMobInterstitialAd(activity, admobId));
            }

            JSONObject config = StatAnalytics.getJson("ad_config.json");
            if (config == null) {
                return;
            }
            // Two channel names are used: the app channel picks the load order, and the
            // UMENG_CHANNEL meta-data picks the limit section, which falls back to google_play.
            String channel = AppUtils.getChannel(activity).toLowerCase(Locale.US);
            String umengChannel = AppUtils.getMetaData(AppContext.getInstance(), "UMENG_CHANNEL").toLowerCase(Locale.US);
            boolean wifi = AppUtils.isWifi(AppContext.getInstance());

            JSONObject loadJson = config.getJSONObject("load");
            // The load order is read separately for Wi-Fi and for mobile connections.
            JSONObject typeJson = loadJson.getJSONObject(wifi ? "wifi" : "mobile");

            JSONArray orderArray;
            if (typeJson.has(channel)) {
                orderArray = typeJson.getJSONArray(channel);
            } else {
                orderArray = typeJson.getJSONArray("default");
            }

            if (adList.size() == 0) {
                for (int i = 0; i < orderArray.length(); i++) {
                    String platform = orderArray.getString(i);
                    addPlatformAd(activity, platform);
                }
            }

            JSONObject limitRoot = config.getJSONObject("limit");
            JSONObject limitJson;
            if (limitRoot.has(umengChannel)) {
                limitJson = limitRoot.getJSONObject(umengChannel);
            } else {
                limitJson = limitRoot.getJSONObject("google_play");
            }
            // Config values are in seconds and are scaled to milliseconds. A missing
            // show_ad_interval gives 4 * 60 * 1000 = 240000 ms, replacing the starting value of
            // 300000 ms. An exception before this point leaves every limit field at its earlier
            // value.
            showIntervalMs = limitJson.optLong("show_ad_interval", 4 * 60L) * 1000;
            clickIntervalMs = limitJson.optLong("click_ad_interval", 10 * 60L) * 1000;
            showSwitchAppAd = limitJson.optBoolean("show_switch_app_ad", false);
            showExitAppAd = limitJson.optBoolean("show_exit_app_ad", true);
            exitAppType = limitJson.optString("show_exit_app_type", "fullscreen_ad");
            clickRewardEnabled = limitJson.optBoolean("enable_click_ad_reward", false);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Posts a new load chain from index 0 to the main thread, so each call starts its own chain.
     * VIP users get no loading.
     */
    public static void loadAdsDelayed() {
        if (ServerStore.isVip()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new AdLoadTask(0));
    }

    public static boolean hasReadyAd() {
        if (null != adList) {
            for (BaseAd ad : adList) {
                if (null != ad && ad.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first loaded ad in list order, so the configured order decides which network is
     * shown.
     */
    public static BaseAd getReadyAd() {
        if (null != adList) {
            for (BaseAd ad : adList) {
                if (null != ad && ad.isLoaded()) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * Stores the scene for logAdAction before launching. The launcher opens AdActivity without
     * passing the ad. With nothing loaded, it starts loading and returns false.
     */
    public static boolean showAd(String scene) {
        currentScene = scene;
        boolean result = false;
        BaseAd ad = getReadyAd();
        if (ad != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new AdActivityLauncher());
            result = true;
        } else {
            loadAdsDelayed();
        }
        return result;
    }

    /**
     * Every action goes to one event together with the platform name. Shown events carry the
     * scene, and clicks carry it as click_scene. On the first day the same props are also logged
     * under a second event.
     */
    private static void logAdAction(BaseAd ad, String action) {
        Map<String, String> props = new HashMap<>();
        props.put("action", action);
        props.put("platform", ad.getNetworkName());
        if ("shown".equalsIgnoreCase(action)) {
            props.put("scene", getCurrentScene());
        } else if ("click".equalsIgnoreCase(action)) {
            props.put("click_scene", getCurrentScene());
        }
        StatAnalytics.logEventMap(AppContext.getInstance(), "stat_5_0_0_fullscreen_ad", props);

        if (AppUtils.isFirstDay()) {
            StatAnalytics.logEventMap(AppContext.getInstance(), "stat_5_1_0_fullscreen_ad_first_day", props);
        }
    }

    /**
     * Runs on the main looper. If startActivity fails, the error is printed and dropped, so showAd
     * may have returned true with no activity started.
     */
    private static class AdActivityLauncher implements Runnable {
        @Override
        public void run() {
            Context context = AppContext.getInstance();
            Intent intent = new Intent(context, AdActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Besides onClosed, any caller can start the show interval through this method.
     */
    public static void recordShowTime() {
        lastShowTime = System.currentTimeMillis();
    }

    public static long getLastShowTime() {
        return lastShowTime;
    }
}
