package com.prilezo.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Which ways of setting a wallpaper this device offers. */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /** Whether an app takes ACTION_ATTACH_DATA for an image: the "Set as" chooser. */
    public static boolean supportsSetAs() {
        // The image type is part of the match, so only apps that take images count.
        return isHandled(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** Whether an app takes ACTION_SET_WALLPAPER. */
    public static boolean hasWallpaperPicker() {
        return isHandled(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void openWallpaperPicker(Activity activity) {
        // Throws ActivityNotFoundException when no app takes the action; hasWallpaperPicker tells
        // beforehand.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean isHandled(Intent intent) {
        // Needs the application to exist. With flags 0 every matching activity counts, not only
        // those that accept the default category.
        PackageManager packageManager = AndromoApplication.getInstance().getPackageManager();
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }
}
