/*
 * Event holding an orientation type; the constants give LANDSCAPE 0 and PORTRAIT 1.
 */
package com.hikvision.logisticscloud.event;

public class ChangeScreenOrientation {
   public static final int LANDSCAPE = 0;
   public static final int PORTRAIT = 1;
   public int type;
    public ChangeScreenOrientation(int mType) {
        this.type = mType;
    }
}
