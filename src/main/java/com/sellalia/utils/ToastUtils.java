package com.sellalia.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /** A short toast; nothing without a context. */
    public static void show(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
