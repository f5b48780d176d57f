/*
 * Checks that the manifest makes Dashboard the app's only launcher activity and that its list has
 * one row per activity_000_classes entry. The test then checks that a row carries the activity's
 * manifest label and that tapping it starts that class. A second test compares the Up arrow on the
 * dashboard and on a listed page, and checks that Up closes the page.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void launcherOpensDashboardWhichListsAndOpensTheScreens() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one activity may answer the launcher intent.
        assertEquals(1, found.size());
        assertEquals(Dashboard.class.getName(), found.get(0).activityInfo.name);

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.findViewById(R.id.list);
        String[] screens = context.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(screens.length, list.getAdapter().getCount());
        // The last entry is checked, at index screens.length - 1.
        int last = screens.length - 1;
        // Computes the expected title the way Dashboard does: the manifest label of the activity
        // with that full class name.
        String title = context.getPackageManager().getActivityInfo(new android.content.ComponentName(
                context, "com.prilezo.gallery." + screens[last]), 0).loadLabel(context.getPackageManager()).toString();
        assertEquals(title, list.getAdapter().getItem(last));

        // performItemClick calls the OnItemClickListener with this position; a null view is enough
        // because Dashboard's handler reads only the position.
        list.performItemClick(null, last, last);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.prilezo.gallery." + screens[last], started.getComponent().getClassName());
    }

    @Test
    public void aScreenNamedInTheScreenListShowsUpWhichGoesBack() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Dashboard is neither a detail screen nor parent-reachable, so the DISPLAY_HOME_AS_UP bit
        // is clear.
        assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        Custompage230889 page = Robolectric.buildActivity(Custompage230889.class).setup().get();
        // Masking with the flag leaves the flag itself when Up is shown.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The home item calls onBackPressed, which finishes this activity because it was opened
        // alone.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }
}
