/*
 * Native ad backed by a third-party SDK object created for one slot id. NativeAd's abstract
 * operations delegate to that object, and its text and URL getters return null, and the rating 5,
 * until the ad is loaded. reload calls c() on the current object, sets its listener to null,
 * builds a fresh object and starts loading. The adListener field receives SDK events. On load it
 * clears the old bitmaps, starts loadImages and notifies the NativeAd listener. Errors and clicks
 * are forwarded too, and every event goes through reportStat.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.duapps.ad.c_2;
import com.velvovia.vpn.ad.NativeAd;

public class DuNativeAd extends NativeAd {

	private int slotId = 0;
	private Context context;
	private com.duapps.ad.e baiduAd;

	public DuNativeAd(Context context, int slotId) {
		this.slotId = slotId;
		this.context = context;
		createBaiduAd();
	}

	/**
	 * Clearing the cached bitmaps stops isReady from counting images that belonged to an earlier
	 * ad.
	 */
	private void createBaiduAd() {
		icon = null;
		image = null;
		baiduAd = new com.duapps.ad.e(context, slotId, 1);
		baiduAd.a(adListener);
	}

	@Override
	public String getNetworkName() {
		return "baidu";
	}

	@Override
	public void load() {
		baiduAd.d();
	}

	@Override
	public boolean isLoaded() {
		return baiduAd.b();
	}

	@Override
	public void reload() {
		if (baiduAd != null) {
			baiduAd.c();
			baiduAd.a((c_2) null);
		}
		createBaiduAd();
		load();
	}

	@Override
	public void bindView(View view) {
		if (baiduAd != null) {
			baiduAd.a(view);
		}
	}

	@Override
	public int getRank() {
		// Returns -2 when no SDK object exists, which normalizeRank turns into 50; otherwise the
		// SDK value is cast to int.
		return baiduAd != null ? (int) baiduAd.l() : -2;
	}

	@Override
	public void destroy() {
		if (baiduAd != null) {
			baiduAd.c();
		}
	}

	@Override
	public String getTitle() {
		return isLoaded() ? baiduAd.f() : null;
	}

	@Override
	public String getDescription() {
		return isLoaded() ? baiduAd.g() : null;
	}

	@Override
	public float getRating() {
		return isLoaded() ? baiduAd.j() : 5;
	}

	@Override
	public String getIconUrl() {
		return isLoaded() ? baiduAd.h() : null;
	}

	@Override
	public String getImageUrl() {
		return isLoaded() ? baiduAd.i() : null;
	}

	@Override
	public String getActionText() {
		return isLoaded() ? baiduAd.k() : null;
	}

	@Override
	public void pause() {
		if (baiduAd != null) {
			baiduAd.e();
		}
	}

	@Override
	public void display() {
		if (baiduAd != null) {
			baiduAd.a();
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this listener already exists
	 * when the constructor calls createBaiduAd.
	 */
	c_2 adListener = new c_2() {
		@Override
		public void onAdLoaded(com.duapps.ad.e ad) {
			if (debugLog) {
				Log.w("EVENT", DuNativeAd.this + " loaded ad, rank:" + getRank());
			}
			icon = null;
			image = null;
			loadImages();

			if (listener != null) {
				listener.onLoaded();
			}

			// The "loaded" event is sent after the listener is notified, even though the images
			// may still be downloading.
			reportStat(getNetworkName(), "loaded");
		}

		@Override
		public void onError(com.duapps.ad.e ad, com.duapps.ad.a_2 error) {
			if (debugLog) {
				Log.w("EVENT", DuNativeAd.this + " load error:" + error);
			}
			if (listener != null) {
				listener.onError();
			}

			reportStat(getNetworkName(), "load_error");
		}

		@Override
		public void onClick(com.duapps.ad.e ad) {
			if (debugLog) {
				Log.w("EVENT", DuNativeAd.this + " clicked ad");
			}
			if (listener != null) {
				listener.onClick();
			}

			// Logs "click_" plus the source through the base class.
			DuNativeAd.super.reportClick();
		}
	};

	@Override
	public String toString() {
		// Used in debug logs. getTitle is null until the ad loads, so the title part appears only
		// for loaded ads.
		return getNetworkName() + ":" + slotId + (getTitle() == null ? "" : " (" + getTitle() + ")");
	}
}
