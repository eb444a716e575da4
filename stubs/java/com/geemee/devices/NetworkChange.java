// Stand-in for the network watcher of the device SDK com.geemee.devices (not served): it follows the
// system's connectivity broadcasts and tells each listener the network type.
// a() = the one instance, a(Context) = start watching, b(listener) = add a listener, a(listener) = remove it.
// A listener gets b_2.a(MOBILE, WIFI, NONE, UNKNOWN, current type).
package com.geemee.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkChange {
    public static final int MOBILE = 0;
    public static final int WIFI = 1;
    public static final int NONE = 2;
    public static final int UNKNOWN = 3;

    private static final NetworkChange INSTANCE = new NetworkChange();
    private final List<b_2> listeners = new CopyOnWriteArrayList<>();
    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int type = type(c);
            for (b_2 listener : listeners) {
                listener.a(MOBILE, WIFI, NONE, UNKNOWN, type);
            }
        }
    };

    public static NetworkChange a() {
        return INSTANCE;
    }

    public synchronized void a(Context c) {
        Context app = c.getApplicationContext();
        if (app == context) {
            return;
        }
        context = app;
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void b(b_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void a(b_2 listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    private static int type(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? MOBILE : UNKNOWN;
    }
}
