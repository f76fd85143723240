// Stand-in for the Du ad SDK's native ad (obfuscated names as the app calls them): a slot id > 0 loads a plain ad, else it fails.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class e {

    private final int slotId;
    private c_2 listener;
    private boolean loaded;

    public e(Context context, int slotId, int cacheSize) {
        this.slotId = slotId;
    }

    /** Sets the listener; null detaches it. */
    public void a(c_2 listener) {
        this.listener = listener;
    }

    /** Loads. */
    public void d() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (slotId <= 0) {
                    listener.onError(e.this, new a_2(1001, "No fill"));
                } else {
                    loaded = true;
                    listener.onAdLoaded(e.this);
                }
            }
        });
    }

    /** Is loaded. */
    public boolean b() {
        return loaded;
    }

    /** Destroys. */
    public void c() {
        loaded = false;
    }

    /** Registers the view: a click on it is a click on the ad. */
    public void a(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(e.this);
                }
            }
        });
    }

    /** Pauses (nothing runs in the stand-in). */
    public void e() {
    }

    /** Displays (nothing to count in the stand-in). */
    public void a() {
    }

    /** Rank of the loaded ad, -1 when none. */
    public int l() {
        return loaded ? 50 : -1;
    }

    /** Title. */
    public String f() {
        return "Sample app";
    }

    /** Description. */
    public String g() {
        return "A plain ad from the Du stand-in.";
    }

    /** Icon URL: a framework drawable, which the ImageLoader reads without a network. */
    public String h() {
        return "drawable://" + android.R.drawable.btn_star_big_on;
    }

    /** Image URL: a framework drawable. */
    public String i() {
        return "drawable://" + android.R.drawable.ic_menu_report_image;
    }

    /** Rating. */
    public float j() {
        return 4.5f;
    }

    /** Call to action. */
    public String k() {
        return "Install";
    }
}
