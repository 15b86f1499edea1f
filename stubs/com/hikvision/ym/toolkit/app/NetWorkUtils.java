// Stand-in for the YM toolkit's NetWorkUtils: asks the application's ConnectivityManager whether the
// active network is connected.
package com.hikvision.ym.toolkit.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetWorkUtils {
    private NetWorkUtils() {
    }

    /** True when there is an active, connected network; false also when that cannot be asked. */
    @SuppressWarnings("deprecation")
    public static boolean isConnect() {
        Application app = CurrentApplication.get();
        if (app == null) {
            return false;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }
}
