/*
 * Wraps a Facebook Audience Network interstitial as a BaseAd, using a placement id from manifest
 * metadata. load requests an ad only when none is loaded and one of two Facebook apps is
 * installed, and it prints and swallows any exception from the request. show displays only a
 * loaded ad. The inner listener maps SDK callbacks to the BaseAd listener: error becomes load
 * error, displayed becomes shown and dismissed becomes closed.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.velvovia.vpn.purchase.AppUtils;

public class FacebookInterstitialAd extends com.velvovia.vpn.ad.BaseAd {

	private Context context;
	private InterstitialAd interstitialAd;
	public static final String TAG = FacebookInterstitialAd.class.getSimpleName();

	public FacebookInterstitialAd(Context context) {
		this.context = context;
		interstitialAd = new InterstitialAd(this.context, AppUtils.getMetaData(this.context, "AD_FACEBOOK_AD_PLACEMENT_ID"));
		interstitialAd.setAdListener(new FacebookListener());
	}

	@Override
	public void load() {
		// With neither app installed no request is made and no listener callback fires, so a
		// caller waiting for onLoaded or onLoadError receives neither.
		if (!isLoaded() && isFacebookInstalled(context)) {
			try {
				interstitialAd.loadAd();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean show() {
		boolean shown = false;
		if (isLoaded()) {
			interstitialAd.show();
			shown = true;
		}
		return shown;
	}

	@Override
	public boolean isLoaded() {
		return interstitialAd.isAdLoaded();
	}

	@Override
	public String getNetworkName() {
		return "facebook";
	}

	private class FacebookListener implements InterstitialAdListener {

		@Override
		public void onError(Ad ad, AdError adError) {
			if (listener != null) {
				listener.onLoadError(FacebookInterstitialAd.this);
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (listener != null) {
				listener.onLoaded(FacebookInterstitialAd.this);
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			if (listener != null) {
				listener.onClicked(FacebookInterstitialAd.this);
			}
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			if (listener != null) {
				listener.onShown(FacebookInterstitialAd.this);
			}
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			if (listener != null) {
				listener.onClosed(FacebookInterstitialAd.this);
			}
		}
	}

	/**
	 * True when either listed package is installed, as decided by AppUtils.isAppInstalled.
	 */
	public static boolean isFacebookInstalled(Context context) {
		return AppUtils.isAppInstalled(context, "com.facebook.katana") ||
				AppUtils.isAppInstalled(context, "com.facebook.orca");
	}
}
