package com.prilezo.gallery;

import android.content.Context;

/** The app's settings. */
public final class AppSettings {
    private AppSettings() {
    }

    /** The app's theme resource. */
    public static int getAppTheme(Context context) {
        // The theme on the manifest's application element; 0 when none is set.
        return context.getApplicationInfo().theme;
    }
}
