package com.sellalia.common.app;

import android.content.Context;

import net.ixvatra.ConnectionManager;

/**
 * Start for a host app that uses this code as an SDK (QLOptionsSDK.initSdkData): the same set-up
 * as QlApplication, on the host's Application.
 */
public class LibInitializer {

    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        QlMobileApp.getInstance().init(app);
        ConnectionManager.registerSticky(app);
    }
}
