package com.sellalia.common.app;

import android.app.Application;

import net.ixvatra.ConnectionManager;

/**
 * The app's Application (named in the manifest): sets up QlMobileApp and the routing of
 * connection events.
 */
public class QlApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        QlMobileApp.getInstance().init(this);
        ConnectionManager.registerSticky(this);
    }
}
