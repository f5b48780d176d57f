/*
 * Launches the app's launcher activity under Robolectric and prints its title and the items its
 * list shows. It resolves the package's MAIN/LAUNCHER activity through the package manager and
 * builds it with that same intent. It then walks the adapter of the view with id list.
 */
package com.prilezo.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity and prints
 * what it lists. Run with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first match; if the package declares no launcher activity, get(0) throws and
        // the run fails.
        ResolveInfo main = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> screen = Class.forName(main.activityInfo.name).asSubclass(Activity.class);
        // setup() moves the activity through create, start and resume, so its views and adapter
        // exist before they are read.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        System.out.println(activity.getTitle());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is printed through its toString, indented two spaces under the title.
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
