/*
 * A LinearLayout that plays a live stream for one monitoring point and hosts its sound, capture,
 * record, talk, PTZ, stream-quality and full-screen controls. A point can be chosen through a
 * MonitorResult event, the retry overlay or the play buttons. In each case the view first calls
 * stopRealPlay, and inside its callback it tags the SurfaceView with the point, picks a
 * BaseControl for the point's type and calls start. start runs a PlayTask and keeps only the
 * results carrying the newest time token; message 10015 then leads through startPlay and play into
 * BaseControl.startLive. The control reports its progress as message codes through the same
 * Handler. Most methods read shared state: the tag_point and tag_videoinfo tags on mRealPlaySv,
 * baseControl and its live state, and isRecord.
 */
package com.hikvision.logisticscloud.video.live;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.event.ChangeScreenOrientation;
import com.hikvision.logisticscloud.event.PauseEvent;
import com.hikvision.logisticscloud.http.bean.MonitorResult;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.plugin.AndroidCallFlutterVideo;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.ClickUtils;
import com.hikvision.logisticscloud.util.FileUtils;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.LogisticecUtil;
import com.hikvision.logisticscloud.util.PlayRecorder;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.video.HeartLiveTool;
import com.hikvision.logisticscloud.video.live.control.BaseControl;
import com.hikvision.logisticscloud.video.live.control.EZLiveControl;
import com.hikvision.logisticscloud.video.live.control.EZNationalControl;
import com.hikvision.logisticscloud.video.live.control.LiveCallBack;
import com.hikvision.logisticscloud.video.live.control.NPCLiveControl;
import com.hikvision.logisticscloud.video.ptzview.HorizontalPTZView;
import com.hikvision.logisticscloud.video.ptzview.ObjResource;
import com.hikvision.logisticscloud.widgets.CapturePop;
import com.hikvision.logisticscloud.widgets.IconButton;
import com.hikvision.ym.analytics.producer.ClickEventAnalytics;
import com.hikvision.ym.analytics.producer.HAnonEventAnalytics;
import com.hikvision.ym.toolkit.app.ResourceUtils;
import com.hikvision.ym_flutter_eventbus.manager.EventBusManager;
import com.videogo.openapi.EZConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All buttons share this object as their click listener. As a LiveCallBack, the selected control
 * pushes codes through onMessageCallback into mMessageHandler. onTouch returns false, so touches
 * are never consumed here.
 */
public class LivePlayView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, LiveCallBack {
    private static final String TAG = "LivePlayView";
    //有关播放所有内容的主要区域
    private LinearLayout unselectedMonitoringPoint;//监控点选择
    private RelativeLayout videoParent;
    /**
     * This is null until a point is chosen, and it stays null for a type that getBaseControlByType
     * does not know. It is replaced on every new selection, and the message handler and the click
     * handlers read its live state.
     */
    private BaseControl baseControl = null;
    //主要播放与暂停
    private ImageView mRealPlayBtn;//播放暂停
    private ImageView mSound;//声音
    private IconButton mCaptureBtn;//截屏
    private IconButton mRecordBtn;//录像
    private IconButton mVoiceBtn;//语言对讲
    private IconButton mYuntaiBtn;//云台
    private ImageView mScreenBtn;//全屏
    private ImageView mVideoLevelBtn;
    //播放设备surfaceview
    private SurfaceView mRealPlaySv;
    private LinearLayout mStartBtn;
    private LinearLayout mLayRecording;
    private LinearLayout mLayCaptureSuccess;
    private ImageView mCenterPlay;
    private TextView mTvCenterMsg;
    private TextView mTvLoadingMsg;
    /**
     * This is the stream-quality popup. toggleLevelPop places it under mVideoLevelBtn, and
     * stopRealPlay and both orientation switches hide it.
     */
    private VideoStreamTypePop pop;
    private LinearLayout mLayVideoStreamType;
    private CapturePop capturePop;
    /**
     * This is the HeartLiveTool instance. Keep-live starts when playback succeeds, and
     * stopRealPlay stops it and tears down the connection.
     */
    private HeartLiveTool mPresenter;
    private HorizontalPTZView horizontalPTZView;

    /**
     * This is the landscape control bar. Going full screen shows it, returning to portrait hides
     * it, and the PTZ listener toggles it as the landscape PTZ panel opens and closes.
     */
    private LinearLayout mLandControl;
    private ImageView mLandVoiceBtn;
    private ImageView mLandYuntaiBtn;
    private ImageView mLandCaptureBtn;
    private ImageView mLandRecordBtn;

    /**
     * The talk overlay appears on message 113. Messages 114 and 10020 hide it, and so does every
     * stopRealPlay.
     */
    private FrameLayout mLayTalk;
    private ImageView mIvTalkbg;

