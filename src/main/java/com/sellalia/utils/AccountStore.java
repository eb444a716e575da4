package com.sellalia.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.bean.Account;

/**
 * Saved trade accounts, kept as JSON in CacheStore under keys such as "GP_Account1".
 */
public class AccountStore {

    public static Account load(Gson gson, CacheStore store, String key) {
        String json = store.getString(key);
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, Account.class);
    }

    public static void save(Account account, Gson gson, CacheStore store, String key) {
        store.putString(key, gson.toJson(account));
    }

    public static void remove(CacheStore store, String key) {
        store.remove(key);
    }
}
