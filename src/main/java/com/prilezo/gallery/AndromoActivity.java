package com.prilezo.gallery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/** Base of every screen: theme, content, action bar, Up navigation, analytics and delayed ads. */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after the screen has loaded the ads are loaded. */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    /**
     * Posts to the main looper, so onDelayedAdLoad runs on the thread that may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The style laid over a detail screen's theme. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called some time after the activity has been loaded to load the ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The detail style goes on the theme before super.onCreate and the layout, so every view
        // inflated afterwards takes it.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up shows on detail screens and on screens whose parent is reachable; the action bar
            // may be hidden and still keep this setting.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        Analytics.trackEvent("Screen View", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        // Ads load one second after creation. onDestroy removes the post, so it never runs on a
        // destroyed screen.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as the back key: it leaves the screen instead of starting the parent again.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can navigate up to its parent. */
    public static class NavigationHelper {
        /** The parent is reachable when the screen's class is named in its parent class names. */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // The full class name must equal the package plus a listed name: package
            // com.prilezo.gallery and name Dashboard match com.prilezo.gallery.Dashboard.
            String className = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
