// Stand-in for the video cloud SDK's time-bar widget: a HorizontalScrollView that tells its
// listener when a drag starts, every scroll change, and when the scroll has come to rest.
package com.videogo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeBarHorizontalScrollView extends HorizontalScrollView {

    public interface TimeScrollBarScrollListener {
        void onScrollStart(HorizontalScrollView bar);

        void onScrollChanged(int l, int t, int oldl, int oldt, HorizontalScrollView bar);

        void onScrollStop(HorizontalScrollView bar);
    }

    /** How often a released bar is checked for having stopped (a fling may still move it). */
    private static final long STOP_CHECK_MILLIS = 100;

    private TimeScrollBarScrollListener listener;
    private boolean dragging;
    private int lastCheckedX;

    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() != lastCheckedX) {
                lastCheckedX = getScrollX();
                postDelayed(this, STOP_CHECK_MILLIS);
            } else if (listener != null) {
                listener.onScrollStop(TimeBarHorizontalScrollView.this);
            }
        }
    };

    public TimeBarHorizontalScrollView(Context context) {
        super(context);
    }

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeScrollBarScrollListener(TimeScrollBarScrollListener listener) {
        this.listener = listener;
    }

    /**
     * A drag starts at the first move of a touch and stops once the bar rests after release;
     * a tap without a move reports neither.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    removeCallbacks(stopCheck);
                    if (listener != null) {
                        listener.onScrollStart(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    lastCheckedX = getScrollX();
                    postDelayed(stopCheck, STOP_CHECK_MILLIS);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt, this);
        }
    }
}

