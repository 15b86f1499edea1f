// Part of the stand-in for the YM toolkit (com.hikvision.ym.toolkit.app): the one place where the
// context-free utilities find the running Application, through the framework's ActivityThread
// (reached by reflection, as it is hidden API).
package com.hikvision.ym.toolkit.app;

import android.app.Application;

import java.lang.reflect.Method;

final class CurrentApplication {
    private static volatile Method currentApplication;

    private CurrentApplication() {
    }

    /** The running Application, or null when none can be found. */
    static Application get() {
        try {
            Method method = currentApplication;
            if (method == null) {
                method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                currentApplication = method;
            }
            Object app = method.invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Like get(), but fails when there is no Application. */
    static Application require() {
        Application app = get();
        if (app == null) {
            throw new IllegalStateException("no Application is running");
        }
        return app;
    }
}
