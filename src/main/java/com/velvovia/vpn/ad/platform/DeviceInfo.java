/*
 * Snapshot of device, app and user attributes, gathered once in the constructor from system
 * services, Build constants, AppUtils helpers and the current VPN user, then exposed through
 * getters. Nothing is refreshed, so each value reflects the moment the object was built.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.mellevel.lib.utils.ServerStore;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.purchase.AppUtils;

public class DeviceInfo {

	private String deviceId;
	private String imei;
	private String subscriberId;
	private String osType;
	private String osVersion;
	private String appVersion;
	private String manufacturer;
	private String networkType;
	private String model;
	private String language;
	private int versionCode;
	private String channelName;
	private String userId;
	private String country;
	private String devMacAddr;
	private String appPackageName;

	public DeviceInfo() {
		// deviceId and imei both come from getDeviceId, so they hold the same value. Reading these
		// telephony ids requires the READ_PHONE_STATE permission.
		TelephonyManager tm = getTelephonyManager();
		deviceId = tm.getDeviceId();
		imei = tm.getDeviceId();
		subscriberId = tm.getSubscriberId();

		osType = "Android";
		osVersion = Build.VERSION.RELEASE;
		appVersion = AppUtils.getVersionName(AppContext.getInstance());
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		networkType = AppUtils.getNetworkType(AppContext.getInstance());
		language = AppUtils.getLanguage();
		versionCode = AppUtils.getVersionCode(AppContext.getInstance());
		channelName = AppUtils.getMetaData(AppContext.getInstance(), "UMENG_CHANNEL");
		// userId stays null when ServerStore has no vpnUser; otherwise the numeric vpnId is turned
		// into a string.
		if (ServerStore.vpnUser != null) {
			userId = ServerStore.vpnUser.vpnId + "";
		}
		country = AppUtils.getCountry(AppContext.getInstance());
		// The MAC address is read only when the Wi-Fi service and its connection info are both
		// available; otherwise devMacAddr stays null.
		WifiManager wm = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.getConnectionInfo() != null) {
			devMacAddr = wm.getConnectionInfo().getMacAddress();
		}
		appPackageName = AppContext.getInstance().getPackageName();
	}

	/**
	 * Looks the service up through the application instance, so no activity context is held.
	 */
	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getImei() {
		return imei;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getNetworkType() {
		return networkType;
	}

	public String getModel() {
		return model;
	}

	public String getLanguage() {
		return language;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getUserId() {
		return userId;
	}

	public String getCountry() {
		return country;
	}

	public String getDevMacAddr() {
		return devMacAddr;
	}

	public String getAppPackageName() {
		return appPackageName;
	}
}
