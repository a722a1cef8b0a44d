/*
 * Keeps the application context in a static field set in onCreate; getContext returns null until
 * then.
 */
package com.sylalio.guitar.app;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
