/*
 * Builds the dialog's content in code: a translucent dark panel with a loading icon above white
 * text. The text starts from a string resource until setWaitText replaces it. The icon's animation
 * starts in onStart and is cleared in onStop, so it follows the dialog's start and stop.
 */
package com.hikvision.logisticscloud.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.logisticscloud.R;

/**
 * Loading dialog: a turning icon above a line of text.
 */
public class WaitDialog extends Dialog {

    private final ImageView mIcon;
    private final TextView mText;

    public WaitDialog(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 16 dp turned into pixels for the padding on all four sides.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        // ARGB colour, where alpha 0xCC lets some of what is behind the panel show through.
        root.setBackgroundColor(0xCC333333);
        mIcon = new ImageView(activity);
        mIcon.setImageResource(R.mipmap.tip_loading_white);
        mText = new TextView(activity);
        mText.setText(R.string.wait_loading);
        mText.setTextColor(Color.WHITE);
        root.addView(mIcon);
        root.addView(mText);
        setContentView(root);
    }

    public void setWaitText(String text) {
        mText.setText(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The animation is loaded again on each start, so a dialog shown a second time runs it
        // from the beginning.
        mIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.login_animation));
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so the icon does not keep animating once the dialog has
        // stopped.
        mIcon.clearAnimation();
        super.onStop();
    }
}
