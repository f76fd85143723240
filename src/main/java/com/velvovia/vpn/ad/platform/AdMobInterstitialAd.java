/*
 * Wraps a Google Mobile Ads interstitial as a BaseAd. The constructor creates the interstitial
 * with an ad unit id from manifest metadata and attaches a listener. load requests an ad only when
 * none is loaded, and show displays it only if one is loaded. The inner listener forwards SDK
 * events to the BaseAd listener: opened becomes shown, left-application becomes clicked, and
 * closed, failed and loaded pass through as themselves.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvovia.vpn.purchase.AppUtils;

public class AdMobInterstitialAd extends com.velvovia.vpn.ad.BaseAd {

	private InterstitialAd interstitialAd;

	public AdMobInterstitialAd(Context context) {
		this(context, AppUtils.getMetaData(context, "AD_ADMOB_AD_UNIT_ID"));
	}

	public AdMobInterstitialAd(Context context, String adunitId) {
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(adunitId);
		interstitialAd.setAdListener(new AdmobListener());
	}

	@Override
	public String getNetworkName() {
		return "admob";
	}

	@Override
	public void load() {
		// No new request is made while an ad is already loaded.
		if (!isLoaded()) {
			interstitialAd.loadAd(buildAdRequest());
		}
	}

	@Override
	public boolean isLoaded() {
		return interstitialAd.isLoaded();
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

	private AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}

	private class AdmobListener extends AdListener {

		@Override
		public void onAdOpened() {
			if (listener != null) {
				listener.onShown(AdMobInterstitialAd.this);
			}
		}

		@Override
		public void onAdClosed() {
			if (listener != null) {
				listener.onClosed(AdMobInterstitialAd.this);
			}
		}

		@Override
		public void onAdLeftApplication() {
			if (listener != null) {
				listener.onClicked(AdMobInterstitialAd.this);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (listener != null) {
				listener.onLoadError(AdMobInterstitialAd.this);
			}
		}

		@Override
		public void onAdLoaded() {
			if (listener != null) {
				listener.onLoaded(AdMobInterstitialAd.this);
			}
		}
	}
}
