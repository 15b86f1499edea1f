// Stand-in for the YM toolkit's ResourceUtils: only the application's ContentResolver.
package com.hikvision.ym.toolkit.app;

import android.content.ContentResolver;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** @throws IllegalStateException when no Application is running */
    public static ContentResolver getContentResolver() {
        return CurrentApplication.require().getContentResolver();
    }
}
