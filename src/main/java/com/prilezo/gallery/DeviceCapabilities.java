package com.prilezo.gallery;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** What the device can open. */
public final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    /** True when this device doesn't let the app set a wallpaper. */
    public static boolean isWallpaperUnsupported() {
        // Before API 24 these checks are not made, so a wallpaper counts as supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // Needs the application to have been created, since getInstance() is null before that.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return !wallpaperManager.isWallpaperSupported() || !wallpaperManager.isSetWallpaperAllowed();
    }

    /** Opens the address in a browser; ActivityNotFoundException reaches the caller. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only activities that accept BROWSABLE intents take the link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** Opens the URI in another app; false when no app opens it. */
    public static boolean tryOpenUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that hands a URI of the given scheme to another app. */
    public static Intent createIntent(Uri uri, String scheme) {
        // smsto links take ACTION_SENDTO to compose a message; every other scheme gets
        // ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
