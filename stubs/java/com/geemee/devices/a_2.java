// Stand-in for the device fingerprint of the device SDK com.geemee.devices (not served):
// a(Context) makes one for the app, b() collects the device's facts, a() gives them as one
// "key=value;..." text; the static a(phone) and b(flag) set the phone number and a flag that a() adds.
package com.geemee.devices;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    private static volatile String phone = "";
    private static volatile String flag = "";
    private final Context context;
    private final Map<String, String> facts = new LinkedHashMap<>();

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 a(Context c) {
        return new a_2(c.getApplicationContext());
    }

    public static void a(String phoneNumber) {
        phone = phoneNumber == null ? "" : phoneNumber;
    }

    public static void b(String value) {
        flag = value == null ? "" : value;
    }

    public synchronized void b() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        facts.put("brand", Build.BRAND);
        facts.put("model", Build.MODEL);
        facts.put("os", "Android " + Build.VERSION.RELEASE);
        facts.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        facts.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        facts.put("android_id", String.valueOf(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)));
        facts.put("package", context.getPackageName());
    }

    public synchronized String a() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : facts.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        return sb.append("phone=").append(phone).append(";flag=").append(flag).toString();
    }
}
