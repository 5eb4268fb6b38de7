/*
 * Keeps created activities in a list and moves each one to the end when it resumes, so the last
 * entry is the most recently resumed activity. App registers the single instance for lifecycle
 * callbacks, and destroyed activities are removed.
 */
package com.syrivik.student.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: 记录已创建的Activity, 栈顶为当前Activity
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        // Returns null before any activity is created or after all are destroyed. A paused or
        // stopped activity can still be returned, because only resume and destroy change the list.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // the resumed one becomes the top
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
