/*
 * Reports the external storage location, free space and mount state. It also builds and creates
 * the app's folder tree, a base folder with pic and record subfolders.
 */
package com.hikvision.logisticscloud.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class UtilSDCard {

    public static File getSDCardPath() {
        return Environment.getExternalStorageDirectory();
    }

    public static long getSDCardRemainSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        // Both values are widened to long before multiplying, so for example 1,000,000 blocks of
        // 4096 bytes gives 4,096,000,000 without int overflow.
        long blocks = statFs.getAvailableBlocks();

        return blocks * blockSize; // 可用存储容量 (byte)
    }

    public static boolean isSDCardUsable() {
        // Only MEDIA_MOUNTED leaves result true; each later check can only turn it false.
        boolean result = true;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = false;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING) || Environment.getExternalStorageState().equals(Environment.MEDIA_NOFS)) {
            result = false;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            result = false;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            result = false;
        }
        return result;
    }

    public static String getAppImgPath() {
        return getAppPath() + "/pic";
    }

    public static String getAppRecordPath() {
        return getAppPath() + "/record";
    }

    public static void createFilePath() {
        // mkdir creates a single level, so the base folder is made before pic and record, which
        // cannot be created without it.
        File file = new File(getAppPath());
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }

        File picFile = new File(getAppImgPath());
        if (!picFile.exists() || !picFile.isDirectory()) {
            picFile.mkdir();
        }

        File recordFile = new File(getAppRecordPath());
        if (!recordFile.exists() || !recordFile.isDirectory()) {
            recordFile.mkdir();
        }
    }
    public static String getAppPath() {
        String sdCardPath = "sdcard";
        // The result is the relative path sdcard/HikLogisticsCloud, built independently of
        // getSDCardPath.
        return sdCardPath + "/" + "HikLogisticsCloud";
    }
}
