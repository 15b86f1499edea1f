// Stand-in for the video cloud SDK's LAN device search: a search reports each device on the
// LAN (com.hikvision.sadp.LanWorld) once, on the main looper, a short while after it starts.
package com.videogo.openapi;

import android.os.Handler;
import android.os.Looper;

import com.ezviz.hcnetsdk.EZSADPDeviceInfo;
import com.hikvision.sadp.LanWorld;

public class EZHCNetDeviceSDK {

    private static final long SEARCH_MILLIS = 500;

    private static EZHCNetDeviceSDK instance;

    private Handler handler;
    private Runnable search;

    public interface DeviceFoundListener {
        void onDeviceFound(EZSADPDeviceInfo info);
    }

    public static synchronized EZHCNetDeviceSDK getInstance() {
        if (instance == null) {
            instance = new EZHCNetDeviceSDK();
        }
        return instance;
    }

    /** Starts a new search (ending one in progress); found devices go to listener. */
    public synchronized void startLocalSearch(DeviceFoundListener listener) {
        stopLocalSearch();
        handler = new Handler(Looper.getMainLooper());
        search = new Runnable() {
            @Override
            public void run() {
                for (String serial : LanWorld.serials()) {
                    if (!isSearching(this)) {
                        return;
                    }
                    listener.onDeviceFound(new EZSADPDeviceInfo(serial));
                }
            }
        };
        handler.postDelayed(search, SEARCH_MILLIS);
    }

    public synchronized void stopLocalSearch() {
        if (search != null) {
            handler.removeCallbacks(search);
            search = null;
        }
    }

    private synchronized boolean isSearching(Runnable run) {
        return search == run;
    }
}
