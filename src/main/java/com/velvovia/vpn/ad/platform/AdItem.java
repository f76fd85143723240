/*
 * Serializable ad configuration record with public fields and a check on its date window.
 */
package com.velvovia.vpn.ad.platform;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdItem implements Serializable {

	public String source;
	public String startDate;
	public String endDate;
	public boolean autoShow;
	public boolean clickable;
	public int weight;
	public String landingUrl;
	public String title;
	public String actionText;
	public String description;
	public String iconUrl;
	public String imageUrl;
	public String backgroundUrl;
	public String extra;
	public String appName;
	public String category;
	public int id;
	public String packageName;
	public String button2Text;
	public String button2Url;

	public AdFile nativeAd;

	public AdFile getNativeAd() {
		return nativeAd;
	}

	public boolean isExpired() {
		boolean isExpired = false;
		// When endDate is empty the item never expires. A startDate that is null or cannot be
		// parsed throws, and the catch leaves the result false. Dates are parsed in the device's
		// default time zone.
		try {
			if (!TextUtils.isEmpty(endDate)) {
				Date now = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				long startTime = sdf.parse(startDate).getTime();
				// The end date is inclusive: one day of milliseconds is added to its midnight, so
				// the item stays valid through the whole last day.
				long endTime = sdf.parse(endDate).getTime() + 24 * 60 * 60 * 1000L;
				if (now.getTime() > endTime || now.getTime() < startTime) {
					isExpired = true;
				}
			}
		} catch (Exception ignored) {
		}

		return isExpired;
	}
}
