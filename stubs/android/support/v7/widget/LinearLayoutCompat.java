// Stand-in for the Android support library's LinearLayoutCompat: only its LayoutParams.
package android.support.v7.widget;

import android.widget.LinearLayout;

/**
 * Unlike the support library's class, this is no ViewGroup and cannot be placed in a layout.
 */
public class LinearLayoutCompat {

    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
