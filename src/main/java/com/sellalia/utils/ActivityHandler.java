package com.sellalia.utils;

import android.os.Handler;
import android.os.Looper;

import com.sellalia.common.base.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * Handler of network replies on the main thread, bound to a screen without keeping it alive.
 */
public class ActivityHandler extends Handler {

    protected final WeakReference<BaseActivity> activity;

    public ActivityHandler(BaseActivity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }
}
