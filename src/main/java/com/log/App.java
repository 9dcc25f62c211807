package com.log;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

/**
 * Keeps the running application for classes that have no Context of their own, counts the started
 * activities to tell whether the app is in the background, and creates the notification channels.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate runs; set there so classes with no Context of their own can reach the
     * Application.
     */
    private static App instance;
    /**
     * Changed only from the lifecycle callbacks below, which run on the main thread. 0 means no
     * activity of the app is started.
     */
    private int startedActivities = 0;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A no-op on a device, where FirebaseInitProvider has already done it.
        FirebaseApp.initializeApp(this);
        registerActivityLifecycleCallbacks(this);

        // Channels exist only from Android O. Creating an existing channel id again does not reset
        // the importance the user chose, so this is repeated on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // "ZPS": push messages (MyFirebaseMessagingService), "download": finished downloads.
            notificationManager.createNotificationChannel(new NotificationChannel("ZPS", "Push", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("download", "Download", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * True while none of the app's activities is started.
     */
    public boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // During a switch the next activity starts before the previous one stops, so the count
        // goes 1, 2, 1 and never passes through 0.
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