    //跟换横竖屏播放监听
    SurfaceHolder.Callback changeOrientationCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtils.i(TAG, "surfaceCreated" + holder.toString());
        }

        // This fires when the surface size or format changes, for example after videoParent's
        // layout params change.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {
            LogUtils.i(TAG, "surfaceChanged" + holder.toString());
            // 2: 播放中
            if (baseControl != null && baseControl.LIVE_PLAY == baseControl.getLiveState()) {
                // The new holder is handed over only in LIVE_PLAY. In any other state the surface
                // is ignored, and the next startLive call receives mRealPlaySv directly.
                baseControl.resetSurface(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtils.i(TAG, "surfaceDestroyed" + holder.toString());
        }
    };


    /**
     * There is only a Context constructor, so the view is built in code and the whole layout is
     * inflated by init.
     */
    public LivePlayView(Context context) {
        super(context);
        // The view registers on the default EventBus as soon as it is built, so it receives
        // PauseEvent and MonitorResult events. VideoPlatFormView.dispose unregisters it.
        EventBus.getDefault().register(this);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.i(TAG, "onFinishInflate");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * initRecord must run before initView, because initView calls setPlayLevelView, which writes
     * to recorder. If that order were reversed, recorder would be null there.
     */
    public void init(Context context) {
        //初始化录制类
        initRecord();


        mPresenter = HeartLiveTool.getInstance();
        // When inflate is given a non-null root, it attaches the layout and returns that root.
        // mRoot is therefore this view, so mRoot.findViewById and findViewById find the same
        // children.
        View mRoot = LayoutInflater.from(context).inflate(R.layout.fragment_live, this);
        mLayCaptureSuccess = mRoot.findViewById(R.id.lay_capture_success);
        mLayTalk = mRoot.findViewById(R.id.lay_talk);

        mTvLoadingMsg = mRoot.findViewById(R.id.tv_loading_message);
        mIvTalkbg = mRoot.findViewById(R.id.iv_talk_bg);

        mLayRecording = mRoot.findViewById(R.id.live_default_display_linLay_record_ly);

        horizontalPTZView = this.findViewById(R.id.horizontal_ptzview);
        // While the landscape PTZ panel is open, both the portrait control strip and the landscape
        // bar are hidden. Closing the panel shows both again.
        horizontalPTZView.setOnPTZControlLsn(new HorizontalPTZView.OnPTZControlLsn() {

            @Override
            public void onPtzClose() {
                findViewById(R.id.play_control).setVisibility(VISIBLE);
                mLandControl.setVisibility(VISIBLE);
            }

            @Override
            public void onPtzOpen() {
                findViewById(R.id.play_control).setVisibility(GONE);

                mLandControl.setVisibility(GONE);
            }

        });

        unselectedMonitoringPoint = mRoot.findViewById(R.id.live_default_display_linLay_no_info);

        //主要按钮
        mRealPlayBtn = mRoot.findViewById(R.id.play_play_btn);
        mSound = mRoot.findViewById(R.id.realplay_sound_btn);
        mCaptureBtn = mRoot.findViewById(R.id.realplay_screen_shot_btn);
        mRecordBtn = mRoot.findViewById(R.id.realplay_record_btn);
        mVoiceBtn = mRoot.findViewById(R.id.realplay_voice);
        mYuntaiBtn = mRoot.findViewById(R.id.realplay_yuntai);
        mScreenBtn = mRoot.findViewById(R.id.realplay_fullscreen_button);
        mVideoLevelBtn = mRoot.findViewById(R.id.realplay_quality_btn);

        pop = mRoot.findViewById(R.id.pop);
        capturePop = mRoot.findViewById(R.id.pop_capture);

        mLandControl = mRoot.findViewById(R.id.land_control);

        mLandVoiceBtn = mRoot.findViewById(R.id.img_talk);
        mLandYuntaiBtn = mRoot.findViewById(R.id.img_yuntai);
        mLandCaptureBtn = mRoot.findViewById(R.id.img_capture);
        mLandRecordBtn = mRoot.findViewById(R.id.img_record);

        mCenterPlay = mRoot.findViewById(R.id.iv_center_play);
        mTvCenterMsg = mRoot.findViewById(R.id.tv_center_message);
        mLayVideoStreamType = mRoot.findViewById(R.id.lay_viewdo_streamType);
        mStartBtn = mRoot.findViewById(R.id.live_default_display_linLay_play_btn);
        // The start button stays hidden until stopRealPlay shows it.
        mStartBtn.setVisibility(View.GONE);
        videoParent = mRoot.findViewById(R.id.video_parent);
        mRealPlaySv = findViewById(R.id.live_small_realplay_sv);
        // This callback is what lets surfaceChanged re-bind a playing stream to the resized
        // surface.
        mRealPlaySv.getHolder().addCallback(changeOrientationCallBack);

        initView();

    }

    /**
     * recorder times each stream fetch, from start until PlayTask succeeds. The dialog builder is
     * kept so finishRecord can set a new message each time. The "不再显示" button turns needRecord
     * off, which stops the dialog from appearing again; the analytics event in finishRecord is
     * still sent.
     */
    private void initRecord() {
        recorder = new PlayRecorder();
        recordDialog = new AlertDialog.Builder(getContext());
        recordDialog.setTitle("取流耗时统计");
        recordDialog.setPositiveButton("关闭", (dialog, which) -> {
            dialog.dismiss();
        });
        recordDialog.setNegativeButton("不再显示", (dialog, which) -> {
            dialog.dismiss();
            recorder.setNeedRecord(false);
        });

    }

    /**
     * Every button routes to onClick. The quality icon starts from the stored level.
     */
    private void initView() {
        unselectedMonitoringPoint.setVisibility(VISIBLE);
        unselectedMonitoringPoint.setOnClickListener(this);
        mRealPlayBtn.setOnClickListener(this);
        mStartBtn.setOnClickListener(this);
        mCaptureBtn.setOnClickListener(this);
        mSound.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mYuntaiBtn.setOnClickListener(this);
        mScreenBtn.setOnClickListener(this);
        mVideoLevelBtn.setOnClickListener(this);

        // A stored video level of 0 gives setPlayLevelView(true), which means standard level and
        // the biaoqing icon. Any other value gives high level and the gaoqing icon.
        setPlayLevelView(GlobalApplication.getInstance().getVideoLevel() == 0);

        mLandVoiceBtn.setOnClickListener(this);
        mLandYuntaiBtn.setOnClickListener(this);
        mLandCaptureBtn.setOnClickListener(this);
        mLandRecordBtn.setOnClickListener(this);
    }


    /**
     * This reads MainActivity.instance, so it needs that instance to exist. It returns true only
     * for ORIENTATION_LANDSCAPE; portrait and undefined orientations both return false.
     */
    private boolean isLandscape() {
        int orientation = MainActivity.instance.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }
        }
        return false;
    }

    //全屏
    private void changeToFullScreen() {

        // Landscape talk is offered only for type "ezviz", and landscape PTZ for "ezviz" or
        // "ys.gb28181". These match the enable rules used in portrait. For example, "ys.gb28181"
        // hides talk but shows PTZ, and a null type hides both.
        mScreenBtn.setImageResource(R.mipmap.preview_turn_small);
        String type = getCurrentPointtype();
        boolean visible = false;
        boolean visible2 = false;

        if (type != null && type.equals("ezviz")) {
            visible = true;
        }
        if (type != null && (type.equals("ezviz") || type.equals("ys.gb28181"))) {
            visible2 = true;
        }


        mLandVoiceBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        mLandYuntaiBtn.setVisibility(visible2 ? View.VISIBLE : View.GONE);
        pop.setVisibility(SurfaceView.GONE);

        // The orientation request and the landscape bar are applied only when not already
        // landscape, so calling this twice posts one event.
        if (!isLandscape()) {
            EventBus.getDefault().post(new ChangeScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));


            hidePortraitView();
        }
        // The stream is stopped and restarted because the surface size changes. start runs 300 ms
        // after stopRealPlay's callback so the new layout can settle. start re-reads tag_point,
        // which stopRealPlay leaves in place, so the same point resumes.
        videoParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //布局变化后延迟重新播放

        stopRealPlay(() -> videoParent.postDelayed(() -> start(), 300));

        AndroidCallFlutterVideo.getInstance().showTopAndBottom(false);

    }

    //全屏后返回
    private void changeToPortraitScreen() {


        mScreenBtn.setImageResource(R.mipmap.preview_turn_large);
        pop.setVisibility(SurfaceView.GONE);


        if (isLandscape()) {
            EventBus.getDefault().post(new ChangeScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));

            showPortrainView();
        }
        // Portrait restores the fixed 210 dp player height through dp2px. The restart follows
        // below, just as in changeToFullScreen.
        videoParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LogisticecUtil.dp2px(getContext(), 210)));
        //布局变化后延迟重新播放


        stopRealPlay(() -> videoParent.postDelayed(() -> start(), 300));

        AndroidCallFlutterVideo.getInstance().showTopAndBottom(true);
    }

    /**
     * Despite its name, this shows the landscape control bar. Only changeToFullScreen calls it.
     */
    private void hidePortraitView() {
        mLandControl.setVisibility(VISIBLE);
    }

    /**
     * This hides the landscape bar, and it is called when going back to portrait.
     */
    private void showPortrainView() {
        mLandControl.setVisibility(GONE);
    }


    /**
     * onCameraClick calls this before switching to a new point.
     */
    private void hideVideoStreamView() {
        mLayVideoStreamType.setVisibility(View.GONE);
    }


    private PlayRecorder recorder;
    private AlertDialog.Builder recordDialog;

    /**
     * Only clicks that ClickUtils.NotFastClick lets through are handled. Each case logs its
     * analytics id first and then acts.
     */
    @Override
    public void onClick(View v) {
        if (ClickUtils.NotFastClick()) {
            switch (v.getId()) {
                // This retries the already tagged point. All the work runs inside the stopRealPlay
                // callback, so the new control is chosen and start is called only after the old
                // connection has been torn down. A point not belonging to a device gets its
                // control set but shows a toast instead of starting.
                case R.id.live_default_display_linLay_no_info:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_25");
                    final MonitoringPoint tmpPoint = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                    if (tmpPoint == null) {
                        return;
                    }
                    stopRealPlay(() -> {

                        mRealPlaySv.setTag(R.id.tag_point, tmpPoint);
                        mVoiceBtn.setEnabled(tmpPoint.getType().equals("ezviz"));
                        mYuntaiBtn.setEnabled((tmpPoint.getType().equals("ezviz")) || tmpPoint.getType().equals("ys.gb28181"));
                        LogUtils.d(TAG, tmpPoint.getType());
                        baseControl = getBaseControlByType(tmpPoint.getType());
                        if (!tmpPoint.isBelongtoDevice()) {
                            ToastUtil.show(GlobalApplication.getInstance(),
                                    GlobalApplication.getInstance().getString(R.string.camera_not_assign));
                            return;
                        }
                        start();
                    });

                    break;
                case R.id.play_play_btn:
                case R.id.live_default_display_linLay_play_btn:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_25");
                    final MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                    if (point == null) {
                        ToastUtil.show(GlobalApplication.getInstance(), "请选择监控点！");
                        return;
                    }
                    // A point is rejected only when both camera id and type are empty; if just one
                    // of them is empty, it passes this check.
                    if (TextUtils.isEmpty(point.getCameraId()) && TextUtils.isEmpty(point.getType())) {
                        ToastUtil.show(GlobalApplication.getInstance(), "请先选择监控点！");
                        return;
                    }
                    // 0: 已停止
                    boolean isPlaying = baseControl != null && baseControl.LIVE_INIT != baseControl.getLiveState();
                    // Any state other than LIVE_INIT counts as playing, so a tap while connecting
                    // also stops the stream. When baseControl is null, the tap takes the start
                    // path.
                    if (isPlaying) {
                        // This plain stop leaves the tag and control in place, so the next tap
                        // restarts the same point.
                        stopRealPlay();
                    } else {
                        stopRealPlay(() -> {

                            mRealPlaySv.setTag(R.id.tag_point, point);
                            mVoiceBtn.setEnabled(point.getType().equals("ezviz"));
                            mYuntaiBtn.setEnabled((point.getType().equals("ezviz")) || point.getType().equals("ys.gb28181"));
                            LogUtils.d(TAG, point.getType());
                            baseControl = getBaseControlByType(point.getType());
                            if (!point.isBelongtoDevice()) {
                                ToastUtil.show(GlobalApplication.getInstance(),
                                        GlobalApplication.getInstance().getString(R.string.camera_not_assign));
                                return;
                            }

                            start();
                        });
                    }
                    break;
                case R.id.realplay_sound_btn:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_26");
                    changeSound();
                    break;
                case R.id.realplay_screen_shot_btn:
                case R.id.img_capture:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_29");
                    capturePicture();
                    break;
                case R.id.realplay_record_btn:
                case R.id.img_record:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_30");
                    // Recording can only be toggled from LIVE_PLAY. That includes stopping a
                    // recording, which otherwise ends through stopRealPlay.
                    if (baseControl != null
                            && baseControl.getLiveState() == baseControl.LIVE_PLAY) {
                        record();
                    } else {
                        ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启录屏");
                    }

                    break;
                case R.id.realplay_voice:
                case R.id.img_talk:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_31");
                    joinTalk();
                    break;

                case R.id.realplay_yuntai:
                case R.id.img_yuntai:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_32");
                    clickYuntai();
                    break;
                case R.id.realplay_quality_btn:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_27");
                    // When not playing, this tap is ignored with no toast.
                    if (baseControl != null && baseControl.getLiveState() == baseControl.LIVE_PLAY) {
                        toggleLevelPop();
                    }
                    break;
                case R.id.realplay_fullscreen_button:
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_28");

                    // Switching orientation needs LIVE_PLAY. It is refused while either the
                    // portrait PTZ panel (AndroidCallFlutterVideo) or the landscape
                    // HorizontalPTZView is open, because the restart would leave that panel out of
                    // step.
                    if (baseControl != null && baseControl.getLiveState() == baseControl.LIVE_PLAY) {

                        if (AndroidCallFlutterVideo.getInstance().isPtzShow() || horizontalPTZView
                                .isOpenPTZ()) {
                            ToastUtil.show(GlobalApplication.getInstance(), "请关闭云台");
                            return;
                        }


                        // The current configuration decides the direction, so the same button
                        // toggles between the two layouts.
                        if (isLandscape()) {
                            changeToPortraitScreen();
                        } else {
                            changeToFullScreen();
                        }


                    } else {
                        ToastUtil.show(GlobalApplication.getInstance(), "非播放状态无法全屏");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * isRecord flips before the permission result arrives, and a denial flips it back. While the
     * request is pending, the flag already reads true.
     */
    private void record() {
        isRecord = !isRecord;
        if (isRecord) {
            AndroidCallFlutterVideo.getInstance().checkPermission(AndroidCallFlutterVideo.PERMISSION_VIDEO, granted -> {
                if (granted) {
                    startRecord();
                } else {
                    isRecord = false;
                }
            });
        } else {
            stopRecord();
        }
    }

    /**
     * true means standard level and false means high level. The level is also stored in recorder,
     * so the fetch statistics carry it.
     */
    private void setPlayLevelView(boolean value) {
        if (value) {
            recorder.setDeviceVideoLevel(PlayRecorder.TYPE_STAND_LEVEL);
            mVideoLevelBtn.setImageResource(R.mipmap.video_biaoqing);

        } else {
            recorder.setDeviceVideoLevel(PlayRecorder.TYPE_HIGH_LEVEL);
            mVideoLevelBtn.setImageResource(R.mipmap.video_gaoqing);
        }
    }

    /**
     * The item listener is reinstalled on every toggle. Choosing an item maps selectType 0 to
     * stream type 0 and the standard icon, and any other value to stream type 1 and the high icon.
     * Playback then restarts with the new stream type.
     */
    private void toggleLevelPop() {
        pop.setOnItemClick(new VideoStreamTypePop.OnItemClick() {
            @Override
            public void onClick(int selectType) {
                baseControl.setStreamType(selectType == 0 ? 0 : 1);
                setPlayLevelView(selectType == 0);
                //为了保证清晰度的切换成功需要重新播放
                MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                // Both tags are read before stopping and written back in the callback.
                // startPlay(true) can then replay with the existing VideoInfo, without running a
                // new PlayTask.
                VideoInfo videoInfo = (VideoInfo) mRealPlaySv.getTag(R.id.tag_videoinfo);

                stopRealPlay(new HeartLiveTool.AfterNetWorkCallBack() {
                    @Override
                    public void finishRequest() {
                        mRealPlaySv.setTag(R.id.tag_point, point);
                        mRealPlaySv.setTag(R.id.tag_videoinfo, videoInfo);
                        startPlay(true);

                    }
                });
                // These two lines run as soon as stopRealPlay returns, which may be before its
                // callback fires.
                pop.setSelect(selectType);
                pop.setVisibility(View.GONE);
            }
        });
        // A second tap on the quality button closes the open popup.
        if (pop.isShown()) {
            pop.setVisibility(View.GONE);
        } else {
            int[] viewLocation = new int[2];
            mVideoLevelBtn.getLocationInWindow(viewLocation);
            int viewX = viewLocation[0];
            int viewWidth = mVideoLevelBtn.getWidth();
            int popWidth = LogisticecUtil.dp2px(getContext(), 76);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pop.getLayoutParams();
            // This centres the popup under the button. For example, if viewX is 300, the button
            // width is 60 and dp2px gives 228 for 76 dp, then leftMargin is 300 + 30 − 114 = 216.
            params.leftMargin = viewX + viewWidth / 2 - popWidth / 2;
            pop.setLayoutParams(params);
            pop.setVisibility(View.VISIBLE);
        }
    }


    /**
     * If the permission callback reports denial, nothing happens. If it reports a grant,
     * RECORD_AUDIO is still checked directly; when that check fails, "event_permission_voice" is
     * posted through EventBusManager and the method returns. Talk needs both the control's play
     * type and the point's type to be "ezviz".
     */
    private void joinTalk() {
        AndroidCallFlutterVideo.getInstance().checkPermission(AndroidCallFlutterVideo.PERMISSION_VOICE, granted -> {


            if (granted) {
                String type = getCurrentPointtype();

                VideoInfo videoInfo = (VideoInfo) mRealPlaySv.getTag(R.id.tag_videoinfo);
                if (type != null && baseControl != null) {
                    int audioPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
                    if (audioPermission != PackageManager.PERMISSION_GRANTED) {
                        EventBusManager.getInstance().post("event_permission_voice", null);
                        return;

                    }

                    // The cast to EZLiveControl is only reached when getPlayType is "ezviz".
                    if ("ezviz".equals(baseControl.getPlayType()) && type.equals("ezviz")) {
                        // When not already talking, the control must be in LIVE_PLAY. When already
                        // talking, the user may always stop.
                        if (!((EZLiveControl) baseControl).isTalking() &&
                                baseControl.getLiveState() != baseControl.LIVE_PLAY) {
                            ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启对讲");
                            return;
                        }
                        // This is a toggle: an active talk is stopped, otherwise one is started.
                        if (((EZLiveControl) baseControl).isTalking()) {
                            //说明正在对讲中
                            ((EZLiveControl) baseControl).stopTalk();
                            // Only the icon for the current orientation changes, so the other
                            // orientation's button keeps its old image.
                            if (isLandscape()) {
                                mLandVoiceBtn.setImageResource(R.mipmap.talk_nor);
                            } else {
                                mVoiceBtn.setImageResource(R.mipmap.icon_voice);
                            }

                        } else {
                            //说明没有开启对讲
                            if (baseControl.getLiveState() == baseControl.LIVE_PLAY) {
                                ((EZLiveControl) baseControl).startTalk(videoInfo);
                                // Messages 113 and 114 later show or hide the talk overlay,
                                // depending on whether the talk actually opened.
                                if (isLandscape()) {
                                    mLandVoiceBtn.setImageResource(R.mipmap.talk_sel);
                                } else {
                                    mVoiceBtn.setImageResource(R.mipmap.icon_voice_sel);
                                }
                            }
                        }
                    } else {
                        ToastUtil.show(GlobalApplication.getInstance(), "只有萤石设备支持语音对讲");
                    }
                } else {
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启对讲");
                }
            }


        });
    }

    /**
     * The icon follows isSoundOpen as read after the toggle, rather than guessing the new state.
     * With no control, nothing changes.
     */
    private void changeSound() {
        if (baseControl != null) {
            baseControl.changeSound();
            if (baseControl.isSoundOpen()) {
                mSound.setImageResource(R.mipmap.sound_open);
            } else {
                mSound.setImageResource(R.mipmap.sound_close);
            }
        }
    }

    /**
     * Both orientations accept only "ezviz" and "ys.gb28181" points. Landscape uses the in-view
     * HorizontalPTZView. Portrait asks AndroidCallFlutterVideo to show or hide its PTZ panel, and
     * mYuntaiBtn shows yuntai_sel while that panel is open.
     */
    private void clickYuntai() {
        if (baseControl != null && baseControl.getLiveState() == baseControl.LIVE_PLAY) {
            if (isLandscape()) {

                // A second press closes the landscape panel, and the listener set in init then
                // restores the control bars.
                if (horizontalPTZView.isOpenPTZ()) {
                    horizontalPTZView.exitFullSreenPTZ();


                } else {


                    // The landscape panel gets the point's camera id as the device serial,
                    // together with its channel number.
                    MonitoringPoint mp = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                    if (mp.getType().equals("ezviz") || mp.getType().equals("ys.gb28181")) {
                        ObjResource objResource = new ObjResource();
                        objResource.setChannelNo(mp.getChannelNo());
                        objResource.setDeviceSerial(mp.getCameraId());
                        horizontalPTZView.setPlayingResource(objResource);
                        horizontalPTZView.openFullSreenPTZ();
                    } else {
                        ToastUtil.show(GlobalApplication.getInstance(), "该设备不支持云台");
                        return;
                    }


                }


            } else {

                // The portrait panel's open state comes from AndroidCallFlutterVideo.isPtzShow,
                // not from this view.
                if (AndroidCallFlutterVideo.getInstance().isPtzShow()) {
                    mYuntaiBtn.setImageResource(R.mipmap.yuntai_on);
                    AndroidCallFlutterVideo.getInstance().showPtz(false, null, null);
                } else {

                    MonitoringPoint mp = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                    if (mp.getType().equals("ezviz") || mp.getType().equals("ys.gb28181")) {
                        mYuntaiBtn.setImageResource(R.mipmap.yuntai_sel);
                        AndroidCallFlutterVideo.getInstance().showPtz(true, mp.getCameraId(), mp.getChannelNo());
                    } else {
                        ToastUtil.show(GlobalApplication.getInstance(), "该设备不支持云台");
                        return;
                    }


                }


            }

        } else {
            ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启云台");
        }
    }

    /**
     * A new Timer is created for each recording; stopRecord and a failed startRecord cancel it.
     */
    private Timer recordTimer;
    /**
     * This counts elapsed seconds for the mm:ss label. It starts at 1 because the first tick fires
     * after one second and should read 00:01.
     */
    int recordTime = 1;

    /**
     * The UI and timer start before the control is asked to record, and on failure they are rolled
     * back. The file is named after the current epoch milliseconds with ".mp4" and is written to
     * the app record path.
     */
    private void startRecord() {
        mLandRecordBtn.setImageResource(R.mipmap.record_sel);
        mRecordBtn.setImageResource(R.mipmap.preview_video_btn_sel);
        ((TextView) findViewById(R.id.realplay_record_tv)).setText("00:00");
        mLayRecording.setVisibility(View.VISIBLE);
        recordTimer = new Timer();
        recordTime = 1;
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // For example, recordTime 75 gives minute 1 and second 15, shown as "01:15". The
                // %02d format is only a minimum width, so 6000 seconds shows as "100:00".
                int minute = recordTime / 60;
                int second = recordTime % 60;
                String time =
                        String.format("%02d", minute) + ":" + String.format("%02d", second);
                // TimerTask runs on the Timer's own thread, so the label update is posted to the
                // view's UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.realplay_record_tv)).setText(time);
                    }
                });
                recordTime++;
            }
        }, 1000, 1000);
        MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
        if (point == null) {
            return;
        }
        long millis = Calendar.getInstance().getTimeInMillis();
        String recordFileName = millis + ".mp4";
        // On a false return, the flag, timer, banner and both icons are reset to their idle state.
        if (!baseControl.startRecord(UtilSDCard.getAppRecordPath(), recordFileName)) {
            ToastUtil.show(GlobalApplication.getInstance(), "开启录屏失败");
            isRecord = false;
            recordTimer.cancel();
            mLayRecording.setVisibility(View.GONE);
            mLandRecordBtn.setImageResource(R.mipmap.record_nor);
            mRecordBtn.setImageResource(R.mipmap.preview_video_btn_on);
        }
    }

    /**
     * The icons reset and the timer stops first, even when no point is tagged. The result reuses
     * the capture overlay with its own text, and message 10017 hides it 2 s later.
     */
    private void stopRecord() {
        mLandRecordBtn.setImageResource(R.mipmap.record_nor);
        mRecordBtn.setImageResource(R.mipmap.preview_video_btn_on);
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
        if (point == null) {
            return;
        }
        mLayRecording.setVisibility(View.GONE);

        // getRecordFilePath is read only after a successful stop. The gallery scan waits 500 ms
        // before it runs.
        if (baseControl.stopRecord()) {
            final String finalFilePath = baseControl.getRecordFilePath();
            mTvLoadingMsg.setText("录屏成功,保存在相册中");
            if (!TextUtils.isEmpty(finalFilePath) && finalFilePath.length() > 0) {
                mRecordBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 最后通知图库更新
                        FileUtils.scanVideoFile(new File(finalFilePath), getContext());
                    }
                }, 500);
            }
        } else {
            mTvLoadingMsg.setText("录屏失败");
        }
        mLayCaptureSuccess.setVisibility(VISIBLE);
        mMessageHandler.sendEmptyMessageDelayed(10017, 2 * 1000);
    }

    /**
     * Capture needs LIVE_PLAY and a permission grant. The image is saved as "<epoch millis>.jpg"
     * under the app image path, and gePath joins the two with "/".
     */
    private void capturePicture() {
        if (baseControl != null && baseControl.getLiveState() == baseControl.LIVE_PLAY) {
            AndroidCallFlutterVideo.getInstance().checkPermission(AndroidCallFlutterVideo.PERMISSION_PICTURE, granted -> {
                if (granted) {
                    MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
                    if (point == null) {
                        return;
                    }
                    long millis = Calendar.getInstance().getTimeInMillis();
                    String capturePath = millis + ".jpg";
                    String gePath = UtilSDCard.getAppImgPath() + "/" + capturePath;
                    boolean res = baseControl.capture(UtilSDCard.getAppImgPath(), capturePath);
                    // The overlay is only shown, and its 2 s hide queued, when it is not already
                    // visible. Rapid captures therefore do not pile up extra 10016 messages.
                    if (res && mLayCaptureSuccess.getVisibility() != View.VISIBLE) {
                        mLayCaptureSuccess.setVisibility(View.VISIBLE);
                        mTvLoadingMsg.setText("截屏成功,保存在相册中");
                        mMessageHandler.sendEmptyMessageDelayed(10016, 2 * 1000);
                    }
                    if (res) {
                        capturePop.show(gePath);
                    }
                    // The MediaStore insert and scan broadcast run after the capture call. A
                    // FileNotFoundException from insertImage is only printed, and the broadcast is
                    // still sent.
                    if (!TextUtils.isEmpty(gePath) && gePath.length() > 0) {

                        try {
                            MediaStore.Images.Media.insertImage(ResourceUtils.getContentResolver(), gePath, capturePath,
                                    "海康云眸·物流截图");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        //更新图库
                        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(gePath))));
                    }
                }
            });
        } else {
            ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启截屏");
        }
    }

    /**
     * This stops the loading spin and shows the refresh icon with the error text. Tapping the
     * overlay retries.
     */
    private void showPlayError(String errorMsg) {
        mTvCenterMsg.setText(errorMsg);
        mCenterPlay.clearAnimation();
        mCenterPlay.setImageResource(R.mipmap.refresh);
        mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
    }

    /**
     * This is the shared success path for messages 102 and 10002. Keep-live starts here and is
     * stopped again by stopRealPlay.
     */
    private void handlePlayDisplaySuccess() {
        if (mRealPlaySv != null) {
            mRealPlaySv.setBackground(null);
        }
        unselectedMonitoringPoint.setVisibility(View.GONE);
        mStartBtn.setVisibility(SurfaceView.GONE);

        mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn);
        mPresenter.startKeepLive();
    }

    /**
     * After each successful play, this saves a snapshot named "live_<camera index>.jpg". The same
     * name is reused for a given camera index.
     */
    private void captureForListPic() {
        VideoInfo info = (VideoInfo) mRealPlaySv.getTag(R.id.tag_videoinfo);
        if (baseControl != null && info != null) {
            baseControl.capture(UtilSDCard.getAppImgPath(), "live_" + info.getCamera().getIndex() + ".jpg");
        }
    }

    /**
     * An empty or null message falls back to the default text. That happens when code 10014
     * arrives without a bundle.
     */
    private void handleGetPreviewParamerFailed(String msg) {
        if (TextUtils.isEmpty(msg)) {
            mTvCenterMsg.setText("获取预览参数失败");
        } else {
            mTvCenterMsg.setText(msg);
        }
        mCenterPlay.clearAnimation();
        mCenterPlay.setImageResource(R.mipmap.refresh);
        mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
    }

    public void stopRealPlay() {
        stopRealPlay(null);
    }

    /**
     * This resets the UI to idle, ends any recording, closes the talk overlay and the portrait PTZ
     * panel, and stops keep-live. With a control, the callback goes to
     * destroyConnectionAndStopPreview, which decides when it fires. Without a control, the
     * callback runs at once. Either way, callers rely on it to run their follow-up work only after
     * stopping.
     */
    public void stopRealPlay(HeartLiveTool.AfterNetWorkCallBack callBack) {
        LogUtils.d(TAG, "stopRealPlay");
        mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
        mStartBtn.setVisibility(SurfaceView.VISIBLE);
        mCenterPlay.clearAnimation();
        mCenterPlay.setImageResource(R.mipmap.preview_play_btn);
        unselectedMonitoringPoint.setVisibility(View.GONE);
        if (pop != null) {

            pop.setVisibility(SurfaceView.GONE);
        }
        // isRecord is cleared before stopRecord, so a later record tap starts a new recording
        // instead of stopping one.
        if (isRecord) {
            isRecord = false;
            stopRecord();
        }

        mLayTalk.setVisibility(GONE);

        mPresenter.stopKeepLive();
        AndroidCallFlutterVideo.getInstance().showPtz(false, null, null);


        mYuntaiBtn.setImageResource(R.mipmap.yuntai_on);


        if (baseControl != null) {
            baseControl.stopPreview();
            mPresenter.destroyConnectionAndStopPreview(baseControl.getStreamRate(), callBack);
        } else if (callBack != null) {
            callBack.finishRequest();
        }

    }

    /**
     * Without a tagged point, this only shows a toast. Otherwise it starts timing the fetch, shows
     * the loading spinner and issues a new token, so results from earlier starts no longer match.
     */
    private void start() {
        MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
        if (point == null) {
            ToastUtil.show(GlobalApplication.getInstance(), "请先选择监控点！");
            return;
        }
        recorder.startRecord();
        mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
        mStartBtn.setVisibility(View.GONE);
        unselectedMonitoringPoint.setVisibility(View.VISIBLE);
        mCenterPlay.setImageResource(R.mipmap.tip_loading_white);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.login_animation);
        mCenterPlay.startAnimation(animation);
        mTvCenterMsg.setText("正在连接服务器");
        // 每次取流生成新的标记，过期的回调会被忽略
        currentTimeToken = System.currentTimeMillis();
        // The quality icon and recorder level are refreshed from the stored level on every start.
        setPlayLevelView(GlobalApplication.getInstance().getVideoLevel() == 0);
        // For example, suppose a start issues token A and the user then picks another camera,
        // which issues token B. A late result carrying A fails the check below and is dropped.
        new PlayTask(currentTimeToken, point, (timeToken, msg, data) -> {
            if (timeToken == currentTimeToken) {
                // On success, 10055 is queued first so finishRecord reports the fetch time, and
                // the VideoInfo tag is set before 10015 is sent. startPlay reads that tag when the
                // handler runs.
                if (msg == 10015) {
                    LogUtils.d("----------", "start record  取流成功");
                    sendMessageCase(10055, null);
                    mRealPlaySv.setTag(R.id.tag_videoinfo, data);

                }
                // The data object is sent as its string form. The handler uses it as the error
                // text for 10014.
                sendMessageCase(msg, timeToken, data == null ? null : data + "");
            }
        }).startWorkForPlay();

    }

    /**
     * The time is shown in whole seconds by integer division, so 2750 ms reads as "2s". The dialog
     * appears only while needRecord is true, but the analytics event is always sent.
     */
    private void finishRecord() {
        //完成录制
        recorder.stopRecord();
        String message = "本次取流耗时为:" + (recorder.getRecordMillisecond() / 1000) + "s";
        recordDialog.setMessage(message);
        if (recorder.isNeedRecord()) {
            recordDialog.show();
        }
        HAnonEventAnalytics.getInstance().onEvent(getContext(), "13_2_030", "stream", recorder.getRecordParams());
    }

    /**
     * The value −1 matches no real token. Codes sent without a bundle read as 0 in the 10015
     * check, which also never matches.
     */
    private long currentTimeToken = -1;

    /**
     * The level-change restart passes true, because no start() has shown the spinner. The 10015
     * path passes false, because start already did. Both tags must be present, or nothing plays.
     */
    private void startPlay(boolean isShowLoading) {
        if (isShowLoading) {
            mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
            mStartBtn.setVisibility(View.GONE);
            unselectedMonitoringPoint.setVisibility(View.VISIBLE);
            mCenterPlay.setImageResource(R.mipmap.tip_loading_white);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.login_animation);
            mCenterPlay.startAnimation(animation);
            mTvCenterMsg.setText("正在连接服务器");
        }

        MonitoringPoint point = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
        VideoInfo info = (VideoInfo) mRealPlaySv.getTag(R.id.tag_videoinfo);
        if (point == null || info == null) {
            return;
        }
        play();
    }

    /**
     * A playing control is stopped first. startLive then runs only if the state, read again, is
     * LIVE_INIT; any other state leaves this call doing nothing.
     */
    private void play() {
        VideoInfo videoInfo = (VideoInfo) mRealPlaySv.getTag(R.id.tag_videoinfo);
        if (baseControl != null && baseControl.LIVE_PLAY == baseControl.getLiveState()) {
            baseControl.stopPreview();
        }
        if (baseControl != null && baseControl.LIVE_INIT == baseControl.getLiveState()) {
            baseControl.startLive(mRealPlaySv, videoInfo, mMessageHandler);
        }
    }

    private final Handler mMessageHandler = new MyHandler();

    /**
     * This dispatches every status code on the Handler's thread. Codes come from the controls,
     * through onMessageCallback or the handler passed to startLive, and from start.
     */
    private final class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only this path sets LIVE_PLAY from the view. Sound opens only for "ezviz" and
                // "ys.gb28181" controls, then the success UI and list snapshot follow.
                case 102:
                    if ("ezviz".equals(baseControl.getPlayType())) {
                        ((EZLiveControl) baseControl).openSound();
                    } else if ("ys.gb28181".equals(baseControl.getPlayType())) {
                        ((EZNationalControl) baseControl).openSound();
                    }

                    LogUtils.d(TAG, "萤石设备播放成功");

                    baseControl.setmLiveState(baseControl.LIVE_PLAY);
                    handlePlayDisplaySuccess();
                    captureForListPic();
                    break;

                case 103:
                    LogUtils.d(TAG, "萤石设备播放失败");
                    showPlayError("萤石设备播放失败");
                    // For this code and the other play errors handled with it, only an "ehome"
                    // control is stopped. Other controls only show the error.
                    if (baseControl != null && "ehome".equals(baseControl.getPlayType())) {
                        baseControl.stopPreview();
                    }
                    break;
                case 113: {
                    mLayTalk.setVisibility(VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.login_animation);
                    mIvTalkbg.startAnimation(animation);
                    break;
                }
                case 114:
                    // arg1 carries the control's error code and is shown as is.
                    ToastUtil.show(GlobalApplication.getInstance(), "开启语音对讲失败: 错误码：" + msg.arg1);
                    mLayTalk.setVisibility(GONE);
                    break;
                case EZConstants.MSG_VIDEO_SIZE_CHANGED:
                    LogUtils.d(TAG, "萤石设备播放video size changed");

                    try {
                        mTvCenterMsg.setText("视频分辨率错误");
                        mCenterPlay.clearAnimation();
                        mCenterPlay.setImageResource(R.mipmap.preview_play_btn);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mTvCenterMsg.setText("未知错误");
                        mCenterPlay.clearAnimation();
                        mCenterPlay.setImageResource(R.mipmap.preview_play_btn);
                    }
                    break;
                case 10001:
                case 10051:
                    LogUtils.d(TAG, "开启播放库失败");
                    showPlayError("开启播放库失败");
                    if (baseControl != null && "ehome".equals(baseControl.getPlayType())) {
                        baseControl.stopPreview();
                    }
                    break;
                // 10016 is queued by capturePicture and 10017 by stopRecord. All three codes
                // simply hide the result overlay.
                case 10054:
                case 10016:
                case 10017:
                    mLayCaptureSuccess.setVisibility(View.GONE);
                    break;
                case 10055:
                    finishRecord();
                    break;
                case 10000:
                    LogUtils.d(TAG, "启动取流成功");
                    mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn);
                    break;
                // Unlike 102, this path does not set LIVE_PLAY, and it toggles sound once through
                // changeSound.
                case 10002:
                    LogUtils.d(TAG, "ehome设备播放成功");
                    handlePlayDisplaySuccess();
                    captureForListPic();
                    changeSound();
                    break;
                case 10003:
                    mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
                    break;
                case 10006:
                    LogUtils.d(TAG, "RTSP链接失败");
                    showPlayError("RTSP链接失败");
                    if (baseControl != null && "ehome".equals(baseControl.getPlayType())) {
                        baseControl.stopPreview();
                    }
                    break;
                case 10007:
                    LogUtils.d(TAG, "获取OSD时间失败");
                    ToastUtil.show(GlobalApplication.getInstance(), "获取OSD时间失败");
                    break;
                case 10008:
                    ToastUtil.show(GlobalApplication.getInstance(), "SD卡不可用");
                    break;
                case 10009:
                    ToastUtil.show(GlobalApplication.getInstance(), "SD卡空间不足");
                    break;
                case 10010:
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能抓拍");
                    break;
                case 10011:
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能录像");
                    break;
                case 10012:
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启音频");
                    break;
                case 10014:
                    handleGetPreviewParamerFailed(msg.getData().getString(PlayTask.msgKey));
                    break;
                // The token is checked again here because the message was queued after the first
                // check, and a newer start may have run in between.
                case 10015:
                    if (msg.getData().getLong(PlayTask.timeKey) == currentTimeToken) {
                        startPlay(false);
                    }
                    break;
                case 10018:
                    ToastUtil.show(GlobalApplication.getInstance(), "设备不支持对讲");
                    break;
                case 10019:
                    ToastUtil.show(GlobalApplication.getInstance(), "设备支持对讲");
                    break;
                case 10020:
                    mLayTalk.setVisibility(GONE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Codes sent with this variant have no bundle, so handler cases that read PlayTask keys see
     * null or 0.
     */
    private void sendMessageCase(int messageCase, Object msg) {
        if (this.mMessageHandler != null) {
            Message msgPush = Message.obtain();
            msgPush.what = messageCase;
            msgPush.obj = msg;
            this.mMessageHandler.sendMessage(msgPush);
        }
    }

    /**
     * This is used only for PlayTask results. It packs the token and text under PlayTask.timeKey
     * and msgKey.
     */
    private void sendMessageCase(int messageCase, long timeToken, String msg) {
        if (this.mMessageHandler != null) {
            Message msgPush = Message.obtain();
            msgPush.what = messageCase;
            Bundle bundle = new Bundle();
            bundle.putLong(PlayTask.timeKey, timeToken);
            bundle.putString(PlayTask.msgKey, msg);
            msgPush.setData(bundle);
            this.mMessageHandler.sendMessage(msgPush);
        }
    }

    /**
     * This is true from the record tap until stopRealPlay, a second tap, a permission denial or a
     * failed startRecord.
     */
    private boolean isRecord = false;

    /**
     * This is the LiveCallBack entry point. Control codes reach the handler without a token.
     */
    @Override
    public void onMessageCallback(int message) {
        sendMessageCase(message, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * This maps a type string to a control from its getInstance. For example, "GB28181", "ehome"
     * and "808_lRkRhoAS" all map to NPCLiveControl. An unknown type gives null, and a null type
     * makes the switch throw NullPointerException. Each chosen control gets this view as its
     * callback.
     */
    private BaseControl getBaseControlByType(String type) {
        switch (type) {

            case "ezviz":
                EZLiveControl ezControl = EZLiveControl.getInstance();
                ezControl.setLiveCallBack(this);
                return ezControl;
            case "808_lRkRhoAS":
            case "ehome":
            case "GB28181":
                NPCLiveControl npcControl = NPCLiveControl.getInstance();
                npcControl.setLiveCallBack(this);
                return npcControl;
            case "ys.gb28181":
                EZNationalControl nationalControl = EZNationalControl.getInstance();
                nationalControl.setLiveCallBack(this);
                return nationalControl;
            default:
                return null;
        }
    }

    /**
     * This returns null when no point is tagged, and callers treat that as "no device".
     */
    private String getCurrentPointtype() {
        final MonitoringPoint tmpPoint = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
        if (tmpPoint != null) {
            return tmpPoint.getType();
        } else {
            return null;
        }
    }

    /**
     * Only event types −1 and 0 act. A stream not in LIVE_INIT is stopped, but the tag and control
     * are kept, so the play button can resume it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPause(PauseEvent event) {
        if (event.type == -1 || event.type == 0) {
            final MonitoringPoint tmpPoint = (MonitoringPoint) mRealPlaySv.getTag(R.id.tag_point);
            if (tmpPoint == null) {
                return;
            }

            if (baseControl != null && baseControl.LIVE_INIT != baseControl.getLiveState()) {
                stopRealPlay();
            }
        }
    }


    /**
     * recorder gets the device parameters for every result, but only action 0 switches cameras,
     * and only if the click is not too fast. Inside the stopRealPlay callback, the point is tagged
     * and its control chosen. If assignFlag is 0, the view shows a toast instead of starting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraClick(MonitorResult result) {
        recorder.setDeviceParam(result, PlayRecorder.TYPE_PLAY_LIVE);
        if (result.action == 0) {
            if (ClickUtils.NotFastClick()) {
                EventAnalytics.getInstance().onEvent(getContext(), 3);
                hideVideoStreamView();
                stopRealPlay(() -> {
                    MonitoringPoint tmpPoint = MonitoringPoint.resultToPoint(result);
                    mRealPlaySv.setTag(R.id.tag_point, tmpPoint);

                    mVoiceBtn.setEnabled(tmpPoint.getType().equals("ezviz"));
                    mYuntaiBtn.setEnabled((tmpPoint.getType().equals("ezviz")) || tmpPoint.getType().equals("ys.gb28181"));
                    LogUtils.d(TAG, tmpPoint.getType());
                    baseControl = getBaseControlByType(tmpPoint.getType());
                    if (result.getAssignFlag() == 0) {
                        ToastUtil.show(GlobalApplication.getInstance(), GlobalApplication.getInstance().getString(R.string.camera_not_assign));
                        return;
                    }
                    start();
                });
            }
        }

    }
}
