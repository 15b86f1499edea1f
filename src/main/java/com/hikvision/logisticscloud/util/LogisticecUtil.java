package com.hikvision.logisticscloud.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hikvision.logisticscloud.GlobalApplication;

public class LogisticecUtil {

    private static WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) GlobalApplication.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * The SSID of the connected Wi-Fi, without the quotes Android puts around it.
     */
    public static String getSSID() {
        return getWifiInfo().getSSID().replace("\"", "");
    }

    /**
     * The Wi-Fi IPv4 address as dotted text; Android gives it as an int, lowest byte first.
     */
    public static String getWifiIp() {
        int ip = getWifiInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
