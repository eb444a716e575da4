/*
 * Registers one lifecycle listener on the Application that keeps QlMobileApp's activity list and
 * background flag current. Activities join the list on create and leave it on destroy, and a
 * counter of started activities sets IsBackground.
 */
package com.sellalia.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: QlMobileApp.mActivityList holds the live ones (ExitApp finishes
 * them) and IsBackground tells whether none is started.
 */
public class SdkInitializer {

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Count of activities started and not yet stopped; when one screen opens another, the
            // new one starts before the old one stops, so the count goes 1, 2, 1 and IsBackground
            // stays false during the switch.
            private int started;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                QlMobileApp.getInstance().mActivityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                started++;
                QlMobileApp.getInstance().IsBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                started--;
                // The count reaches 0, and the flag turns true, only when the last started
                // activity stops.
                QlMobileApp.getInstance().IsBackground = started <= 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                QlMobileApp.getInstance().mActivityList.remove(activity);
            }
        });
    }
}
