package com.sellalia.newlogin;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellalia.common.app.QlMobileApp;

/**
 * Login settings: which qlmobile.cfg section ("RzIp", "HqIp", "QqIp", "GpIp") holds the addresses
 * of each stored address list ("addr_attestation", "addr_hq", "addr_trade_qq", "addr_trade_gp").
 */
public class LoginPrefs {

    private static LoginPrefs instance;

    public static synchronized LoginPrefs getInstance() {
        if (instance == null) instance = new LoginPrefs();
        return instance;
    }

    private SharedPreferences prefs() {
        return QlMobileApp.getInstance().getContext().getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The value put under the key, "" when none (the login presenters read the address sections). */
    public String get(String key) {
        return prefs().getString(key, "");
    }
}
