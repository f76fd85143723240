package com.velvovia.vpn.model;

/**
 * A supported app of the APP_LIST endpoint.
 */
public class AppInfo {
    public String packageName;
    public String appName;
    public String icon;
    public String url;
    public boolean installed;
    public int sortRank;
}
