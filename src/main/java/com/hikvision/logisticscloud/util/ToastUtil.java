/*
 * Shows short messages as Android toasts, either as a fresh toast or through one shared Toast
 * whose text is replaced so repeated messages overwrite each other. showToast and the
 * three-argument show share that Toast and a Handler that cancels it. Both clear any pending
 * cancel before showing.
 */
package com.hikvision.logisticscloud.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Whichever of showToast or the three-argument show runs first creates this toast, which fixes
     * its context, duration and gravity for all later reuse.
     */
    private static Toast mToast;

    private static Handler mHandler = new Handler();

    /**
     * Only showToast posts this, and only after mToast has been assigned, so it never runs on a
     * null toast.
     */
    private static Runnable mCancelToastRunnable = new Runnable() {
        @Override
        public void run() {
            mToast.cancel();
        }
    };

    /**
     * 复用同一个toast对象，避免toast重复弹出
     *
     * @param context 用户上下文
     * @param text    toast的内容
     */
    public static void showToast(Context context, String text) {
        mHandler.removeCallbacks(mCancelToastRunnable);
        if (mToast != null) {
            mToast.setText(text);
        } else {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        // Removing and re-posting restarts the countdown, so the cancel fires 3000 ms after the
        // latest call rather than after the first.
        mHandler.postDelayed(mCancelToastRunnable, 3000);
        mToast.show();
    }

    /**
     * Toast提示信息
     *
     * @param context 上下文
     * @param msg     提示信息
     */
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast提示信息, 从R.string中读取
     *
     * @param context 上下文
     * @param resId   提示信息
     */
    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toast提示信息
     *
     * @param context   上下文
     * @param commLogId 默认提示信息资源id
     * @param errorCode 错误码
     */
    public static void show(Context context, int commLogId, int errorCode) {
        String msg = context.getResources().getString(commLogId);
        String error;
        if (errorCode != 0) {
            // For errorCode 12 this looks up a string resource named error_code_12. If it is
            // found, it replaces the default text; otherwise the text becomes the default followed
            // by " (12)".
            int stringId = context.getResources().getIdentifier("error_code_" + errorCode, "string", context.getPackageName());
            if (stringId != 0) {
                error = context.getResources().getString(stringId);
                msg = error;
            } else {
                error = " (" + errorCode + ")";
                msg = msg + error;
            }
        }
        if (msg != null && !msg.equals("")) {
            if (mToast == null) {
                mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.CENTER, 0, 0);
            } else {
                mToast.setText(msg);
            }

            // A cancel still pending from showToast would hide this message early.
            mHandler.removeCallbacks(mCancelToastRunnable);
            mToast.show();
        }
    }
}
