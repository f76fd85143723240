package com.velvovia.vpn.data;

import com.velvovia.vpn.ad.platform.AdItem;

import java.util.List;
import java.util.Map;

/**
 * Process-wide ad state: ads turned off, scenes that always may show an ad, the promoted apps and
 * the file they are saved to (set by AppContext at start).
 */
public class AdFlags {
    /**
     * When true, AppUtils.isAdEnabled reports ads as off.
     */
    public static boolean noAds = false;
    public static Map<String, Boolean> forcedScenes;
    public static List<AdItem> adItems;
    public static String adStore;
}
