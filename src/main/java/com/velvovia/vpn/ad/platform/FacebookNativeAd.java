package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.velvovia.vpn.ad.NativeAd;
import com.velvovia.vpn.purchase.AppUtils;

/**
 * Native ad backed by Facebook Audience Network. Until it has loaded, the text and URL getters
 * return null and the rating returns 5. A destroyed ad is built again on the next load.
 */
public class FacebookNativeAd extends NativeAd {

	private Context context;
	private com.facebook.ads.NativeAd facebookAd;

	public FacebookNativeAd(Context context) {
		this.context = context;
	}

	/**
	 * Clears the previous ad's images so they never show with a new ad. The placement id is read
	 * under the key AD_FACEBOOK_AD_PLACEMENT_ID.
	 */
	private void createFacebookAd() {
		icon = null;
		image = null;
		facebookAd = new com.facebook.ads.NativeAd(context, AppUtils.getMetaData(context, "AD_FACEBOOK_AD_PLACEMENT_ID"));
		facebookAd.setAdListener(adListener);
	}

	@Override
	public String getNetworkName() {
		return "facebook";
	}

	@Override
	public void load() {
		// A new SDK ad is built only on the first load or after destroy.
		if (facebookAd == null) {
			createFacebookAd();
		}
		facebookAd.loadAd();
	}

	@Override
	public boolean isLoaded() {
		return facebookAd != null && facebookAd.isAdLoaded();
	}

	@Override
	public void reload() {
		// destroy nulls the SDK ad, so load builds a fresh one with cleared images.
		destroy();
		load();
	}

	@Override
	public void bindView(View view) {
		if (facebookAd != null) {
			// Does nothing before the first load or after destroy.
			facebookAd.registerViewForInteraction(view);
		}
	}

	/**
	 * The SDK counts the impression itself.
	 */
	@Override
	public void display() {
	}

	/**
	 * Facebook gives no rank, which normalizeRank puts in the lowest bucket, 50.
	 */
	@Override
	public int getRank() {
		return -1;
	}

	@Override
	public void pause() {
	}

	@Override
	public void destroy() {
		if (facebookAd != null) {
			facebookAd.destroy();
			facebookAd = null;
		}
	}

	@Override
	public String getTitle() {
		// Each getter goes through isLoaded, so it returns null rather than throwing after
		// destroy.
		return isLoaded() ? facebookAd.getAdTitle() : null;
	}

	@Override
	public String getDescription() {
		return isLoaded() ? facebookAd.getAdBody() : null;
	}

	@Override
	public float getRating() {
		return 5;
	}

	@Override
	public String getIconUrl() {
		return isLoaded() && facebookAd.getAdIcon() != null ? facebookAd.getAdIcon().getUrl() : null;
	}

	@Override
	public String getImageUrl() {
		return isLoaded() && facebookAd.getAdCoverImage() != null ? facebookAd.getAdCoverImage().getUrl() : null;
	}

	@Override
	public String getActionText() {
		return isLoaded() ? facebookAd.getAdCallToAction() : null;
	}

	private AdListener adListener = new AdListener() {
		@Override
		public void onAdLoaded(Ad ad) {
			// Like DuNativeAd: onLoaded fires before the images, onReady after them.
			icon = null;
			image = null;
			loadImages();

			if (listener != null) {
				listener.onLoaded();
			}

			reportStat(getNetworkName(), "loaded");
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			// A failed load keeps the SDK ad, and the next load reuses it.
			if (listener != null) {
				listener.onError();
			}

			reportStat(getNetworkName(), "load_error");
		}

		@Override
		public void onAdClicked(Ad ad) {
			if (listener != null) {
				listener.onClick();
			}

			reportClick();
		}
	};

	@Override
	public String toString() {
		return getNetworkName() + (getTitle() == null ? "" : " (" + getTitle() + ")");
	}
}
