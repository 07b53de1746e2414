/*
 * Tracks whether the app has a resumed activity by counting lifecycle callbacks registered on the
 * Application, and reports each change through Detector's updateState after a 200 ms delay.
 * getInstance creates one shared detector, which registers itself when constructed. Resumes
 * increment the count and mark the app foreground; pauses decrement it and mark the app background
 * once the count drops below 1.
 */
package com.calnevia.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.calnevia.internal.core.Detector;

/**
 * A class to keep track of application foreground and background state.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class BackgroundDetector extends Detector implements android.app.Application.ActivityLifecycleCallbacks {
    private static volatile BackgroundDetector instance = null;
    private static final String TAG = "BackgroundDetector";

    private Boolean inForeground = false;
    private int activeActivityCount = 0;

    static BackgroundDetector getInstance() {
        // Takes the class lock and then calls the one-argument form, which takes the same lock
        // again; Java locks are reentrant, so this does not block.
        synchronized(BackgroundDetector.class) {
            return getInstance(PureInternal.getContext());
        }
    }

    /**
     * The volatile field and the second null check under the lock give one detector per process.
     * The context is used only on first creation, and later calls ignore it.
     */
    static BackgroundDetector getInstance(Context context) {
        if(instance == null) {
            synchronized(BackgroundDetector.class) {
                if(instance == null) {
                    instance = new BackgroundDetector(context);
                }
            }
        }
        return instance;
    }

    BackgroundDetector(Context context) {
        // Below API 14 no callbacks are registered, so the state stays at its initial false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.warn(TAG, "BackgroundDetector requires API 14 or higher.");
        } else {
            Application app = (Application)context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(this);
            Logger.debug(TAG, "BackgroundDetector initialized.");
        }
    }

    Boolean getForeground() {
        return this.inForeground;
    }

    private void setForeground(Boolean inForeground) {
        this.inForeground = inForeground;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityResumed(Activity activity) {
        ++this.activeActivityCount;
        // The count can be below zero if pauses outnumbered resumes; clamping it to 1 lets the
        // next pause bring it back to 0.
        if(this.activeActivityCount < 1) {
            Log.d(TAG, String.format("reset active activity count on resume.  It was %s", this.activeActivityCount));
            this.activeActivityCount = 1;
        }


        this.setForeground(true);
        // The task reads getForeground when it runs, not when it is scheduled. If activity A
        // pauses and B resumes within 200 ms, a pending background task finds true and reports
        // foreground.
        TaskExecutor.scheduleOnce(BackgroundDetector.class.getName(), new Runnable() {
            public void run() {
                BackgroundDetector.this.updateState(BackgroundDetector.this.getForeground());
                Logger.debug(BackgroundDetector.TAG, "setting foreground mode");
            }
        }, 200L, null);

        Logger.debug(TAG, String.format("activity resumed: %s active activities: %s", activity, this.activeActivityCount));
    }

    public void onActivityPaused(Activity activity) {
        --this.activeActivityCount;
        Logger.debug(TAG, String.format("activity paused: %s active activities: %s", activity, this.activeActivityCount));
        // Background is marked only when no resumed activity remains by this count.
        if(this.activeActivityCount < 1) {
            this.setForeground(false);
            TaskExecutor.scheduleOnce(BackgroundDetector.class.getName(), new Runnable() {
                public void run() {
                    BackgroundDetector.this.updateState(BackgroundDetector.this.getForeground());
                    Logger.debug(BackgroundDetector.TAG, "setting background mode");
                }
            }, 200L, null);
        }

    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
