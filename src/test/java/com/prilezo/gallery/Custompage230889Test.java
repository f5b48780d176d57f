/*
 * Tests the Custompage230889 web screen by building it with Robolectric and reaching its webView
 * field. The tests call the WebViewClient and WebChromeClient installed on that view directly, as
 * the WebView itself would, then read started intents, toasts, reloads and back steps from
 * shadows. Each test opens a fresh activity.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage230889Test {
    /**
     * setup() takes the activity through create, start and resume, so the clients are installed
     * and the first page has been requested.
     */
    private Custompage230889 open(Intent intent) {
        return Robolectric.buildActivity(Custompage230889.class, intent).setup().get();
    }

    private Custompage230889 open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Custompage230889.class));
    }

    /**
     * True means the screen handled the link itself and the WebView must not load it.
     */
    private static boolean follow(Custompage230889 page, String url) {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(page.webView, url);
    }

    @Test
    public void opensOnItsStartPageOrTheAskedPage() {
        // Without a page extra, the screen loads the URL held in its webview_content string.
        Custompage230889 page = open();
        assertEquals(page.getString(R.string.Custompage230889_webview_content),
                shadowOf(page.webView).getLastLoadedUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage230889.class)
                .putExtra("com.prilezo.gallery.NAVIGATION_PAGE", "/index.html");
        assertEquals("file:///android_asset/Custompage230889/index.html",
                shadowOf(open(intent).webView).getLastLoadedUrl());
    }

    @Test
    public void webLinksLoadInThePageAndOtherLinksGoToTheBrowser() {
        Custompage230889 page = open();
        // An https link is left for the WebView to load.
        assertFalse(follow(page, "https://www.example.com/"));
        // ftp is not a web scheme, so it is handed to a browser as a BROWSABLE view intent with
        // the URI unchanged.
        assertTrue(follow(page, "ftp://files.example.com/a"));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("ftp://files.example.com/a"), browser.getData());
    }

    @Test
    public void telOpensTheDialerAndTheOtherSchemesOpenTheirViewer() {
        Custompage230889 page = open();
        // A tel: link becomes ACTION_DIAL, with the number kept as the URI's scheme-specific part.
        assertTrue(follow(page, "tel:+15555550100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());

        for (String url : new String[] {"mailto:a@example.com", "geo:0,0?q=x", "market://details?id=a",
                "vnd.youtube:abc"}) {
            assertTrue(follow(page, url));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own link started.
            Intent view = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsItsMessage() {
        Custompage230889 page = open();
        // With checkActivities on, startActivity throws when no activity matches the intent, and
        // no app in the test matches any of these links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(page, "mailto:a@example.com"));
        // Each kind of link has its own message: mail links, map locations, and other addresses.
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(follow(page, "geo:0,0?q=x"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location),
                ShadowToast.getTextOfLatestToast());
        assertTrue(follow(page, "ftp://files.example.com/a"));
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistoryFirst() {
        Custompage230889 page = open();
        // The refresh item counts as handled and reloads the page once.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        // With history to go back to, Back steps the WebView back instead of closing the screen.
        shadowOf(page.webView).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aLocationPromptIsRefusedWhileGeolocationIsOff() {
        Custompage230889 page = open();
        // The anonymous callback can only capture a final local, so it writes its arguments into
        // this array.
        final Object[] answer = new Object[2];
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                    }
                });
        assertEquals("https://www.example.com", answer[0]);
        // The prompt is answered for the same origin with allow false; whether the choice is
        // retained is not checked.
        assertEquals(false, answer[1]);
    }
}
