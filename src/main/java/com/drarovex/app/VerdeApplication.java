package com.drarovex.app;

import android.app.Application;

/**
 * The app's Application; it keeps itself on create so that code without a Context can reach the
 * app's.
 */
public class VerdeApplication extends Application {

    private static VerdeApplication sApplication = null;

    public static VerdeApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate runs; after that it holds the last Application created.
        sApplication = this;
    }
}
