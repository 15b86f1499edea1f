/*
 * Wraps ViewPager so paging gestures reach it only when canScroll is true and the touch lies
 * outside a rectangle given in raw screen coordinates. onInterceptTouchEvent and onTouchEvent
 * apply the same test, so in every other case the pager neither takes events from its children nor
 * pages itself.
 */
package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that can turn off swiping altogether and ignores touches inside a given screen region.
 */

public class MViewPager extends ViewPager {

    // Corners of the region (in raw screen coordinates) where swiping is ignored
    private float top_left_x;
    private float top_left_y;
    private float bottom_right_x;
    private float bottom_right_y;
    /**
     * False from both constructors, so swiping stays off until setCanScroll(true) is called.
     */
    private boolean canScroll;

    public MViewPager(Context context) {
        super(context);
        canScroll = false;
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        canScroll = false;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * Values are compared with getRawX/getRawY, so pass screen positions, not positions inside
     * this view.
     */
    public void setNoScrollRegion(float top_left_x, float top_left_y, float bottom_right_x, float bottom_right_y) {
        this.top_left_x = top_left_x;
        this.top_left_y = top_left_y;
        this.bottom_right_x = bottom_right_x;
        this.bottom_right_y = bottom_right_y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScroll) {
            return false;
        } else {
            float x = e.getRawX();
            float y = e.getRawY();
            // Edges are inclusive: a point exactly on a border counts as inside the region and is
            // ignored.
            if (x < top_left_x || x > bottom_right_x ||
                    y < top_left_y || y > bottom_right_y) {
                return super.onTouchEvent(e);
            } else {
                // inside the no-scroll region
                return false;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return false;
        } else {
            float x = ev.getRawX();
            float y = ev.getRawY();
            if (x < top_left_x || x > bottom_right_x ||
                    y < top_left_y || y > bottom_right_y) {
                return super.onInterceptTouchEvent(ev);
            } else {
                return false;
            }
        }
    }
}
