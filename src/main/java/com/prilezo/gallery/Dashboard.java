/*
 * Builds the app's main list from the activity_000_classes array, where each entry is an activity
 * class name relative to the package, and opens the tapped entry by starting that class
 * explicitly. onCreate fills the screens field and reads each entry's label from the manifest
 * through PackageManager. onItemClick and screenComponent index into that same field, so the list
 * must be built before any tap.
 */
package com.prilezo.gallery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The main screen: lists the app's screens by title and opens the one tapped. */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Relative class names in list order; position i of the adapter is entry i here, because the
     * titles array is filled in the same order.
     */
    private String[] screens;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView(), so R.id.list can be found only after this
        // line.
        super.onCreate(savedInstanceState);
        screens = getParentClassNamesArray();
        String[] titles = new String[screens.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < screens.length; i++) {
            try {
                // Asks the package manager for the activity declared under that class name and
                // shows the label the manifest gives it.
                titles[i] = packageManager.getActivityInfo(screenComponent(i), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // No activity is declared under that name, so the raw entry is shown instead, e.g.
                // "Gallery56690".
                titles[i] = screens[i];
            }
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An explicit component needs no intent filter on the target; the position maps straight
        // to screens[position].
        startActivity(new Intent().setComponent(screenComponent(position)));
    }

    private ComponentName screenComponent(int position) {
        // Turns a relative name into a full one, e.g. "Gallery56690" becomes
        // com.prilezo.gallery.Gallery56690.
        return new ComponentName(this, getPackageName() + "." + screens[position]);
    }
}
