package com.hikvision.logisticscloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.hikvision.logisticscloud.GlobalApplication;

public class ImageUtils {

    /**
     * Inserts the picture at path into the gallery under title. A file that cannot be read throws
     * an unchecked exception, so callers inside lambdas need no throws clause.
     */
    public static void addImage2Gallery(String path, String title) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot read " + path);
        }
        MediaStore.Images.Media.insertImage(GlobalApplication.getInstance().getContentResolver(),
                bitmap, title, null);
    }
}
