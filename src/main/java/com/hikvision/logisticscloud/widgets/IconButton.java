package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button of an icon above a label; both come from android:src and android:text in the layout.
 * A disabled button greys out its icon and label.
 */
public class IconButton extends LinearLayout {

    // Sorted by attribute id, as obtainStyledAttributes needs them.
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView mIcon;
    private final TextView mLabel;

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        mIcon = new ImageView(context);
        mLabel = new TextView(context);
        mLabel.setGravity(Gravity.CENTER);
        addView(mIcon);
        addView(mLabel);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mIcon.setImageDrawable(a.getDrawable(0));
        mLabel.setText(a.getText(1));
        a.recycle();
    }

    public void setImageResource(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIcon.setEnabled(enabled);
        mLabel.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
