package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;

/**
 * Application that tracks started activities so callers can reach the one in front; getApp returns
 * null until onCreate runs.
 */
public class BaseApp extends Application {

    private static BaseApp app;

    private LinkedList<Activity> stack;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        stack = new LinkedList<>();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // An activity stays listed from onStart until onStop, and push adds at the front,
                // so the first entry is the latest started one still visible.
                stack.push(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if(!stack.isEmpty()) {
                    // Removes only the first matching reference; an activity that was never pushed
                    // is ignored.
                    stack.remove(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    public static BaseApp getApp() {
        return app;
    }

    public Activity getTopActivity() {
        if (stack.isEmpty()) return null;
        // push() adds at the front, so the most recently started activity is first
        return stack.getFirst();
    }

    /**
     * Returns the live list itself, so changes made by callers alter the tracking.
     */
    public LinkedList<Activity> getStack() {
        return stack;
    }
}
