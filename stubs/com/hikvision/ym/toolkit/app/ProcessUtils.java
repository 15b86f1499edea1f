// Stand-in for the YM toolkit's ProcessUtils: the name of a process of this app, from
// ActivityManager's running app processes; for this process it falls back to
// Application.getProcessName() and then to the package name.
package com.hikvision.ym.toolkit.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    /** The process name for pid, or null when it is unknown. */
    public static String getProcessName(int pid) {
        Application app = CurrentApplication.get();
        if (app == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && info.processName != null) {
                        return info.processName;
                    }
                }
            }
        }
        if (pid != Process.myPid()) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return app.getPackageName();
    }
}
