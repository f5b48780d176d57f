package com.prilezo.gallery;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: each event is written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action) {
        Log.i(TAG, category + " / " + action);
    }
}
