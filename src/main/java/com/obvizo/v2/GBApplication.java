package com.obvizo.v2;

import android.app.Application;
import android.content.res.Resources;

/**
 * The app's Application; keeps the running instance so that code without a Context can reach the
 * app's resources.
 */
public class GBApplication extends Application {

    private static GBApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Resources getAppResources() {
        // Null until onCreate has run, so a call before then throws a NullPointerException.
        return instance.getResources();
    }
}
