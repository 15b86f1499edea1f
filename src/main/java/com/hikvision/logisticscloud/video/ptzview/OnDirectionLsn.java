/*
 * Eight direction callbacks; HorizontalPTZView queues a camera move for each one it receives.
 */
package com.hikvision.logisticscloud.video.ptzview;

public interface OnDirectionLsn {
    void top();

    void left();

    void bottom();

    void right();

    void topleft();

    void topright();

    void bottomleft();

    void bottomright();

}
