package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sellalia.utils.DeviceUtils;
import com.sellalia.utils.Logger;

/**
 * Tells the user when the network is lost (CONNECTIVITY_CHANGE). The sockets' own reconnect
 * (ConnectionManager, the reconnectors) brings the sessions back.
 */
public class NetworkChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = DeviceUtils.isNetworkConnected(context);
        Logger.info("NetworkChangedReceiver", "network connected: " + connected);
        if (!connected) {
            Toast.makeText(context, "网络连接已断开", Toast.LENGTH_SHORT).show();
        }
    }
}
