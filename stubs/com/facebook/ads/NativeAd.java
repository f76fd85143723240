// Stand-in for the Facebook Audience Network native ad: a placement id loads a plain ad, none fails.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

public class NativeAd implements Ad {

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Makes no network request: it answers on the main thread, an empty placement id giving error
     * 1001 and any other id loading at once.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    adListener.onError(NativeAd.this, new AdError(1001, "No fill"));
                } else {
                    loaded = true;
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** A click on the view counts as a click on the ad. */
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }

    /**
     * The title, body, call to action and images are fixed values here, not ones served by
     * Facebook.
     */
    public String getAdTitle() {
        return loaded ? "Sample app" : null;
    }

    public String getAdBody() {
        return loaded ? "A plain ad from the Facebook stand-in." : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Install" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image("drawable://" + android.R.drawable.star_big_on) : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image("drawable://" + android.R.drawable.ic_menu_gallery) : null;
    }

    /** Framework drawables, which the ImageLoader reads without a network. */
    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
