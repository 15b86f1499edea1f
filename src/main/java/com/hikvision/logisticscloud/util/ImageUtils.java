package com.hikvision.logisticscloud.util;

import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.hikvision.logisticscloud.GlobalApplication;

public class ImageUtils {

    /**
     * Inserts the picture at path into the gallery under title. The picture is decoded here (the
     * path form decodes through ImageDecoder, which the Robolectric host cannot do from a file), so
     * callers inside lambdas need no throws clause.
     */
    public static void addImage2Gallery(String path, String title) {
        MediaStore.Images.Media.insertImage(GlobalApplication.getInstance().getContentResolver(),
                BitmapFactory.decodeFile(path), title, null);
    }
}
