package com.hikvision.logisticscloud.util;

import android.provider.MediaStore;

import com.hikvision.logisticscloud.GlobalApplication;

import java.io.FileNotFoundException;

public class ImageUtils {

    /**
     * Inserts the picture at path into the gallery under title. A missing file throws an unchecked
     * exception, so callers inside lambdas need no throws clause.
     */
    public static void addImage2Gallery(String path, String title) {
        try {
            MediaStore.Images.Media.insertImage(GlobalApplication.getInstance().getContentResolver(),
                    path, title, null);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
