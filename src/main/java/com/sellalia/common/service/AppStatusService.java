package com.sellalia.common.service;

import com.sellalia.common.app.QlMobileApp;

/** Whether the app is in the background (no activity started; SdkInitializer keeps the flag). */
public class AppStatusService {

    public static boolean isBackground() {
        return QlMobileApp.getInstance().IsBackground;
    }
}
