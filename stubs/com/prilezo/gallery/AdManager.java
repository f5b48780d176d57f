package com.prilezo.gallery;

/** Stand-in for the ad service, which can't be had here: it shows no ad. */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAds() {
    }
}
