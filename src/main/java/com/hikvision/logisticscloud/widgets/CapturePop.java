package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of the picture just captured; it shows for SHOW_MILLIS and hides again.
 */
public class CapturePop extends ImageView {

    private static final long SHOW_MILLIS = 3000;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
            setImageDrawable(null);
        }
    };

    public CapturePop(Context context) {
        this(context, null);
    }

    public CapturePop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * A later capture replaces the picture and restarts the time it stays.
     */
    public void show(String imagePath) {
        removeCallbacks(hide);
        setImageBitmap(BitmapFactory.decodeFile(imagePath));
        setVisibility(VISIBLE);
        postDelayed(hide, SHOW_MILLIS);
    }
}
