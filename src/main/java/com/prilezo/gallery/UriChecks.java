package com.prilezo.gallery;

import android.net.Uri;

/** Tells the web page screen what kind of link a URI is, and how to name it to the user. */
public final class UriChecks {
    private UriChecks() {
    }

    /** Links of the app's own scheme never load in the page; another app opens them. */
    public static boolean needsExternalHandling(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayName(Uri uri) {
        // Escapes are decoded for display: a%20b shows as a b.
        return Uri.decode(uri.toString());
    }

    /** The number of a tel: link, decoded. */
    public static String getPhoneNumber(Uri uri) {
        // The scheme-specific part comes back decoded: tel:%2B1555 gives +1555.
        return uri.getSchemeSpecificPart();
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme is matched in any case, so HTTP counts; a URI with no scheme does not.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A web address without its scheme, as a user would type it. */
    public static String formatForDisplay(String address) {
        return address.replaceFirst("^(?i)https?://", "");
    }
}
