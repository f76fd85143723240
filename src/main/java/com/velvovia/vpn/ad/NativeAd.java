/*
 * Base class for native ads from several networks. Subclasses supply the network calls, the ad
 * text and the image URLs; this class keeps the downloaded icon and main image, decides when the
 * ad is ready, and reports analytics. A subclass calls loadImages after its ad loads. Each image
 * callback stores its bitmap and fires the listener's onReady once isReady finds a bitmap for
 * every non-empty image URL. getRank values are bucketed by normalizeRank. Shown and click reports
 * tag each event with the network name and the source string set by the caller.
 */
package com.velvovia.vpn.ad;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import co.mellevel.lib.stat.StatAnalytics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.purchase.AppUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class NativeAd {

	/**
	 * Filled asynchronously by loadImages and null until the matching download completes.
	 */
	protected Bitmap icon;
	protected Bitmap image;
	protected AdEventListener listener;
	/**
	 * Placement label added to the shown_ and click_ actions; it stays "unset" if setSource is
	 * never called.
	 */
	protected String source = "unset";
	protected boolean debugLog = false;

	public Bitmap getIcon() {
		return icon;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Only non-empty keys go into the map, so a null platform and action send an empty map. On the
	 * first day, per AppUtils.isFirstDay, the same map is logged again under a second event name.
	 */
	public static void reportStat(String platform, String action) {
		Map<String, String> params = new HashMap<>();
		if (!TextUtils.isEmpty(platform)) {
			params.put("platform", platform);
		}
		if (!TextUtils.isEmpty(action)) {
			params.put("action", action);
		}

		StatAnalytics.logEventMap(AppContext.getInstance(), "stat_5_0_0_native_ad", params);
		if (AppUtils.isFirstDay()) {
			StatAnalytics.logEventMap(AppContext.getInstance(), "stat_5_1_0_native_ad_first_day", params);
		}
	}

	/**
	 * An empty URL does not block readiness, so an ad with no icon or image URL is ready as soon
	 * as isLoaded is true.
	 */
	public boolean isReady() {
		return isLoaded()
				&& (TextUtils.isEmpty(getIconUrl()) || icon != null)
				&& (TextUtils.isEmpty(getImageUrl()) || image != null);
	}

	/**
	 * The two downloads run independently and either may finish first, so each completion rechecks
	 * isReady. The adapter ignores failures, which leaves that bitmap null and keeps isReady
	 * false.
	 */
	public void loadImages() {
		final String iconUrl = getIconUrl();
		if (!TextUtils.isEmpty(iconUrl)) {
			ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingAdapter() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					icon = loadedImage;

					if (debugLog) {
						Log.w("EVENT", NativeAd.this + " loaded icon:" + imageUri);
					}

					if (isReady() && listener != null) {
						listener.onReady();
					}
				}
			});
		}

		final String imageUrl = getImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingAdapter() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					image = loadedImage;

					if (debugLog) {
						Log.w("EVENT", NativeAd.this + " loaded image:" + imageUri);
					}

					if (isReady() && listener != null) {
						listener.onReady();
					}
				}
			});
		}
	}

	public int getRankLevel() {
		int rank = getRank();
		return normalizeRank(rank);
	}

	/**
	 * Buckets any rank into 50, 100 or 150: up to 50 gives 50, 51 to 100 gives 100, and above 100
	 * gives 150. For example 80 gives 100, 120 gives 150 and -2 gives 50.
	 */
	public static int normalizeRank(int rank) {
		if (rank > 50) {
			return (rank <= 100 ? 100 : 150);
		} else {
			return 50;
		}
	}

	public abstract String getNetworkName();

	public abstract void load();

	public abstract boolean isLoaded();

	public abstract void reload();

	public abstract void bindView(View view);

	public abstract void display();

	public abstract int getRank();

	public abstract void pause();

	public abstract void destroy();

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract float getRating();

	public abstract String getIconUrl();

	public abstract String getImageUrl();

	public abstract String getActionText();

	public void setListener(AdEventListener listener) {
		this.listener = listener;
	}

	/**
	 * The action is "shown_" plus the source, for example "shown_unset" when no source was set.
	 */
	public void reportShown() {
		reportStat(getNetworkName(), "shown_" + getSource());
	}

	public void reportClick() {
		reportStat(getNetworkName(), "click_" + getSource());
	}

	public boolean isCustomLayout() {
		return false;
	}

	public interface AdEventListener {
		void onLoaded();

		void onReady();

		void onClick();

		void onError();
	}

	/**
	 * Empty implementations of every loader callback, so the anonymous listeners in loadImages
	 * override only onLoadingComplete.
	 */
	public abstract class ImageLoadingAdapter implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	}
}
