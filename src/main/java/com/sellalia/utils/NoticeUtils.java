/*
 * Posts a text as a notification titled with the app's label, using the application context held
 * by QlMobileApp. Every call uses the same id, so a new notice replaces one still on screen rather
 * than stacking.
 */
package com.sellalia.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.sellalia.common.app.QlMobileApp;

/** Shows a text as a status-bar notification (the connection notices of the reconnectors). */
public class NoticeUtils {

    private static final String CHANNEL = "connection";
    private static final int ID = 1;

    public static void show(String text) {
        Context context = QlMobileApp.getInstance().getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. createNotificationChannel runs on every
        // show, and repeating it with the same id keeps the existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "连接状态", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true);
        manager.notify(ID, builder.build());
    }
}
