/*
 * Event carrying one show-title flag, set by the constructor and changeable later.
 */
package com.hikvision.logisticscloud.event;

public class ShowDateTitle {
    boolean showTitle = false;

    public ShowDateTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
