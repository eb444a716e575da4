package com.sellalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's key/value store (SharedPreferences). Every value is kept as text, so a key written
 * with putInt or putBoolean can be read with getString, and the other way round.
 */
public class CacheStore {

    private static final String NAME = "ql_cache";
    private static CacheStore instance;

    private final Context context;
    private SharedPreferences prefs;

    private CacheStore(Context context) {
        this.context = context;
    }

    /** One store per application; a new application context (a new process) gets a new one. */
    public static synchronized CacheStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new CacheStore(app);
        }
        return instance;
    }

    /** Opens the preference file, so that later reads don't wait for it. */
    public void init() {
        prefs();
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** The stored text, or "" when the key is absent. */
    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /** The stored number, or def when the key is absent or not a number. */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getString(key);
        return v.isEmpty() ? def : Boolean.parseBoolean(v);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /** The stored list, or an empty list. */
    public List<String> getStringList(String key) {
        List<String> list = null;
        String json = getString(key);
        if (!json.isEmpty()) {
            try {
                list = new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
            } catch (RuntimeException e) {
                Logger.error("CacheStore", key + " is not a list: " + e);
            }
        }
        return list != null ? list : new ArrayList<String>();
    }

    public void putList(List<String> list, String key) {
        putString(key, new Gson().toJson(list != null ? list : new ArrayList<String>()));
    }

    public void clearList(String key) {
        putList(null, key);
    }

    /** Quote-board (行情报价) column ids, in display order. */
    public void saveHybjFields(List<Integer> fields) {
        putString("hybj_fields", new Gson().toJson(fields));
    }

    /** Option-board (T型报价) column ids, in display order. */
    public void saveTxbjFields(List<Integer> fields) {
        putString("txbj_fields", new Gson().toJson(fields));
    }
}
