/*
 * Starting the service checks the quote connection held by QlMobileApp, points that connection's
 * callbacks at this service's main-thread handler and requests the trade menu. The reply comes
 * back as a Message, and its rows are copied into a TMenu. The service stops itself once a reply
 * for the menu function arrives, whether or not that reply was stored. Without a live connection
 * it stops at once.
 */
package com.sellalia.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.utils.CacheStore;

import core.lib.net.conn.hq.client.HqNet;
import net.alvotec.Packet;
import net.alvotec.TradeResponse;

/**
 * Fetches the trade menu (the option contracts' codes and names) on the logged-in quote line once
 * quotes are up (QLOptionsSDK), and keeps it in QlMobileApp.mTMenu and as JSON under "txbj_menu".
 */
public class TmenuService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Once the handler is set on the connection, messages for other functions can arrive
            // here too. They are ignored and do not stop the service.
            if (msg.arg1 != Packet.FN_TMENU) {
                return;
            }
            // Only a reply whose what is 100 is kept. Any other reply for the menu function still
            // reaches stopSelf below and leaves the previous menu in place.
            if (msg.what == 100) {
                keep((TradeResponse) msg.obj);
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HqNet hq = QlMobileApp.getInstance().mHqNet;
        // With no connection there is nothing to ask, so the service ends at once.
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        if (hq == null || !hq.isConnected()) {
            stopSelf();
        } else {
            hq.setHandler(handler);
            hq.requestTMenu();
        }
        return START_NOT_STICKY;
    }

    /**
     * Copies each row's code and name, in row order, into a fresh TMenu. A reply with zero rows
     * still replaces the app's menu and the cached JSON with an empty list.
     */
    private void keep(TradeResponse rows) {
        TMenu menu = new TMenu();
        for (int i = 0; i < rows.getRowCount(); i++) {
            rows.moveTo(i);
            TypeTmenu item = new TypeTmenu();
            item.code = rows.getString(Packet.F_ZQDM);
            item.name = rows.getString(Packet.F_HY_NAME);
            menu.menuList.add(item);
        }
        QlMobileApp.getInstance().mTMenu = menu;
        CacheStore.getInstance(this).putString("txbj_menu", new Gson().toJson(menu));
    }
}
