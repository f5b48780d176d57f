package com.prilezo.gallery;

import android.net.Uri;

/** Builds the URIs that the web page screen's intents are made with. */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    public static Uri build(Uri uri, int requestCode) {
        return uri;
    }

    public static Uri buildFromNumber(String phoneNumber, int requestCode) {
        // The number becomes the encoded scheme-specific part: +15555550100 gives a tel: URI whose
        // decoded part is +15555550100.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The address a browser is given for a link the page does not load: a bare one is taken as http. */
    public static Uri toFallbackUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri;
    }
}
