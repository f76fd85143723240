package com.velvovia.vpn.app;

import android.app.Activity;
import android.os.Bundle;

import co.mellevel.lib.stat.StatAnalytics;

/**
 * Base of the app's activities: onPrepare runs at the start of onCreate, and the analytics hear of
 * every resume and pause.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, before any code a subclass puts after its own super
        // call. At that point no content view has been set.
        onPrepare();
    }

    protected abstract void onPrepare();

    @Override
    protected void onResume() {
        super.onResume();
        StatAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAnalytics.onPause(this);
    }
}
