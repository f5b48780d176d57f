package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its method
 * signatures, and SDK 35 lacks it, so WallpaperManager can't load in a test without it. Only its
 * name is needed.
 */
public final class WallpaperDescription {
}
