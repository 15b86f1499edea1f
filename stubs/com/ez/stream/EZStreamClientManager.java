// Stand-in for the video cloud SDK's stream library manager: create sets the library up once for the
// application; its transforms (SystemTransformSim) need it.
package com.ez.stream;

import android.content.Context;

public class EZStreamClientManager {

    private static EZStreamClientManager instance;

    private EZStreamClientManager() {
    }

    /** The manager, made on the first call; null without a context. */
    public static synchronized EZStreamClientManager create(Context context) {
        if (instance == null && context != null) {
            instance = new EZStreamClientManager();
        }
        return instance;
    }

    static synchronized boolean isCreated() {
        return instance != null;
    }
}
