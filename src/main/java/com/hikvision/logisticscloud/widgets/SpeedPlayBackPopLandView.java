/*
 * Row of seven speed buttons inflated from a layout. Tapping one marks it selected, clears the
 * previous choice and reports the button's tag index to the registered OnSpeedSelect: 0 for the
 * 1/8 button up to 6 for the 8x button.
 */
package com.hikvision.logisticscloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.logisticscloud.R;

public class SpeedPlayBackPopLandView extends LinearLayout {

    TextView speed1_8, speed1_4, speed1_2, speed1, speed2, speed4, speed8;

    /**
     * Evaluated before init() assigns speed1, so select starts null until the first click or
     * resetSelect().
     */
    TextView select = speed1;

    private final View.OnClickListener lsn = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (select != null) {
                select.setSelected(false);
            }
            // Only one button shows the selected state at a time because the previous select is
            // cleared first.
            v.setSelected(true);
            select = (TextView)v;
            if (onSpeedSelect != null) {
                // The tag set in init() is unboxed from Integer; the listener receives an index,
                // not a speed value.
                onSpeedSelect.onSpeedSelect((int) v.getTag());
            }
        }
    };

    public SpeedPlayBackPopLandView(Context context) {
        this(context, null);
    }

    public SpeedPlayBackPopLandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedPlayBackPopLandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.pop_land_beisu, this, true);
        speed1_8 = findViewById(R.id.speed_1_8);
        speed1_4 = findViewById(R.id.speed_1_4);
        speed1_2 = findViewById(R.id.speed_1_2);
        speed1 = findViewById(R.id.speed_1);
        speed2 = findViewById(R.id.speed_2);
        speed4 = findViewById(R.id.speed_4);
        speed8 = findViewById(R.id.speed_8);

        // These tags are the positions reported to onSpeedSelect; keep them in step with the
        // button order if buttons are added.
        speed1_8.setTag(0);
        speed1_4.setTag(1);
        speed1_2.setTag(2);
        speed1.setTag(3);
        speed2.setTag(4);
        speed4.setTag(5);
        speed8.setTag(6);

        speed1_8.setOnClickListener(lsn);
        speed1_4.setOnClickListener(lsn);
        speed1_2.setOnClickListener(lsn);
        speed1.setOnClickListener(lsn);
        speed2.setOnClickListener(lsn);
        speed4.setOnClickListener(lsn);
        speed8.setOnClickListener(lsn);
    }

    OnSpeedSelect onSpeedSelect;

    public interface OnSpeedSelect {
        void onSpeedSelect(int type);
    }

    public void setOnSpeedSelectLsn(OnSpeedSelect lsn) {
        this.onSpeedSelect = lsn;
    }

    /**
     * Selects the 1x button without calling onSpeedSelect, so listeners are not told about the
     * reset.
     */
    public void resetSelect() {
        if (select != null) {
            select.setSelected(false);
        }
        speed1.setSelected(true);
        select = speed1;
    }

}
