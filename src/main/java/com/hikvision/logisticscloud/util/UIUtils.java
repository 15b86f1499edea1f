/*
 * Keeps at most one WaitDialog in a static field shared across the app. Each showWaitDialog
 * variant first cancels and clears any existing dialog, then creates and shows a new one unless
 * the activity is finishing.
 */
package com.hikvision.logisticscloud.util;

import android.app.Activity;

import com.hikvision.logisticscloud.widgets.WaitDialog;

public class UIUtils {
    private static WaitDialog waitDialog = null;

    public static void showWaitDialog(Activity activity, boolean cancel) {
        cancelWaitDialog();
        if (activity.isFinishing()) {
            return;
        }
        // After cancelWaitDialog the field is always null here, so the cancelable flag and text
        // are applied to a newly created dialog on every call.
        if (null == waitDialog) {
            waitDialog = new WaitDialog(activity);
            waitDialog.setCancelable(cancel);
        }
        waitDialog.show();
    }

    public static void showWaitDialog(Activity activity) {
        cancelWaitDialog();
        if (activity.isFinishing()) {
            return;
        }
        if (null == waitDialog) {
            waitDialog = new WaitDialog(activity);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    public static void showWaitDialog(Activity activity, String msg) {
        cancelWaitDialog();
        if (activity.isFinishing()) {
            return;
        }
        if (null == waitDialog) {
            waitDialog = new WaitDialog(activity);
            waitDialog.setWaitText(msg);
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    public static void cancelWaitDialog() {
        if (null != waitDialog) {
            waitDialog.cancel();
            // Clearing the field drops the reference to the activity the dialog was built with.
            waitDialog = null;
        }
    }
}
