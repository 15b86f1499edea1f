/*
 * Fills the public fields with the app version, device brand, model, OS release and Android ID in
 * one static call to generate.
 */
package com.hikvision.ym.analytics.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 环境信息: the device and app the events come from.
 */
public class EnvInfo {
    public String appVersion;
    public String brand;
    public String deviceId;
    public String model;
    public String osVersion;

    public static EnvInfo generate(Context context) {
        EnvInfo info = new EnvInfo();
        try {
            // Looking up the app's own package throws a checked exception, so it must be caught;
            // an empty version string is used when it fails.
            info.appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.appVersion = "";
        }
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        // The Android ID is read from the secure settings through the content resolver.
        info.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return info;
    }
}
