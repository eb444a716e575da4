package com.sellalia.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sellalia.common.app.QlMobileApp;

/** Shows a short alert text for about the given seconds (a long toast from 4 s on). */
public class AlertUtils {

    public static void show(String text, int seconds) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(QlMobileApp.getInstance().getContext(),
                text, seconds >= 4 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
