// Stand-in for the MobVista native ad SDK: a unit id loads one plain campaign, none fails.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class MvNativeHandler {

    private final String unitId;
    private NativeAdListener listener;

    public MvNativeHandler(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Makes no network request: it answers on the main thread with one fixed Campaign and template
     * 0, and an empty unit id fails.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(unitId)) {
                    listener.onAdLoadError("No unit id");
                } else {
                    listener.onAdLoaded(Collections.singletonList(new Campaign()), 0);
                }
            }
        });
    }

    /** A click on the view counts as a click on the campaign. */
    public void registerView(View view, final Campaign campaign) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(campaign);
                }
            }
        });
    }

    public void release() {
        listener = null;
    }

    public interface NativeAdListener {

        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);
    }

    /** One plain ad; its images are framework drawables, which the ImageLoader reads without a network. */
    public static class Campaign {

        /**
         * Every Campaign returns these same fixed values, where the real SDK's come from the ad it
         * serves.
         */
        public String getAppName() {
            return "Sample app";
        }

        public String getAppDesc() {
            return "A plain ad from the MobVista stand-in.";
        }

        public String getIconUrl() {
            return "drawable://" + android.R.drawable.star_big_off;
        }

        public String getImageUrl() {
            return "drawable://" + android.R.drawable.ic_menu_camera;
        }

        public String getAdCall() {
            return "Install";
        }

        public double getRating() {
            return 4.5;
        }
    }
}
