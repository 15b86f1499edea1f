package com.hikvision.logisticscloud.video;

import android.content.Context;
import android.view.View;

import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.video.live.LivePlayView;
import com.hikvision.logisticscloud.video.playback.PlayBackView;

import io.flutter.plugin.platform.PlatformView;

import org.greenrobot.eventbus.EventBus;

/**
 * One platform view covers both players. Type 0 means live, and any other value means playback.
 */
public class VideoPlatFormView implements PlatformView {
    String TAG = "VideoPlatFormView";
    private LivePlayView liveView;  //实时直播播放器
    private PlayBackView playView; //回放播放器
    private Context context;
    public int type = 0;  //直播 和 回放 的区分标志

    public VideoPlatFormView(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * The player of this view's type is created on first use and kept.
     */
    @Override
    public View getView() {
        if (type == 0) {
            if (liveView == null) {
                liveView = new LivePlayView(context);
            }
            return liveView;
        } else {
            if (playView == null) {
                playView = new PlayBackView(context);
            }
            return playView;
        }
    }

    @Override
    public void dispose() {
        // The players registered with EventBus when they were built; the playback view also ends
        // its worker threads.
        if (liveView != null) {
            EventBus.getDefault().unregister(liveView);
        }
        if (playView != null) {
            EventBus.getDefault().unregister(playView);
            playView.release();
        }
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        LogUtils.i(TAG, "onFlutterViewAttached");
    }

    @Override
    public void onFlutterViewDetached() {
        LogUtils.i(TAG, "onFlutterViewDetached");
    }

    @Override
    public void onInputConnectionLocked() {
    }

    @Override
    public void onInputConnectionUnlocked() {
    }
}
