package com.sellalia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtils {

    /** True when the device has a connected network. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Device ids for the trade login; "" where the system refuses them (Android 10+). */
    public static String getImei(Context context) {
        try {
            return nonNull(telephony(context).getDeviceId());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return nonNull(telephony(context).getSubscriberId());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public static String getIccid(Context context) {
        try {
            return nonNull(telephony(context).getSimSerialNumber());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public static String getLineNumber(Context context) {
        try {
            return nonNull(telephony(context).getLine1Number());
        } catch (SecurityException | UnsupportedOperationException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null || wifi.getConnectionInfo() == null ? "" : nonNull(wifi.getConnectionInfo().getMacAddress());
    }

    /** Battery level in percent, 0 when the system does not tell. */
    public static int getBatteryPercentage(Context context) {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return battery == null ? 0 : Math.max(0, battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    /** The first IPv4 address that is not loopback, "" when there is none. */
    public static String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("DeviceUtils", "getIpAddress: " + e);
        }
        return "";
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
