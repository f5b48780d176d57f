package com.prilezo.gallery;

import android.app.Activity;
import android.content.Intent;

/** Starts the screens that a screen opens. */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * Starts the intent from the given activity; any failure to start reaches the caller.
     */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
