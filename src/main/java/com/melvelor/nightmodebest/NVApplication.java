package com.melvelor.nightmodebest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the application context for the static helpers, initialises the image loader and counts
 * the resumed activities so that an interstitial is only shown while the app is on screen.
 */
public class NVApplication extends Application {

    // Sent by the other screens so that MainActivity may show an interstitial.
    public static final String SHOW_AD = "com.melvelor.nightmodebest.SHOW_AD";

    /**
     * Set in onCreate; getContext and isAnyActivityVisible dereference it, so they need
     * Application.onCreate to have run.
     */
    private static NVApplication instance;

    /**
     * Set by SplashActivity just before its interstitial is shown.
     */
    public boolean isAdShowed;
    /**
     * Up on resume, down on pause. Android pauses the old activity before resuming the next, so
     * this briefly reads 0 when switching screens.
     */
    private int resumedActivities;

    public static NVApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static boolean isAnyActivityVisible() {
        return instance.resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs before any activity, so every displayImage call finds the
        // loader initialised.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Lifecycle callbacks arrive on the main thread, so the plain int counter is not raced.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
