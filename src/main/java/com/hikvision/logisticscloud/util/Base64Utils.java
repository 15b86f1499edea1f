/*
 * Decodes standard-alphabet Base64 text to bytes; bad input throws IllegalArgumentException.
 */
package com.hikvision.logisticscloud.util;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
