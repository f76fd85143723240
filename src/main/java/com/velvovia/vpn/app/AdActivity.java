package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.ad.BaseAd;
import com.velvovia.vpn.ad.InterstitialAdManager;

/**
 * Opened by InterstitialAdManager.showAd: shows the first ready interstitial and closes. The ad
 * reports its show, close and click through the manager's listener.
 */
public class AdActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no ready ad the screen just closes. The result of show is not checked.
		BaseAd ad = InterstitialAdManager.getReadyAd();
		if (ad != null) {
			ad.show();
		}
		finish();
	}

	@Override
	protected void onPrepare() {

	}
}
