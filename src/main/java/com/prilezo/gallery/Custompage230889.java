/*
 * Hosts a web page inside a WebView screen. onCreate sets up JavaScript, storage, zoom and
 * cookies, then loads one of three things: an asset page named by the launching intent, the saved
 * history, or a default URL from resources. Two inner clients feed WebView events back into the
 * activity. The view client decides which links leave the app as intents and sets the loading flag
 * that drives the refresh menu item. The chrome client grants storage quota and handles location
 * prompts, holding a pending prompt in two fields until a permission result or dialog answers it.
 */
package com.prilezo.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage230889
  extends AndromoActivity
{
  /**
   * Both location permissions are requested together under request code 1, the only code
   * onRequestPermissionsResult treats as a location answer.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * One static helper is shared by every instance; isParentReachable passes it this activity and
   * the string "material".
   */
  private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();
  int appTheme = -1;
  /**
   * This field and pendingGeoOrigin hold the WebView's unanswered location prompt while a
   * permission request or rationale dialog is open; both are null when nothing is pending.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private int pendingIndex = -1;
  WebView webView;
  /**
   * Stays null until onCreateOptionsMenu runs, so page callbacks check it before touching the
   * menu.
   */
  MenuItem refreshItem;
  /**
   * While false, onCreate leaves WebView geolocation off and the chrome client denies every
   * location prompt straight away.
   */
  private boolean geolocationEnabled = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a load that begins before the menu
   * exists can still show the indicator once the menu is created.
   */
  private boolean pageLoading = false;
  /**
   * When true, every URL that no scheme branch matches goes through the browser-fallback branch,
   * and sms and smsto links skip their own branch.
   */
  private boolean useExternalHandler = true;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
   */
  private boolean zoomEnabled = true;

  // Invokes a no-argument WebView method by name, ignoring failures.
  private void callWebViewMethod(String methodName)
  {
    if (this.webView == null) {
      return;
    }
    try
    {
      // Lookup uses an empty parameter list, so only a public zero-argument overload matches; a
      // missing method ends in NoSuchMethodException and the call does nothing.
      WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
      return;
    }
    catch (IllegalAccessException e)
    {
      return;
    }
    catch (NoSuchMethodException e)
    {
      return;
    }
    catch (InvocationTargetException e) {}
  }

  /**
   * The expanded action view of the refresh item serves as the loading indicator; before the menu
   * exists this does nothing, and onCreateOptionsMenu catches up using pageLoading.
   */
  protected final void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      return;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Custompage230889_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Custom Page";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The app theme is fetched only once per instance, because -1 marks it as not yet read.
    if (this.appTheme == -1) {
      this.appTheme = AppSettings.getAppTheme(this);
    }
    setToolbarTitle(R.string.Custompage230889_activity_title);
    // The sync manager must exist before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    this.webView = findViewById(R.id.webView1);
    // Both clients are set before any loadUrl, so the first page's start, finish and link events
    // already reach them.
    this.webView.setWebChromeClient(new CustomWebChromeClient());
    if (this.geolocationEnabled)
    {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new CustomWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web databases are kept under the app's own data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // The compatibility mixed-content mode lets HTTPS pages load some HTTP
      // resources. This API and third-party cookies exist only from API 21.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    // Plugin state is set only above API level 7.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // Downloads go to whatever app can view the URL with the server's MIME type. If no app can,
    // the URL is opened in a browser instead.
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Custompage230889.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          DeviceCapabilities.openInBrowser(Custompage230889.this.webView.getContext(), url);
        }
      }
    });
    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("com.prilezo.gallery.NAVIGATION_PAGE");
    }
    if ((page != null) && (!page.equals("")))
    {
      page = "file:///android_asset/Custompage230889" + page;
      this.webView.loadUrl(page);
    }
    else if (savedInstanceState != null)
    {
      this.webView.restoreState(savedInstanceState);
    }
    else
    {
      this.webView.loadUrl(getString(R.string.Custompage230889_webview_content));
    }
    findViewById(R.id.contentAdLayout);
    int adType = com.prilezo.gallery.ads.AdConfig.adType;
    AdManager.loadAds();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshItem = menu.findItem(R.id.refresh);
    // A page load may have started before the menu was built, so the indicator is turned on here
    // as well.
    if (this.pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    int adType = com.prilezo.gallery.ads.AdConfig.adType;
    AdManager.loadAds();
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The Back key walks the WebView history first and leaves the activity only
    // when there is no history left.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Reload repeats the current page; the item counts as handled even when there is no WebView.
    if (item.getItemId() == R.id.refresh)
    {
      if (this.webView == null) {
        return true;
      }
      this.webView.reload();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onPause()
  {
    super.onPause();
    // The WebView and cookie syncing are paused here and resumed in onResume, keeping them in step
    // with the activity.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    boolean granted = false;
    // Any other request code, or a result with no prompt waiting, goes to the superclass.
    if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is granted only if every requested permission was granted.
    if (grantResults.length > 0)
    {
      granted = true;
      int j = grantResults.length;
      int i = 0;
      for (;;)
      {
        if (i >= j) {
          break;
        }
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
        i += 1;
      }
    }
    // Passing false as the retain flag means the WebView does not remember the answer; clearing
    // the fields afterwards lets the next prompt start fresh.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  protected void onResume()
  {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The back/forward list saved here is what onCreate restores when the intent carries no page
    // extra.
    this.webView.saveState(outState);
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void setContentView()
  {
    // Supplies the layout holding webView1, which onCreate looks up by id.
    setContentView(R.layout.webview_main);
  }

  private final class CustomWebViewClient
    extends WebViewClient
  {
    /**
     * Records the last URL loaded or handed off. A later about:blank navigation replays it, so it
     * starts as an empty string rather than null.
     */
    String lastUrl = "";

    private CustomWebViewClient() {}

    private boolean openExternalUri(Uri uri, String scheme)
    {
      // The URL is recorded before the attempt, so even a failed handoff becomes lastUrl. Any
      // exception from building or starting the intent shows a toast and returns false.
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = DeviceCapabilities.createIntent(uri, scheme);
        Custompage230889.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Custompage230889.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url) {}

    public final void onPageFinished(WebView view, String url)
    {
      Custompage230889.this.pageLoading = false;
      if (Custompage230889.this.refreshItem != null) {
        MenuItemCompat.collapseActionView(Custompage230889.this.refreshItem);
      }
      // Flushes cookies from memory to storage once each page finishes.
      CookieSyncManager.getInstance().sync();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Custompage230889.this.pageLoading = true;
      Custompage230889.this.startRefreshAnimation();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * On API 24 and later the request-based overload is called; it forwards the request's URL to
     * the same handler as the string overload.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlLoading(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed by returning true, so the WebView loads nothing.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return handleUrlLoading(view, Uri.parse(url));
    }

    private boolean launchIntent(String action, Uri uri, int messageId)
    {
      // A messageId of 0 suppresses the toast. handleUrlLoading ignores the result and returns
      // true for these schemes either way.
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Custompage230889.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (messageId != 0) {
          Toast.makeText(Custompage230889.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Returns true when the app has dealt with the URL itself and false to let the WebView load
     * it. The checks run in order: UriChecks.needsExternalHandling, then the specific schemes,
     * then the generic external handler, and last the asset and about:blank cases.
     */
    private boolean handleUrlLoading(WebView webView, Uri uri) {
        final String urlScheme = uri.getScheme();
        final String urlStr = uri.toString();

        // URIs flagged for external handling are always consumed, whether or not an app opens
        // them; only the failure shows a toast.
        if (UriChecks.needsExternalHandling(uri)) {
            if (!DeviceCapabilities.tryOpenUri(Custompage230889.this, uri)) {
                Toast.makeText(Custompage230889.this.getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriChecks.getDisplayName(uri)),
                        Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
        }

        // The number is pulled from the link and rebuilt. ACTION_DIAL opens the dialer with the
        // number filled in but does not place the call.
        if ("tel".equals(urlScheme)) {
            String phoneNumber = UriChecks.getPhoneNumber(uri);

            Uri phoneUri = IntentBuilder.buildFromNumber(phoneNumber, 5432);

            launchIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);

            return true;
        }
        else if (!useExternalHandler && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
            Uri smsUri = IntentBuilder.build(uri, 5432);

            openExternalUri(smsUri, urlScheme);

            return true;
        }
        else if ("mailto".equals(urlScheme)) {
            Uri mailToUri = IntentBuilder.build(uri, 5418);

            launchIntent(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);

            return true;
        }
        else if ("geo".equals(urlScheme)) {
            Uri geoUri = IntentBuilder.build(uri, 5418);

            launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);

            return true;
        }
        else if ("market".equals(urlScheme)) {
            Uri marketUri = IntentBuilder.build(uri, 5432);

            launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

            return true;
        }
        else if ("vnd.youtube".equals(urlScheme)) {
            Uri youTubeUri = IntentBuilder.build(uri, 5383);

            launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);

            return true;
        }
        else if (useExternalHandler) {
            Uri fallbackUri = null;
            String browserIntentStr = null;
            try {
                if (UriChecks.isWebUri(uri)) {
                    lastUrl = urlStr;
                    return false;
                }

                fallbackUri = IntentBuilder.toFallbackUri(uri);

                browserIntentStr = fallbackUri.toString();

                try {
                    DeviceCapabilities.openInBrowser(webView.getContext(), browserIntentStr);
                }
                catch (ActivityNotFoundException e) {
                    // A missing browser only shows a toast; the URL is still consumed and the
                    // fallback recorded.
                    Toast.makeText(Custompage230889.this.getApplicationContext(),
                            R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = browserIntentStr;
                return true;
            }
            catch (Exception e) {
                // fall through to the failure message below
            }

            // Reached only when an exception escaped the block above. The message depends on how
            // far the work got: a web URI, a fallback that was built, or neither. Only the
            // fallback case records the fallback string.
            if (UriChecks.isWebUri(uri)) {
                Toast.makeText(Custompage230889.this.getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayName(uri))),
                        Toast.LENGTH_SHORT).show();
            }
            else if (fallbackUri != null) {
                Toast.makeText(Custompage230889.this.getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriChecks.getDisplayName(fallbackUri)),
                        Toast.LENGTH_SHORT).show();

                lastUrl = browserIntentStr;
                return true;
            }
            else {
                Toast.makeText(Custompage230889.this.getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriChecks.getDisplayName(uri)),
                        Toast.LENGTH_SHORT).show();
            }

            lastUrl = urlStr;
            return true;
        }
        else if ("file:///android_asset/webkit/".equals(urlStr))
        {
            // This exact asset URL is left for the WebView to load itself.
            return false;
        }
        else if ("about:blank".equalsIgnoreCase(urlStr)) {

            // An about:blank navigation replays lastUrl. If lastUrl uses one of the schemes
            // handled above, it is routed through this method again; for example, a recorded tel:
            // link reopens the dialer. Otherwise lastUrl is reloaded in the WebView.
            boolean isAndromoUriScheme = false;
            Uri lastUri = Uri.parse(lastUrl);

            if (lastUri != null) {
                String lastUriScheme = lastUri.getScheme();

                isAndromoUriScheme = ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme)
                        || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme)
                        || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
                        || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme));
            }

            if (isAndromoUriScheme) {
                handleUrlLoading(webView, lastUri);
                return true;
            }
            else {
                webView.loadUrl(lastUrl);
                return true;
            }
        }
        else {
            // Every other URL loads in the WebView and becomes lastUrl.
            lastUrl = urlStr;
            return false;
        }
    }
  }

  private final class CustomWebChromeClient
    extends WebChromeClient
  {
    private CustomWebChromeClient() {}

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // The quota is set to twice the estimated size, so an estimate of 5,000,000 bytes yields a
      // quota of 10,000,000.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    /**
     * If geolocation is disabled, the prompt is denied at once. If both permissions are already
     * granted, it is allowed at once. Otherwise the prompt is held in the pending fields, and the
     * permissions are requested either directly or after a rationale dialog. The retain flag is
     * false on every answer.
     */
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      if (Custompage230889.this.geolocationEnabled)
      {
        if ((ContextCompat.checkSelfPermission(Custompage230889.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage230889.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
          return;
        }
        Custompage230889.this.pendingGeoCallback = callback;
        Custompage230889.this.pendingGeoOrigin = origin;
        // The rationale dialog is skipped only when neither permission asks for one; if either
        // does, the dialog comes first.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(Custompage230889.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage230889.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
        {
          ActivityCompat.requestPermissions(Custompage230889.this, Custompage230889.locationPermissions, 1);
          return;
        }
        String message = Custompage230889.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both buttons share this listener.
            switch (which)
            {
            default:
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The request repeats with code 1, so onRequestPermissionsResult answers the held
              // prompt.
              ActivityCompat.requestPermissions(Custompage230889.this, Custompage230889.locationPermissions, 1);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
              Custompage230889.this.pendingGeoCallback.invoke(Custompage230889.this.pendingGeoOrigin, false, false);
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          // Dismissing the dialog without a button, for example with Back, denies location just
          // like the negative button.
          public final void onCancel(DialogInterface dialog)
          {
            Custompage230889.this.pendingGeoCallback.invoke(Custompage230889.this.pendingGeoOrigin, false, false);
          }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage230889.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
        return;
      }
      callback.invoke(origin, false, false);
    }
  }
}
