/*
 * Serves house ads for other app packages from per-channel JSON configs, and records which of them
 * were shown, clicked or installed. Each config is read on first request and cached in a static
 * field. validate returns null for an item whose app is installed or whose images are not all
 * loaded yet, and in that case it starts the image loads. Stats live in one JSON object read from
 * house_ad_stat.json when the class initialises, and every record rewrites the whole file and logs
 * a matching analytics event.
 */
package com.velvovia.vpn.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.utils.CommonUtils;
import co.mellevel.lib.stat.StatAnalytics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.purchase.AppUtils;
import co.mellevel.lib.utils.FileUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdManager {
    private static HouseAdItem houseAdConfig;
    private static HouseAdItem startAdConfig;
    private static HouseAdItem errorAdConfig;
    private static HouseAdItem speedTestAdConfig;
    /**
     * The shape is {action: {package: true}}; a missing or unreadable file gives an empty object,
     * so a first run simply has no earlier stats.
     */
    private static JSONObject statJson = loadStatJson();

    /**
     * A failed load leaves the field null, so the config is read again on the next call.
     */
    public static HouseAdItem getHouseAd() {
        if (houseAdConfig == null) {
            houseAdConfig = loadConfig("house_ad_config.json");
        }
        return houseAdConfig;
    }

    public static HouseAdItem getStartAd() {
        if (startAdConfig == null) {
            startAdConfig = loadConfig("start_ad_config.json");
        }
        return startAdConfig;
    }

    public static HouseAdItem getErrorAd() {
        if (errorAdConfig == null) {
            errorAdConfig = loadConfig("error_ad_config.json");
        }
        return errorAdConfig;
    }

    /**
     * Unlike the other three getters, this reads speedtest.json straight from assets and has no
     * per-channel section.
     */
    public static HouseAdItem getSpeedTestAd() {
        if (speedTestAdConfig == null) {
            try {
                JSONObject json = new JSONObject(CommonUtils.readAssetFile(AppContext.getInstance(), "speedtest.json"));
                speedTestAdConfig = HouseAdItem.parse(json);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        return speedTestAdConfig;
    }

    /**
     * Returns the item only when it can be shown now. If images are still missing, it starts
     * loading them with no listener and returns null, so a later call succeeds once
     * onLoadingComplete has marked every image.
     */
    public static HouseAdItem validate(final HouseAdItem houseAd) {
        if (houseAd == null || houseAd.isInstalled()) {
            return null;
        }
        if (!houseAd.isAllImagesLoaded()) {
            houseAd.loadImages(null);
            return null;
        }
        return houseAd;
    }

    /**
     * Accepts either a bare package or a prefix:package value, because both forms are reduced by
     * getPackageName before the lookup.
     */
    public static boolean isClicked(String packageName) {
        JSONObject clicked = statJson.optJSONObject("click");
        return clicked != null && clicked.has(getPackageName(packageName));
    }

    private static HouseAdItem loadConfig(String name) {
        final JSONObject json = AppUtils.loadJsonConfig(AppContext.getInstance(), name);
        if (json != null) {
            try {
                // The channel is lower-cased with Locale.US so keys match on any device locale. A
                // channel without its own section falls back to default, and a missing default
                // throws and yields null.
                final String channel = AppUtils.getChannel(AppContext.getInstance()).toLowerCase(Locale.US);
                JSONObject channelJson = null;
                if (json.has(channel)) {
                    channelJson = json.getJSONObject(channel);
                } else {
                    channelJson = json.getJSONObject("default");
                }
                return HouseAdItem.parse(channelJson);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the second colon-separated token: "x:y" gives "y" and "a:b:c" gives "b"; a value
     * without a colon comes back unchanged.
     */
    private static String getPackageName(String name) {
        String[] tokens = name.split(":");
        if (tokens.length >= 2) {
            return tokens[1];
        } else {
            return name;
        }
    }

    private static JSONObject loadStatJson() {
        JSONObject json = null;
        try {
            String name = AppContext.getFilePath("house_ad_stat.json");
            String input = FileUtils.readFile(name, "UTF-8");
            json = new JSONObject(input);
        } catch (Throwable error) {
            json = new JSONObject();
        }
        return json;
    }

    private static void saveStatJson() {
        try {
            FileUtils.writeFile(AppContext.getFilePath("house_ad_stat.json"), statJson.toString(), "UTF-8");
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Marks the package under the action, saves the whole stat object, then logs an analytics
     * event with the package and, when known, the scene. Any failure is printed and dropped, so
     * callers never see an exception.
     */
    private static void recordStat(String packageName, String action, String scene) {
        try {
            JSONObject values = statJson.optJSONObject(action);
            if (values == null) {
                values = new JSONObject();
                statJson.put(action, values);
            }
            values.put(packageName, true);
            saveStatJson();

            final Map<String, String> props = new HashMap<>();
            props.put("app", packageName);
            if (scene != null) {
                props.put("scene", scene);
            }
            final String key = getStatEventName(action);
            if (key != null) {
                StatAnalytics.logEventMap(AppContext.getInstance(), key, props);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * An action with no mapped name is still stored in the stat file but logs no event.
     */
    private static String getStatEventName(String action) {
        if (action.equalsIgnoreCase("click")) {
            return "stat_4_4_0_house_ad_click";
        }
        if (action.equalsIgnoreCase("shown")) {
            return "stat_4_4_0_house_ad_show";
        }
        if (action.equalsIgnoreCase("install")) {
            return "stat_4_4_0_house_ad_install";
        }
        return null;
    }

    /**
     * One house ad parsed from config. The three loaded flags track the image fetches started by
     * loadImages, and only imageListener sets them.
     */
    public static class HouseAdItem {
        public String icon;
        public String smallIcon;
        public String pic;
        public String download;
        public String name;
        public String packageName;
        public String btnText;
        public String adText;
        public String adName;
        public String scene = "unkonwn";
        public boolean fullscreen;
        public int exitSeconds;
        private boolean picLoaded = false;
        private boolean iconLoaded = false;
        private boolean smallIconLoaded = false;
        private HouseAdReadyListener listener;

        /**
         * A missing string key becomes an empty string, which isAllImagesLoaded treats as no image
         * needed; ad_name falls back to name.
         */
        public static HouseAdItem parse(JSONObject json) throws JSONException {
            final HouseAdItem item = new HouseAdItem();
            item.icon = json.optString("icon");
            item.smallIcon = json.optString("small_icon");
            item.pic = json.optString("pic");
            item.download = json.optString("download");
            item.name = json.optString("name");
            item.packageName = json.optString("package");
            item.btnText = json.optString("btn_text");
            item.adText = json.optString("ad_text");
            item.fullscreen = json.optBoolean("fullscreen", false);
            item.exitSeconds = json.optInt("exit_seconds", 0);
            if (json.has("ad_name")) {
                item.adName = json.getString("ad_name");
            } else {
                item.adName = item.name;
            }
            return item;
        }

        public boolean isInstalled() {
            return AppUtils.isAppInstalled(AppContext.getInstance(), packageName);
        }

        public boolean isAllImagesLoaded() {
            return (TextUtils.isEmpty(pic) || picLoaded) &&
                    (TextUtils.isEmpty(icon) || iconLoaded) &&
                    (TextUtils.isEmpty(smallIcon) || smallIconLoaded);
        }

        /**
         * Replaces any earlier listener, so only the last caller is told when the images are
         * ready. Images already loaded or with an empty URL are skipped.
         */
        public void loadImages(HouseAdReadyListener listener) {
            this.listener = listener;
            if (!iconLoaded && !TextUtils.isEmpty(icon)) {
                ImageLoader.getInstance().loadImage(icon, imageListener);
            }

            if (!smallIconLoaded && !TextUtils.isEmpty(smallIcon)) {
                ImageLoader.getInstance().loadImage(smallIcon, imageListener);
            }

            if (!picLoaded && !TextUtils.isEmpty(pic)) {
                ImageLoader.getInstance().loadImage(pic, imageListener);
            }
        }

        /**
         * The scene is kept on the item so that the click and shown stats recorded later carry it.
         * The new-task flag is needed because the activity is started from the application
         * context.
         */
        public void show(String scene) {
            this.scene = scene;
            Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class);
            intent.putExtra("package", packageName);
            intent.putExtra("scene", scene);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

        public void onClicked() {
            recordStat(this.packageName, "click", scene);
        }

        public void onShown() {
            recordStat(this.packageName, "shown", scene);
        }

        /**
         * Static because it receives only a package value, possibly in prefix:package form; it is
         * recorded with no scene.
         */
        public static void onInstalled(String packageName) {
            recordStat(HouseAdManager.getPackageName(packageName), "install", null);
        }

        private ImageLoadingListener imageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Matching by URL; every field that holds the URL is marked. Failed loads are
                // ignored, so the listener is never called and validate will request the images
                // again later.
                if (pic.equals(imageUri)) {
                    picLoaded = true;
                }
                if (icon.equals(imageUri)) {
                    iconLoaded = true;
                }
                if (smallIcon.equals(imageUri)) {
                    smallIconLoaded = true;
                }

                // Notifies only after every non-empty image URL is marked. When no listener is
                // set, validate relies on the flags alone.
                if (listener != null && isAllImagesLoaded()) {
                    listener.onReady(HouseAdItem.this);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
    }

    public interface HouseAdReadyListener {
        void onReady(HouseAdItem ad);
    }
}
