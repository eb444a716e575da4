package com.sellalia.common.constant;

import android.content.Context;

import com.sellalia.utils.CacheStore;

/**
 * The option-trade account data kept on the device: the saved login ("qqlogin_info") that
 * QqReconnector logs in with again after the line drops.
 */
public class AccountConfig {

    public static final String QQ_LOGIN_INFO = "qqlogin_info";

    private static AccountConfig instance;
    private Context context;

    public static synchronized AccountConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AccountConfig();
        }
        instance.context = context;
        return instance;
    }

    public void clear() {
        CacheStore.getInstance(context).remove(QQ_LOGIN_INFO);
    }
}
