/*
 * Converts a recorded PS stream file to MP4 in the background through the stream SDK's
 * SystemTransformSim. A lazily created singleton owns one single-thread executor, so submitted
 * conversions run one at a time in call order. Each job starts the converter and polls its
 * progress until it finishes. It then reports through OnTransFormCallBack on the executor thread,
 * stops and releases the converter, and removes the temporary input.
 */
package com.hikvision.logisticscloud.util;

import android.text.TextUtils;

import com.ez.stream.EZStreamClientManager;
import com.ez.stream.SystemTransformSim;
import com.hikvision.logisticscloud.GlobalApplication;
import com.videogo.util.LogUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HikMediaTransform {

    private ExecutorService cachedThreadPool;

    private HikMediaTransform() {
        // A single thread despite the field name, so conversions never overlap.
        cachedThreadPool = Executors.newSingleThreadExecutor();
    }

    public static HikMediaTransform getInstance() {
        return HikMediaTransformHolder.instance;
    }

    private static class HikMediaTransformHolder {
        static HikMediaTransform instance = new HikMediaTransform();
    }

    public void transformPsToMP4(final String mOutTempFilepath, final String mOutFilepath, final OnTransFormCallBack onTransFormCallBack) {
        // The SDK client manager is created on the caller's thread before the job is queued.
        EZStreamClientManager.create(GlobalApplication.getInstance());
        cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // An empty source path ends the job without any callback, and so does a null
                // converter below.
                if (!TextUtils.isEmpty(mOutTempFilepath)) {
                    SystemTransformSim systemTransformSim = SystemTransformSim.create(5, mOutTempFilepath, mOutFilepath);
                    if (systemTransformSim == null) {
                        return;
                    }
                    // A non-zero return means failure: both the temporary input and any partial
                    // output are deleted, and the code is passed to onError as text.
                    int ret = systemTransformSim.start(null);
                    LogUtil.d("EZPlayer", "systemTransformSim.start return " + ret);
                    if (ret != 0) {
                        systemTransformSim.stop();
                        systemTransformSim.release();
                        File Temp = new File(mOutTempFilepath);
                        if (Temp.exists()) {
                            Temp.delete();
                        }
                        File Out = new File(mOutFilepath);
                        if (Out.exists()) {
                            Out.delete();
                        }
                        if (onTransFormCallBack != null) {
                            //callback on Fail
                            onTransFormCallBack.onError(String.valueOf(ret));
                        }
                    } else {
                        // Polls every 20 ms while the percent is in [0, 100); a negative value or
                        // reaching 100 ends the loop. An interrupt is printed and polling
                        // continues.
                        while (systemTransformSim.getPercent().percent >= 0 && systemTransformSim.getPercent().percent < 100) {
                            //callback on Progress
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Exactly 100 counts as success and reports the output path. Any other
                        // final value, such as -1, reports onError with an empty message.
                        if (systemTransformSim.getPercent().percent == 100) {
                            if (onTransFormCallBack != null) {
                                //callback on Success
                                onTransFormCallBack.onSuccess(mOutFilepath);
                            }
                        } else {
                            if (onTransFormCallBack != null) {
                                //callback on Fail
                                if (onTransFormCallBack != null) {
                                    onTransFormCallBack.onError("");
                                }
                            }
                        }
                        // This cleanup runs for both outcomes; the temporary input is removed, but
                        // the output file is kept even on failure.
                        systemTransformSim.stop();
                        systemTransformSim.release();
                        File Temp = new File(mOutTempFilepath);
                        if (Temp.exists()) {
                            Temp.delete();
                        }
                    }
                }

            }
        });
    }

    public interface OnTransFormCallBack {
        void onError(String error);

        void onSuccess(String path);
    }

}
