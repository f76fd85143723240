package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.view.View;

import com.mobvista.msdk.out.MvNativeHandler;
import com.velvovia.vpn.ad.NativeAd;

import java.util.List;

/**
 * Native ad backed by MobVista, on the unit id the caller reads from the manifest. The first
 * campaign of a load is the ad. Until one has loaded, the text and URL getters return null and the
 * rating returns 5. A destroyed ad is built again on the next load.
 */
public class MobVistaNativeAd extends NativeAd {

	private Context context;
	private String unitId;
	private MvNativeHandler handler;
	private MvNativeHandler.Campaign campaign;

	public MobVistaNativeAd(Context context, String unitId) {
		this.context = context;
		this.unitId = unitId;
	}

	/**
	 * Clears the campaign and the images together, so isLoaded stays false until a new campaign
	 * arrives.
	 */
	private void createHandler() {
		icon = null;
		image = null;
		campaign = null;
		handler = new MvNativeHandler(context, unitId);
		handler.setAdListener(adListener);
	}

	@Override
	public String getNetworkName() {
		return "mobvista";
	}

	@Override
	public void load() {
		if (handler == null) {
			createHandler();
		}
		handler.load();
	}

	@Override
	public boolean isLoaded() {
		// A second load on the same handler keeps the old campaign until a new one replaces it.
		// Only createHandler or destroy clears it.
		return campaign != null;
	}

	@Override
	public void reload() {
		destroy();
		load();
	}

	@Override
	public void bindView(View view) {
		// Needs both the handler and a campaign, so nothing is registered before the first load or
		// after destroy.
		if (handler != null && campaign != null) {
			handler.registerView(view, campaign);
		}
	}

	/**
	 * The SDK counts the impression itself.
	 */
	@Override
	public void display() {
	}

	/**
	 * MobVista gives no rank, which normalizeRank puts in the lowest bucket, 50.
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
		if (handler != null) {
			handler.release();
			handler = null;
		}
		// Cleared even when the handler is already null, so isLoaded reads false.
		campaign = null;
	}

	@Override
	public String getTitle() {
		return isLoaded() ? campaign.getAppName() : null;
	}

	@Override
	public String getDescription() {
		return isLoaded() ? campaign.getAppDesc() : null;
	}

	@Override
	public float getRating() {
		// Before any load this returns 5.
		return isLoaded() ? (float) campaign.getRating() : 5;
	}

	@Override
	public String getIconUrl() {
		return isLoaded() ? campaign.getIconUrl() : null;
	}

	@Override
	public String getImageUrl() {
		return isLoaded() ? campaign.getImageUrl() : null;
	}

	@Override
	public String getActionText() {
		return isLoaded() ? campaign.getAdCall() : null;
	}

	private MvNativeHandler.NativeAdListener adListener = new MvNativeHandler.NativeAdListener() {
		@Override
		public void onAdLoaded(List<MvNativeHandler.Campaign> campaigns, int template) {
			// An empty reply counts as a load error, so the listener hears onError and the
			// previous campaign stays.
			if (campaigns == null || campaigns.isEmpty()) {
				onAdLoadError("no campaign");
				return;
			}
			// Only the first campaign is used; the rest are dropped.
			campaign = campaigns.get(0);
			icon = null;
			image = null;
			loadImages();

			if (listener != null) {
				listener.onLoaded();
			}

			reportStat(getNetworkName(), "loaded");
		}

		@Override
		public void onAdLoadError(String message) {
			if (listener != null) {
				listener.onError();
			}

			reportStat(getNetworkName(), "load_error");
		}

		@Override
		public void onAdClick(MvNativeHandler.Campaign clicked) {
			if (listener != null) {
				listener.onClick();
			}

			reportClick();
		}
	};

	@Override
	public String toString() {
		// Includes unitId so two units of this network can be told apart.
		return getNetworkName() + ":" + unitId + (getTitle() == null ? "" : " (" + getTitle() + ")");
	}
}
