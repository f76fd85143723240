package com.velvovia.vpn.ad.platform;

import android.content.Context;

import com.velvovia.vpn.ad.BaseAd;
import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.ad.InterstitialAdManager;

/**
 * The app's own house ad (house_ad_config.json) in the interstitial waterfall. It counts as loaded
 * once its app is not installed and all its images are in, and shows through HouseAdActivity.
 */
public class VpnMasterInterstitialAd extends BaseAd {

	/**
	 * The context is not kept; all state comes from HouseAdManager.
	 */
	public VpnMasterInterstitialAd(Context context) {
	}

	@Override
	public String getNetworkName() {
		return "vpnmaster";
	}

	/**
	 * No house ad, or one whose app is installed, fails at once. Otherwise the missing images are
	 * requested and the last one to arrive reports the load.
	 */
	@Override
	public void load() {
		HouseAdManager.HouseAdItem houseAd = HouseAdManager.getHouseAd();
		if (houseAd == null || houseAd.isInstalled()) {
			if (listener != null) {
				listener.onLoadError(this);
			}
			return;
		}
		// When every image is already in, nothing is reported from here. The caller must check
		// isLoaded instead.
		if (!houseAd.isAllImagesLoaded()) {
			houseAd.loadImages(new HouseAdManager.HouseAdReadyListener() {
				@Override
				public void onReady(HouseAdManager.HouseAdItem ad) {
					if (listener != null) {
						listener.onLoaded(VpnMasterInterstitialAd.this);
					}
				}
			});
		}
	}

	@Override
	public boolean isLoaded() {
		HouseAdManager.HouseAdItem houseAd = HouseAdManager.getHouseAd();
		return houseAd != null && !houseAd.isInstalled() && houseAd.isAllImagesLoaded();
	}

	/**
	 * The house ad screen records its own show and click marks. Here the ad counts as shown and
	 * closed once that screen is opened, so the show interval starts.
	 */
	@Override
	public boolean show() {
		// A null result from validate makes show return false and report nothing.
		HouseAdManager.HouseAdItem houseAd = HouseAdManager.validate(HouseAdManager.getHouseAd());
		if (houseAd == null) {
			return false;
		}
		houseAd.show(InterstitialAdManager.getCurrentScene());
		if (listener != null) {
			listener.onShown(this);
			listener.onClosed(this);
		}
		return true;
	}
}
