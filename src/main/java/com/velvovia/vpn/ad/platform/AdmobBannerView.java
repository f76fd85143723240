/*
 * Creates a fixed 250x201 dp banner the first time the layout has a width, scales it to fill that
 * width, and adds it as a child only after it loads. isAdReady reports whether that view exists
 * and has loaded, and an optional listener is told when the load happens.
 */
package com.velvovia.vpn.ad.platform;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.purchase.AppUtils;

public class AdmobBannerView extends LinearLayout {

	private AdView adView;
	private AdLoadedListener loadedListener;
	private boolean adLoaded;

	public AdmobBannerView(Context context) {
		super(context);
	}

	public void setAdLoadedListener(AdLoadedListener listener) {
		loadedListener = listener;
	}

	public boolean isAdReady() {
		return adView != null && adLoaded;
	}

	/**
	 * Divides pixels by the screen density and truncates; for example 1080 px at density 3.0 gives
	 * 360 dp.
	 */
	private int pxToDp(int px) {
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) (px / metrics.density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = getMeasuredWidth();
		// onMeasure runs many times, so the adView == null check makes creation happen only once.
		// Edit mode skips the SDK in layout previews.
		if (measuredWidth > 0 && adView == null && !isInEditMode()) {
			// The scale makes the 250 dp ad match the measured width, for example 360 dp / 250 =
			// 1.44.
			float scale = pxToDp(measuredWidth) / 250f;

			adLoaded = false;
			adView = new AdView(getContext());
			adView.setAdUnitId(AppUtils.getMetaData(getContext(), "AD_ADMOB_AD_NATIVE_UNIT_ID"));
			adView.setAdSize(new AdSize(250, 201));
			adView.setScaleX(scale);
			adView.setScaleY(scale);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adLoaded = true;

					if (loadedListener != null) {
						loadedListener.onLoaded();
					}

					// The child count check stops the view from being added twice if the ad loads
					// again. The height keeps the 250:201 ratio, so a width of 1080 gives 868 by
					// integer division.
					if (getChildCount() == 0) {
						addView(adView, new LinearLayoutCompat.LayoutParams(getWidth(), getWidth() * 201 / 250));
					}
				}
			});
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public interface AdLoadedListener {
		void onLoaded();
	}
}
