/*
 * Shows two stream quality choices as a compound view. Tapping one only reports its position, 0 or
 * 1, to the OnItemClick listener. The highlight and the stored video level change only when
 * setSelect is called. The initial highlight is read from the application's video level when the
 * view is built.
 */
package com.hikvision.logisticscloud.video.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;

/**
 * 选择视频质量选框
 */
public class VideoStreamTypePop extends LinearLayout {

    private TextView mTvBQ;
    private TextView mTvHQ;
    private OnItemClick onItemClick;

    public VideoStreamTypePop(Context context) {
        this(context, null);
    }

    public VideoStreamTypePop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStreamTypePop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching to this layout makes the inflated views its children, so initView can find
        // them.
        LayoutInflater.from(context).inflate(R.layout.pop_video_type_select, this, true);
        initView();
    }

    private void initView() {
        mTvBQ = findViewById(R.id.tv_bq);
        mTvHQ = findViewById(R.id.tv_hq);

        mTvBQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(0);
                }
            }
        });

        mTvHQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    onItemClick.onClick(1);
                }
            }
        });

        // Any level other than 0 highlights the second choice; for example, a stored 2 shows HQ.
        if(GlobalApplication.getInstance().getVideoLevel() == 0) {
            mTvBQ.setSelected(true);
        } else {
            mTvHQ.setSelected(true);
        }
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public interface OnItemClick {
        void onClick(int position);
    }

    /**
     * Values other than 0 and 1 clear both highlights but are still stored. After setSelect(2)
     * neither choice is highlighted, and a pop built later highlights the second choice.
     */
    public void setSelect(int position){
        //pos 0为标清，1为高清
        mTvBQ.setSelected(position == 0);
        mTvHQ.setSelected(position == 1);
        GlobalApplication.getInstance().setVideoLevel(position);
    }

}
