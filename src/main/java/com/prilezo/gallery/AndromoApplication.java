package com.prilezo.gallery;

import android.app.Application;

/** The application; code without a context of its own reaches it through getInstance(). */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    /**
     * Null until the application's onCreate has run; after that, the one instance of the process.
     */
    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
