package com.prilezo.gallery.ads;

/** Stand-in for the ad service's configuration: no ad type is set. */
public final class AdConfig {
    public static int adType = 0;

    private AdConfig() {
    }
}
