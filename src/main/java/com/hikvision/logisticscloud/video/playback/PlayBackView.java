/*
 * Shows recorded video for one monitoring point and one day, with a portrait and a landscape
 * timeline that the user can scroll to seek. Selections arrive as EventBus events (a camera, a
 * day, cloud or local). start() runs a BackPlayTask that fills both timelines with recording
 * slices and then plays the first one through one of three controls, chosen by the point's type
 * string. The controls report status codes through mainHandler into handleMessage, which sets
 * mMediaPlayerState and redraws the UI through showUiByPalybackStatus. The surface view's tags
 * hold the current point and its play info, and timeToken makes results from superseded tasks be
 * dropped. Every restart goes through stopPlay with a callback, so teardown comes before the next
 * start.
 */
package com.hikvision.logisticscloud.video.playback;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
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
import com.hikvision.logisticscloud.event.DateViewEvent;
import com.hikvision.logisticscloud.event.PauseEvent;
import com.hikvision.logisticscloud.event.ShowDateTitle;
import com.hikvision.logisticscloud.http.bean.MonitorResult;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.plugin.AndroidCallFlutterVideo;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.ClickUtils;
import com.hikvision.logisticscloud.util.FileUtils;
import com.hikvision.logisticscloud.util.ImageUtils;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.LogisticecUtil;
import com.hikvision.logisticscloud.util.PlayRecorder;
import com.hikvision.logisticscloud.util.TimerUtil;
import com.hikvision.logisticscloud.util.ToastUtil;
import com.hikvision.logisticscloud.util.UtilSDCard;
import com.hikvision.logisticscloud.video.HeartLiveTool;
import com.hikvision.logisticscloud.video.live.VideoStreamTypePop;
import com.hikvision.logisticscloud.video.playback.control.BaseBackPlayControl;
import com.hikvision.logisticscloud.video.playback.control.EZNationalPlayBackConrol;
import com.hikvision.logisticscloud.video.playback.control.EZPlayBackConrol;
import com.hikvision.logisticscloud.video.playback.control.NPCPlayBackControl;
import com.hikvision.logisticscloud.video.playback.control.PlayBackCallBack;
import com.hikvision.logisticscloud.widgets.CapturePop;
import com.hikvision.logisticscloud.widgets.Day;
import com.hikvision.logisticscloud.widgets.IconButton;
import com.hikvision.logisticscloud.widgets.SpeedPlayBackPopLandView;
import com.hikvision.logisticscloud.widgets.TimeLineView;
import com.hikvision.ym.analytics.producer.ClickEventAnalytics;
import com.hikvision.ym.analytics.producer.HAnonEventAnalytics;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.widget.TimeBarHorizontalScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the scroll listener of both time bars, as the Handler.Callback of mainHandler, as the
 * click listener of every control button, and as the PlayBackCallBack of all three playback
 * controls.
 */
public class PlayBackView extends LinearLayout implements TimeBarHorizontalScrollView.TimeScrollBarScrollListener, Handler.Callback, View.OnClickListener, PlayBackCallBack {
    private static final String TAG = "PlayBackView";


    /**
     * Used as a distance in milliseconds, not as a timer interval: updatePlaybackTime switches to
     * the next slice once the current slice ends within this many milliseconds of the played time.
     * The updater itself runs every 2000 ms.
     */
    private final int TIMER_PERIOD = 4000;

    /**
     * Sent by updatePlaybackTime with the played Calendar under PLAYBACK_OSD_TIME; handleMessage
     * turns that time into a scroll offset for both bars.
     */
    private final int UPDATE_PLAYED_TIME = 5;       // 更新播放时间


    /**
     * Values of mMediaPlayerState. They are separate from BackPlayTask's codes and from each
     * control's own mPlaybackState; showUiByPalybackStatus maps each one to a button icon and
     * overlay layout.
     */
    private final int PLAYBACK_INIT = 11; // 初始化
    private final int PLAYBACK_LOADING = 12;    // 播放开始缓冲
    private final int PLAYBACK_STOPED = 13; // 播放停止
    private final int PLAYBACK_FAILD = 15; // 播放失败
    private final int PLAYBACK_PLAYING = 16;// 开始播放


    /**
     * Bundle key for the Calendar carried by UPDATE_PLAYED_TIME messages.
     */
    private final String PLAYBACK_OSD_TIME = "PlaybackOSDTime";



    /**
     * Container of the video; it becomes MATCH_PARENT in full screen and 210 dp high in portrait,
     * each applied 60 ms after the orientation request.
     */
    private RelativeLayout videoParent;

    private ImageView mAnchorImg;
    private TextView mDateText;
    private LinearLayout mLLDate;
    private LinearLayout mStartBtn;                // 播放开始按钮
    private ImageView mRealPlayBtn, mSoundBtn, mLevelBtn, mScreenBtn;
    private IconButton mCaptureBtn, mRecordBtn, mBeisu;
    /**
     * The current MonitoringPoint is also stored in this view's tags under tag_point, and its
     * VideoInfo under tag_videoinfo; most handlers read their input from these two tags rather
     * than from fields.
     */
    private SurfaceView mSurfceView;         // 播放视频画面显示控件，实时预览和回放都用此控件显示
    private LinearLayout mSurfaceNoInfo;          // 暂无信息显示控件，正在加载和播放失败时显示
    private ImageView mCenterPlay;                 // 加载中及播放失败时的提示图标
    private TextView mTvCenterMsg;                   // 停止播放时可显示原因
    /**
     * Portrait pair: the scroll view moves the content, and the TimeLineView inside draws the
     * slices. The land* pair below mirrors it and is kept at the same scroll offset.
     */
    private TimeBarHorizontalScrollView mTimeBar;
    private TimeLineView mTimeLineView;
    /** The time the running NPC playback started from; its OSD time is this plus the seconds played. */
    private Calendar npcPlayStartTime;

    /**
     * Shared singleton; stopPlay uses it to stop the keep-alive and tear down the connection
     * before running the caller's callback.
     */
    private HeartLiveTool mPresenter;


    /**
     * Shows a preview of a captured image after capturePicture succeeds.
     */
    private CapturePop capturePop;


    private ImageView mLandCaptureBtn;
    private ImageView mLandRecordBtn;
    private ImageView mLandBeisuBtn;

    /**
     * Recording indicator holding the elapsed mm:ss text updated by recordTimer.
     */
    private LinearLayout mLayRecording;
    /**
     * Result banner for captures and recordings; it is hidden again by message 1019 or 1020, 2 s
     * after it appears.
     */
    private LinearLayout mCaptureResult;

    private TimeBarHorizontalScrollView mLandTimeBar;
    private TimeLineView mLandTimeLineView;


    /**
     * Landscape-only control row, shown by hidePortraitView and hidden by showPortrainView.
     */
    private LinearLayout mLandControl;

    /**
     * Speed picker; its position 0 to 6 maps to 1/8x to 8x in the listener set in initView.
     */
    private SpeedPlayBackPopLandView mSpeedPop;
    /**
     * Stream-quality picker, set up and positioned by toggleLevelPop.
     */
    private VideoStreamTypePop pop;


    //加载界面
    private TextView mTvLoadingMsg;
    private Handler mainHandler = null;                          // 消息处理句柄
    /**
     * Runs on the "PlayBackView" HandlerThread so that speed changes on the controls stay off the
     * UI thread; its looper is quit by release().
     */
    private Handler netHandler;
    /**
     * Ticks once a second while recording and is replaced on each startRecord.
     */
    private Timer recordTimer;
    /**
     * Runs updatePlaybackTime every 2000 ms while playing. It is set to null when scrolling
     * starts, when playback stops and before switching slices, so only one updater is active.
     */
    private com.hikvision.logisticscloud.util.Timer mTimer = null;
    private EZNationalPlayBackConrol ezNationalPlayBackConrol;  // 国标回放处理类
    private EZPlayBackConrol ezPlayBackConrol;  // 萤石 回放处理类
    /**
     * Used for every point type other than "ezviz" and "ys.gb28181".
     */
    private NPCPlayBackControl npcPlayBackControl;
    private int mMediaPlayerState = PLAYBACK_INIT;   // 当前预览状态，防止重复预览和动作
    private boolean isRecording = false;  //标志是否在录像

    /**
     * Measures how long getting a stream takes; finishRecord reads the result when playback
     * starts.
     */
    private PlayRecorder recorder;
    /**
     * Dialog showing the measured time; "不再显示" turns the measurement dialog off through
     * recorder.setNeedRecord(false).
     */
    private AlertDialog.Builder recordDialog;
    /**
     * Bounds of the chosen day passed to every BackPlayTask: 2 s after the day starts and 1 s
     * before it ends. updatePlaybackTime only reports times later than the start bound.
     */
    private Calendar mStartCalendar = null;
    private Calendar mEndCalendar = null;
    /**
     * Last scroll offset in pixels; TIMESLICE_ISOK and UPDATE_PLAYED_TIME set it, and the first
     * one keeps the previous value when the task reports -1.
     */
    private int startX = 0;
    /**
     * Text form of mStartCalendar and mEndCalendar, computed together with them and passed to
     * BackPlayTask alongside them.
     */
    private String startDate;
    private String endDate;
    //判断是否是云回放
    boolean isCloud = false;

    /**
     * Delegates so that both constructors register with EventBus and run init.
     */
    public PlayBackView(Context context) {
        this(context, null);
    }

    public PlayBackView(Context context, AttributeSet attrs) {
        // Registration happens here, so the @Subscribe handlers below receive events as soon as
        // the view exists.
        super(context, attrs);
        EventBus.getDefault().register(this);
        init(context);
    }

    /**
     * Order matters: initRecord must create recorder before initView calls setPlayLevelView, and
     * the layout must be inflated before any findViewById; the handlers are created before
     * initView installs the speed listener that uses them.
     */
    private void init(Context context) {
        initRecord();
        mPresenter = HeartLiveTool.getInstance();
        LayoutInflater.from(context).inflate(R.layout.fragment_play_back, this, true);
        //录屏
        mLayRecording = (LinearLayout) findViewById(R.id.live_default_display_linLay_record_ly);

        mAnchorImg = (ImageView) findViewById(R.id.play_back_choose_time_pic);

        mDateText = (TextView) findViewById(R.id.play_back_choose_data_time_tv);
        // Shows today's date until the user picks another day.
        mDateText.setText(TimerUtil.getTime_FormatTime_YYYYMMDD(Calendar.getInstance()));
        mLLDate = (LinearLayout) findViewById(R.id.ll_play_back_choose_data_time);
        mLLDate.setOnClickListener(this);
        videoParent = findViewById(R.id.video_parent);
        capturePop = findViewById(R.id.pop_capture);
        mSurfceView = (SurfaceView) findViewById(R.id.live_small_realplay_sv);
        // On surface changes, the current control rebinds to the new holder while its playback
        // state is PLAYING.
        mSurfceView.getHolder().addCallback(changeOrientationCallBack);
        mSurfaceNoInfo = (LinearLayout) findViewById(R.id.live_default_display_linLay_no_info);
        mSurfaceNoInfo.setVisibility(VISIBLE);     // 默认为暂无信息
        mCenterPlay = (ImageView) findViewById(R.id.iv_center_play);
        mTvCenterMsg = (TextView) findViewById(R.id.tv_center_message);
        mStartBtn = (LinearLayout) findViewById(R.id.live_default_display_linLay_play_btn);
        mStartBtn.setOnClickListener(this);
        // The central play button stays hidden until the state becomes PLAYBACK_STOPED.
        mStartBtn.setVisibility(GONE); // 播放按钮

        mTimeBar = (TimeBarHorizontalScrollView) findViewById(R.id.playback_time_bar);
        mTimeLineView = (TimeLineView) findViewById(R.id.playback_time_line_bar);
        mLandTimeBar = (TimeBarHorizontalScrollView) findViewById(R.id.land_playback_time_bar);
        mLandTimeLineView = (TimeLineView) findViewById(R.id.land_playback_time_line_bar);

        mRealPlayBtn = (ImageView) findViewById(R.id.play_play_btn); // 播放与暂停按钮
        mRealPlayBtn.setOnClickListener(this);

        mSoundBtn = (ImageView) findViewById(R.id.realplay_sound_btn);
        mSoundBtn.setOnClickListener(this);

        mLevelBtn = findViewById(R.id.realplay_quality_btn);
        mLevelBtn.setOnClickListener(this);
        // Hidden at start; the quality click path is still guarded by isVideoLevelSupport and the
        // control state.
        mLevelBtn.setVisibility(GONE);

        mScreenBtn = (ImageView) findViewById(R.id.realplay_fullscreen_button);
        mScreenBtn.setOnClickListener(this);

        mCaptureBtn = (IconButton) findViewById(R.id.play_back_screen_shot_btn);
        mCaptureBtn.setOnClickListener(this);
        mRecordBtn = (IconButton) findViewById(R.id.play_back_record_btn);
        mRecordBtn.setOnClickListener(this);
        mLandControl = (LinearLayout) findViewById(R.id.land_control_back);

        mLandCaptureBtn = (ImageView) findViewById(R.id.img_capture);
        mLandCaptureBtn.setOnClickListener(this);

        mLandRecordBtn = (ImageView) findViewById(R.id.img_record);
        mLandRecordBtn.setOnClickListener(this);

        mLandBeisuBtn = (ImageView) findViewById(R.id.img_beisu);
        mLandBeisuBtn.setOnClickListener(this);


        mSpeedPop = (SpeedPlayBackPopLandView) findViewById(R.id.land_speed_pop);
        pop = findViewById(R.id.pop);
        mCaptureResult = (LinearLayout) findViewById(R.id.lay_capture_success);
        mTvLoadingMsg = (TextView) findViewById(R.id.tv_loading_message);
        //倍速调节
        mBeisu = (IconButton) findViewById(R.id.play_speed_multiplier_btn);
        mBeisu.setOnClickListener(this);
        //设置默认倍速
        mBeisu.setText("1X");
        mBeisu.setImageResource(R.mipmap.back_speed_1);

        // A Handler built with only a Callback uses the constructing thread's looper, so control
        // and task messages are handled by handleMessage on that thread.
        mainHandler = new Handler(this);
        // A separate thread so that the blocking setSpeed calls in the speed listener do not stall
        // the UI; release() ends it.
        HandlerThread thread = new HandlerThread("PlayBackView");
        thread.start();
        netHandler = new Handler(thread.getLooper());
        initView();
    }

    /**
     * Ends the worker threads of this view and of its NPC control; VideoPlatFormView calls it
     * when Flutter disposes the view.
     */
    public void release() {
        // quitSafely lets messages that are already due run, then stops the looper.
        netHandler.getLooper().quitSafely();
        npcPlayBackControl.release();
    }

    /**
     * Sets up the day range, the three controls, both timelines and the speed listener. It relies
     * on views and handlers created in init.
     */
    private void initView() {
        // 初始化播放清晰度
        setPlayLevelView(GlobalApplication.getInstance().getVideoLevel() == 0);

        Calendar currentTime = TimerUtil.getDefaultCurrentTime();

        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();
        // For a currentTime at midnight, the range runs from 00:00:02 to 23:59:59 of the same day.
        // hadleClickCalendar recomputes both bounds the same way for a picked day.
        mStartCalendar.setTimeInMillis(currentTime.getTimeInMillis() + 2 * 1000);
        mEndCalendar.setTimeInMillis(currentTime.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1000);

        startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(mStartCalendar.getTime());
        endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(mEndCalendar.getTime());


        // All three controls are created once and all call back into this view; getCurrentControl
        // and the type checks pick which one is used for the current point.
        npcPlayBackControl = new NPCPlayBackControl();
        npcPlayBackControl.setPlayBackCallBack(this);

        ezPlayBackConrol = new EZPlayBackConrol();
        ezPlayBackConrol.setPlayBackCallBack(this);

        ezNationalPlayBackConrol = new EZNationalPlayBackConrol();
        ezNationalPlayBackConrol.setPlayBackCallBack(this);

        // Both bars report to the same listener methods, which tell them apart by view id.
        if (mTimeBar != null) {
            mTimeBar.setTimeScrollBarScrollListener(this);
            mLandTimeBar.setTimeScrollBarScrollListener(this);
        }

        if (mTimeLineView != null) {
            // 滚动条的宽度 为　24 小时 * 每小时 120 像素　＋　屏宽
            int screenWidth = LogisticecUtil.getScreenWidth(getContext());
            // The scale is 120 px per hour, so 1 px is 30 s. For a 1080 px screen the line is 2880
            // + 1080 = 3960 px wide. The padding of half a screen puts 00:00 under the middle line
            // at scroll offset 0, and 24:00 at the far end.
            int timeBarWidth = 24 * 120 + screenWidth;
            LayoutParams layoutParams = (LayoutParams) mTimeLineView.getLayoutParams();
            layoutParams.width = timeBarWidth;
            mTimeLineView.setLayoutParams(layoutParams);
            mTimeLineView.setMiddleLinePadding((int) (screenWidth / 2.0), 0, 0, 0);
            mTimeLineView.setTimeDate(currentTime);
        }

        if (mLandTimeLineView != null) {
            // 滚动条的宽度 为　24 小时 * 每小时 120 像素　＋　屏高
            int screenWidth = LogisticecUtil.getScreenHeight(getContext());
            int timeBarWidth = 24 * 120 + screenWidth;
            LayoutParams layoutParams = (LayoutParams) mLandTimeLineView.getLayoutParams();
            layoutParams.width = timeBarWidth;
            mLandTimeLineView.setLayoutParams(layoutParams);
            mLandTimeLineView.setMiddleLinePadding((int) (screenWidth / 2.0), 0, 0, 0);
            mLandTimeLineView.setTimeDate(currentTime);
        }

        // The control call runs on netHandler and only a failure toast is posted back. The icons
        // and text change at once, whatever the result.
        mSpeedPop.setOnSpeedSelectLsn(position -> {
            netHandler.post(() -> {
                boolean ret = true;
                String type = getCurrentPointType();
                // The same type dispatch as getCurrentControl: "ezviz", "ys.gb28181", then the NPC
                // control for everything else, including a null type.
                if (type != null && type.equals("ezviz")) {
                    ret = ezPlayBackConrol.setSpeed(position);
                } else if (type != null && type.equals("ys.gb28181")) {
                    ret = ezNationalPlayBackConrol.setSpeed(position);
                } else {
                    ret = npcPlayBackControl.setSpeed(position);
                }

                // Copied to a final local because ret is reassigned above and a lambda can only
                // capture effectively final variables.
                boolean ret2 = ret;
                mainHandler.post(() -> {
                    if (!ret2) {// 切换失败
                        ToastUtil.show(getContext(), "切换失败");
                    }
                });
            });
            int resId;
            float res;
            // Position to rate: 0 is 1/8, 1 is 1/4, 2 is 1/2, 3 is 1, 4 is 2, 5 is 4; any other
            // position, such as 6, gives 8.
            switch (position) {
                case 0:
                    res = 0.125f;
                    resId = R.mipmap.speed_1_8;
                    break;
                case 1:
                    res = 0.25f;
                    resId = R.mipmap.speed_1_4;
                    break;
                case 2:
                    res = 0.5f;
                    resId = R.mipmap.speed_1_2;
                    break;
                case 3:
                    res = 1f;
                    resId = R.mipmap.speed_1;
                    break;
                case 4:
                    res = 2f;
                    resId = R.mipmap.speed_2;
                    break;
                case 5:
                    res = 4f;
                    resId = R.mipmap.speed_4;
                    break;
                default:
                    res = 8f;
                    resId = R.mipmap.speed_8;
                    break;
            }
            mLandBeisuBtn.setImageResource(resId);
            // Keeps the portrait speed button in step with the landscape one just set.
            handlerRateUI(res);
            mSpeedPop.setVisibility(GONE);
        });
    }

    /**
     * Must run before initView, since setPlayLevelView writes into recorder.
     */
    private void initRecord() {
        recorder = new PlayRecorder();
        recordDialog = new AlertDialog.Builder(getContext());
        recordDialog.setTitle("取流耗时统计");
        recordDialog.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());
        recordDialog.setNegativeButton("不再显示", (dialog, which) -> {
            dialog.dismiss();
            recorder.setNeedRecord(false);
        });
    }

    @Override  // 点击事件
    public void onClick(View v) {
        // Clicks that arrive too soon after the previous one are dropped before any branch runs.
        if (!ClickUtils.NotFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.live_default_display_linLay_play_btn: // 开始播放
            case R.id.play_play_btn:       // 播放、暂停按钮
                ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_49");
                MonitoringPoint bean = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
                if (bean == null) return;
                // Loading counts as playing, so a click during loading cancels it. The stop branch
                // also clears both timelines and scrolls them to 00:00. The start branch reloads
                // the slices for the whole day.
                if (mMediaPlayerState == PLAYBACK_PLAYING || mMediaPlayerState == PLAYBACK_LOADING) {
                    // 停止播放
                    stopPlay();
                    mTimeLineView.clearAllTimeSlice();
                    mLandTimeLineView.clearAllTimeSlice();
                    mTimeBar.scrollTo(0, 0);
                    mLandTimeBar.scrollTo(0, 0);
                    mTimeLineView.invalidate();
                    mLandTimeLineView.invalidate();
                    mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
                } else {
                    start();
                }
                break;
            case R.id.ll_play_back_choose_data_time:
                if (!isDateShow) {
                    Log.d("onclick", "点击");
                    showDateUI(true);
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_68");
                } else {
                    showDateUI(false);
                }
                break;
            case R.id.realplay_fullscreen_button: // 全屏播放和小屏播放切换
                ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_52");
                // Leaving full screen is allowed in any state; entering it needs PLAYBACK_PLAYING.
                if (!isSelectVideo()) {
                    return;
                }
                if (isLandscape()) {
                    changeToPortraitScreen();
                } else {
                    if (mMediaPlayerState != PLAYBACK_PLAYING) {
                        ToastUtil.show(GlobalApplication.getInstance(), "非播放状态无法开启全屏");
                        return;
                    }
                    changeToFullScreen();
                }
                break;
            case R.id.play_back_screen_shot_btn: // 抓拍
            case R.id.img_capture:
                if (!isSelectVideo()) {
                    return;
                }
                capturePicture();
                ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_53");
                break;
            case R.id.play_back_record_btn: // 录像按钮
            case R.id.img_record:
                if (!isSelectVideo()) {
                    return;
                }
                // The PLAYING check also guards the click that would end a recording; stopPlay
                // ends a recording on its own when playback stops.
                if (mMediaPlayerState != PLAYBACK_PLAYING) {
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启录屏");
                    return;
                }
                record();
                break;
            case R.id.realplay_sound_btn:
                if (!isSelectVideo()) {
                    return;
                }
                if (mMediaPlayerState != PLAYBACK_PLAYING) {
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能开启声音");
                    return;
                }
                ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_50");
                changeSound();
                break;
            case R.id.realplay_quality_btn:
                if (!isSelectVideo()) {
                    return;
                }
                if (mMediaPlayerState != PLAYBACK_PLAYING) {
                    ToastUtil.show(GlobalApplication.getInstance(), "非播放状态不能调节清晰度");
                    return;
                }
                // Only "ezviz" points pass isVideoLevelSupport, and the picker opens only while
                // the "ezviz" control itself reports PLAYING.
                if (!isVideoLevelSupport()) {
                    ToastUtil.show(GlobalApplication.getInstance(), "设备不支持");
                } else if (ezPlayBackConrol != null && ezPlayBackConrol.mPlaybackState == BaseBackPlayControl.PLAYING) {
                    toggleLevelPop();
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_51");
                }
                break;
            case R.id.play_speed_multiplier_btn:
            case R.id.img_beisu:
                ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_55");
                if (!isSelectVideo()) {
                    return;
                }
                // isShown also needs the parents to be visible; when it is false the pop is made
                // visible.
                if (mSpeedPop.isShown()) {
                    mSpeedPop.setVisibility(GONE);
                } else {
                    mSpeedPop.setVisibility(VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Whether the calendar panel is open; onClick toggles it, and hadleClickCalendar closes it
     * after a pick.
     */
    boolean isDateShow = false;

    private void record() {
        // Flipped before the permission check so the next click takes the stop branch; a denied
        // permission puts it back to false.
        isRecording = !isRecording;
        if (isRecording) {
            AndroidCallFlutterVideo.getInstance().checkPermission(AndroidCallFlutterVideo.PERMISSION_VIDEO, isAuthorized -> {
                if (isAuthorized) {
                    //开始录屏
                    startRecord();
                    ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_54");
                } else {
                    isRecording = false;
                }
            });
        } else {
            stopRecord();
        }
    }


    /**
     * Both tags are required. tag_videoinfo is only set once a BackPlayTask reports
     * VIDEOINFO_UPDATE for the point.
     */
    private boolean isSelectVideo() {
        // Used as the guard for the toolbar actions; a false result has already shown the "select
        // a point" toast.
        MonitoringPoint point = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
        if (point == null || tag == null) {
            ToastUtil.show(GlobalApplication.getInstance(), "请先选择监控点！");
            return false;
        }
        return true;
    }

    /**
     * Quality switching is offered only for the "ezviz" type; a null type gives false.
     */
    private boolean isVideoLevelSupport() {
        String type = getCurrentPointType();
        if (type != null && type.equals("ezviz")) {
            return true;
        }
        return false;
    }

    /**
     * The item listener is installed again on each call. Picking index 0 selects stream type 0 and
     * the standard icon, any other index selects 1 and high. Playback then restarts from the start
     * of the day once stopPlay has finished. The pop is aligned under mLevelBtn, moved 36 dp left
     * in landscape.
     */
    private void toggleLevelPop() {
        pop.setOnItemClick(index -> {
            ezPlayBackConrol.setmStreamType(index == 0 ?0:1);
            setPlayLevelView( index == 0);
            stopPlay(()->{
                start();
            });
            pop.setSelect(index);
            pop.setVisibility(GONE);
        });
        if (pop.isShown()) {
            pop.setVisibility(GONE);
        } else {
            int[] location = new int[2];
            mLevelBtn.getLocationInWindow(location);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pop.getLayoutParams();
            if (isLandscape()) {
                layoutParams.leftMargin = location[0] - LogisticecUtil.dp2px(getContext(), 36f);
            } else {
                layoutParams.leftMargin = location[0];
            }
            pop.setLayoutParams(layoutParams);
            pop.setVisibility(VISIBLE);
        }
    }

    /**
     * The level goes into recorder too, so the stream-time statistics carry the quality that was
     * requested.
     */
    private void setPlayLevelView(boolean isFlu) {
        if (isFlu) {
            recorder.setDeviceVideoLevel(PlayRecorder.TYPE_STAND_LEVEL);
            mLevelBtn.setImageResource(R.mipmap.video_biaoqing);
        } else {
            recorder.setDeviceVideoLevel(PlayRecorder.TYPE_HIGH_LEVEL);
            mLevelBtn.setImageResource(R.mipmap.video_gaoqing);
        }
    }

    /**
     * Exact float comparison works here because every rate the speed listener passes is a power of
     * two, which a float holds exactly. Any other rate only changes the text to its whole part,
     * for example 3.0 gives "3X", and keeps the current icon.
     */
    private void handlerRateUI(float res){
        if (res == 0.125) {
            mBeisu.setText("1/8X");
            mBeisu.setImageResource(R.mipmap.back_speed_0_125);
        } else if (res == 0.25) {
            mBeisu.setText("1/4X");
            mBeisu.setImageResource(R.mipmap.back_speed_0_25);
        } else if (res == 0.5) {
            mBeisu.setText("1/2X");
            mBeisu.setImageResource(R.mipmap.back_speed_0_5);
        } else if (res == 1) {
            mBeisu.setText("1X");
            mBeisu.setImageResource(R.mipmap.back_speed_1);
        } else if (res == 2) {
            mBeisu.setText("2X");
            mBeisu.setImageResource(R.mipmap.back_speed_2);
        } else if (res == 4) {
            mBeisu.setText("4X");
            mBeisu.setImageResource(R.mipmap.back_speed_4);
        } else if (res == 8) {
            mBeisu.setText("8X");
            mBeisu.setImageResource(R.mipmap.back_speed_8);
        }else{
            mBeisu.setText((int)res + "X");
        }
    }

    /**
     * Opening re-posts ShowDateTitle for the current point and turns the arrow 180 degrees;
     * closing turns it back. Both ask the host side to resize the view.
     */
    public void showDateUI(boolean show) {
        isDateShow = show;
        if (isDateShow) {
            syncCludLocalUI((MonitoringPoint) mSurfceView.getTag(R.id.tag_point));
            mAnchorImg.animate().rotation(180.0f).start();
            AndroidCallFlutterVideo.getInstance().changeBackViewSize(true);
        } else {
            mAnchorImg.animate().rotation(0.0f).start();
            AndroidCallFlutterVideo.getInstance().changeBackViewSize(false);
        }
    }

    /**
     * Rotation is requested through an EventBus event and the landscape bar and controls are shown
     * at once; the container is enlarged 60 ms later, after the request has been posted.
     */
    private void changeToFullScreen() {
        pop.setVisibility(GONE);
        mScreenBtn.setImageResource(R.mipmap.preview_turn_small); // 配置横线切换按钮icon
        if (!isLandscape()) {
            // 切换横屏
            EventBus.getDefault().post(new ChangeScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
            hidePortraitView();
        }
        videoParent.postDelayed(()->{
            videoParent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        },60);
        AndroidCallFlutterVideo.getInstance().showTopAndBottom(false);
    }

    /**
     * Mirror of changeToFullScreen: portrait is requested, landscape controls hidden, and after 60
     * ms the container goes back to 210 dp.
     */
    private void changeToPortraitScreen() {
        pop.setVisibility(GONE);
        mScreenBtn.setImageResource(R.mipmap.preview_turn_large);
        if (isLandscape()) {
            EventBus.getDefault().post(new ChangeScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            showPortrainView();
        }
        videoParent.postDelayed(()->{
            videoParent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LogisticecUtil.dp2px(getContext(), 210)));
        },60);
        AndroidCallFlutterVideo.getInstance().showTopAndBottom(true);
    }

    private void hidePortraitView() {
        mLandTimeBar.setVisibility(VISIBLE);
        mLandControl.setVisibility(VISIBLE);
        mSpeedPop.setVisibility(GONE);
    }

    private void showPortrainView() {
        mLandTimeBar.setVisibility(GONE);
        mLandControl.setVisibility(GONE);
    }
    /**
     * Reads the configuration of MainActivity.instance rather than this view's context; any
     * orientation value other than landscape gives false.
     */
    private boolean isLandscape() {
        int orientation = MainActivity.instance.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Calendar.set(y, m, d) keeps the current time of day, so picking today is not after the new
     * Date taken just afterwards, while any later day is, and is rejected. day.getMonth() is used
     * as a zero-based Calendar month, which is why the label adds 1. After the check the time is
     * moved to midnight, and the same start and end bounds as initView are computed.
     */
    private void hadleClickCalendar(Day day) {
        LogUtils.i("hadleClickCalendar", "day");
        Calendar calendar = Calendar.getInstance();
        calendar.set(day.getYear(), day.getMonth(), day.getDay());
        Date date = new Date();
        if (calendar.getTime().after(date)) {
            ToastUtil.show(GlobalApplication.getInstance(), "选择的时间不能大于当前日期");
            return;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mTimeLineView.setTimeDate(calendar);
        mLandTimeLineView.setTimeDate(calendar);
        mDateText.setText(calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE));
        mStartCalendar.setTimeInMillis(calendar.getTimeInMillis() + 2 * 1000);
        mEndCalendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1000);

        startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(mStartCalendar.getTime());
        endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(mEndCalendar.getTime());

        showDateUI(false);

        // Without a point, or with an empty camera id, only the date and the timelines change;
        // nothing is reloaded.
        MonitoringPoint point = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        if (point == null) return;
        if (TextUtils.isEmpty(point.getCameraId())) return;

        mTimeBar.scrollTo(0, 0);
        mLandTimeBar.scrollTo(0, 0);
        mStartBtn.setVisibility(GONE);
        // start() runs in the callback, so the day is reloaded only after the old connection is
        // torn down.
        stopPlay(new HeartLiveTool.AfterNetWorkCallBack() {
            @Override
            public void finishRequest() {
                start();
            }
        });
    }


    // 滚动条滚动相关监听
    public void onScrollStart(HorizontalScrollView bar) {
        MonitoringPoint point = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
        if (point == null || tag == null) {
            return;
        }
        if (mTimer != null) {
            mTimer.pauseUpdateTime();
            mTimer.cancelTime();
            mTimer = null;
        }
        Log.i(TAG, "onScrollStart:loading");
    }

    /**
     * Set when a stop is caused by the user (scrolling, a new point, cloud or local).
     * handleMessage then consumes one 221 or 1018 status, clearing the flag and returning before
     * the state is set to STOPED or the UI is redrawn.
     */
    private boolean isStopByScrolled = false;

    /**
     * The draw start of the matching timeline follows the scroll offset. The bar is then scrolled
     * by the difference between l and the draw X that the timeline kept, which is 0 when it keeps
     * l unchanged.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt, HorizontalScrollView bar) {
        isStopByScrolled = true;
        Log.i(TAG, "onScrollChanged:loading");
        if (bar.getId() == R.id.land_playback_time_bar) {
            mLandTimeLineView.setStartDrawX(l);
            int border = l - mLandTimeLineView.getStartDrawX(); // 绘制开始边界到绘制结束边界的距离
            mLandTimeBar.scrollBy(border, 0);
        } else if (bar.getId() == R.id.playback_time_bar) {
            mTimeLineView.setStartDrawX(l);
            int border = l - mTimeLineView.getStartDrawX(); // 绘制开始边界到绘制结束边界的距离
            mTimeBar.scrollBy(border, 0);
        }



    }

    /**
     * On release, playback stops and the time under the middle line is looked up in the timeline
     * of the bar that was scrolled. If no slice covers that time, the view shows the failed state
     * with "no recording found". Otherwise a copy of the slice starting at that time is played.
     */
    public void onScrollStop(HorizontalScrollView bar) {
        Log.i(TAG, "onScrollStop");
        stopPlay();
        final MonitoringPoint deviceInfo = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
        if (deviceInfo == null || tag == null) return;
        // 获取选中的时间段
        Calendar calendar = null;
        TimeLineView.TimeSlice timeSlice = null, realSlice = null;

        if (bar.getId() == R.id.land_playback_time_bar) {
            calendar = mLandTimeLineView.getCurrentCalendar();  // 相对时间
            if (calendar == null) return;
            timeSlice = mLandTimeLineView.getTimeSlice(calendar.getTime());
            if (timeSlice == null) {
                mMediaPlayerState = PLAYBACK_FAILD;
                showUiByPalybackStatus();
                mTvCenterMsg.setText("没有找到有录像的文件");

                return;
            }
        } else if (bar.getId() == R.id.playback_time_bar) {
            calendar = mTimeLineView.getCurrentCalendar();  // 相对时间
            if (calendar == null) return;
            timeSlice = mTimeLineView.getTimeSlice(calendar.getTime());
            if (timeSlice == null) {
                mMediaPlayerState = PLAYBACK_FAILD;
                showUiByPalybackStatus();
                mTvCenterMsg.setText("没有找到有录像的文件");
                return;
            }
        }


        // Cloned so that changing the begin time does not alter the slice the timeline keeps and
        // draws; playback then starts at the scrolled-to time instead of the slice's start.
        realSlice = timeSlice.clone();


        realSlice.setBeginTime(calendar);

        chooseTimeToBackPlay(realSlice);
        ClickEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), "13_2_67");

        // 设置播放进度条按钮（点开始时候，为暂停按钮）
        mMediaPlayerState = PLAYBACK_LOADING;
        showUiByPalybackStatus();
    }


    /**
     * Millisecond time at which the latest BackPlayTask was created. Callbacks and messages
     * carrying any other token come from a superseded task and are ignored.
     */
    private long timeToken = -1;

    /**
     * Called when a control reports playback has begun. It closes the stream-time measurement and
     * starts the 2000 ms updater.
     */
    private void handlePlayerStartedState() {
        finishRecord();
        // 更新当前播放时间
        mTimer = new com.hikvision.logisticscloud.util.Timer();
        mTimer.startTime(new updatePlaybackTime(), 2000);
    }

    /**
     * @param
     * @function 根据监控点状态，显示不同UI
     */
    private void showUiByPalybackStatus() {
        // Each state sets the play button icon and the overlay. Loading also starts the spinner
        // animation, failure swaps it for a refresh icon, and PLAYBACK_INIT leaves everything as
        // it is.
        switch (mMediaPlayerState) {
                         case PLAYBACK_PLAYING: // 播放中
                mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn);
                mSurfaceNoInfo.setVisibility(GONE);
                mStartBtn.setVisibility(View.GONE);
                break;
            case PLAYBACK_FAILD: // 播放失败
                mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
                mSurfaceNoInfo.setVisibility(VISIBLE);
                mStartBtn.setVisibility(GONE);
                mCenterPlay.clearAnimation();
                mCenterPlay.setImageResource(R.mipmap.refresh);
                break;
            case PLAYBACK_LOADING: // 播放缓冲中
                mStartBtn.setVisibility(GONE);
                mSurfaceNoInfo.setVisibility(VISIBLE);
                mCenterPlay.setImageResource(R.mipmap.tip_loading_white);
                Animation login = AnimationUtils.loadAnimation(getContext(), R.anim.login_animation);
                mCenterPlay.startAnimation(login);
                mTvCenterMsg.setText("正在连接服务器");
                mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn);
                break;
            case PLAYBACK_STOPED: // 播放停止
                mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
                mSurfaceNoInfo.setVisibility(GONE);
                mStartBtn.setVisibility(VISIBLE);
                break;
            case PLAYBACK_INIT:
                break;
        }
        // isShown is also false while a parent is hidden, so the spinner stops whenever the
        // overlay cannot be seen, not only after buffering.
        if (!mSurfaceNoInfo.isShown()) { // 缓冲完成后停止动画
            mCenterPlay.clearAnimation();
        }
    }

    /**
     * @param
     * @function 从当天起点开始加载录像时间段并播放
     */
    private void start() {
        Log.i(TAG, "--------- start:loading");
        recorder.startRecord();
        mMediaPlayerState = PLAYBACK_LOADING;
        showUiByPalybackStatus();
        mLandTimeLineView.clearAllTimeSlice();
        mTimeLineView.clearAllTimeSlice();
        mTimeBar.scrollTo(0, 0);
        mLandTimeBar.scrollTo(0, 0);
        MonitoringPoint deviceInfo = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        mTimeLineView.lastTime = null;
        mLandTimeLineView.lastTime = null;
        setPlayLevelView(GlobalApplication.getInstance().getVideoLevel() == 0);

        this.timeToken = System.currentTimeMillis();
        // The range, date strings and cloud flag are the fields set by initView,
        // hadleClickCalendar and onDateViewEvent; the timeline date decides which day is queried.
        BackPlayTask task = new BackPlayTask(this.timeToken, deviceInfo, isCloud, mTimeLineView.getCalTimeDate(), mStartCalendar, mEndCalendar, startDate, endDate, recorder, (token, what, data)->{
            // Drops callbacks from tasks started before the latest start() or
            // chooseTimeToBackPlay.
            if (token != this.timeToken) {
                return;
            }
            // VIDEOINFO_UPDATE, TimeSliCE_UPDATE and TimeSliCELASTTIME_UPDATE are handled directly
            // in the callback. TIMESLICE_ISOK posts to the main thread and checks the token again
            // when it runs, because a newer start() may have happened in between. Any other code
            // must carry a Bundle, which is forwarded to handleMessage.
            if (what == BackPlayTask.VIDEOINFO_UPDATE) { // 播放信息
                VideoInfo info = (VideoInfo) data;
                mSurfceView.setTag(R.id.tag_videoinfo, info);
            } else if (what == BackPlayTask.TimeSliCE_UPDATE) { // 新增录像时间段
                TimeLineView.TimeSlice slice = (TimeLineView.TimeSlice) data;
                mTimeLineView.addTimeSlice(slice.index, slice);
                mLandTimeLineView.addTimeSlice(slice.index, slice);
            } else if (what == BackPlayTask.TimeSliCELASTTIME_UPDATE) { // 记录最晚的录像时间
                Calendar calendar = (Calendar) data;
                // Keeps the latest time reported. For reports of 10:00, 09:00 and then 11:00 it
                // ends at 11:00. The "ehome" branch of startPlay uses it as the end time.
                if (mTimeLineView.lastTime == null) {
                    mTimeLineView.lastTime = calendar;
                    mLandTimeLineView.lastTime = calendar;
                } else if (calendar.after(mTimeLineView.lastTime)) {
                    mTimeLineView.lastTime = calendar;
                    mLandTimeLineView.lastTime = calendar;
                }
            } else if (what == BackPlayTask.TIMESLICE_ISOK) { // 定位到起始位置并开始播放
                int position = (Integer) data;
                // -1 keeps the previous startX, so the bars stay where they are.
                if (position != -1) {
                    startX = position;
                }
                mainHandler.post(()->{
                    if (token == this.timeToken) {
                        mTimeBar.scrollTo(startX, 0);
                        mLandTimeBar.scrollTo(startX, 0);
                        mTimeLineView.setStartDrawX(startX);
                        mLandTimeLineView.setStartDrawX(startX);
                        mTimeLineView.invalidate();
                        mLandTimeLineView.invalidate();
                        // Plays from the first slice of the day; startPlay tears down the
                        // connection when there is none.
                        startPlay(mTimeLineView.getFirstTimeSlice());
                    }
                });
            } else {
                Message msg = Message.obtain();
                msg.what = what;
                msg.setData((Bundle) data);
                mainHandler.sendMessage(msg);
            }
        });
        // Loads the day's slices. chooseTimeToBackPlay uses refreshConnectForPlay instead, to
        // reconnect for a known slice.
        task.startWorkForPlay();
    }

    /**
     * Controls report plain status codes here; each one goes through mainHandler with no Bundle,
     * so it is handled on mainHandler's thread by handleMessage.
     */
    @Override
    public void onMessageCallback(int what) {
        sendMessage(what, null);
    }
    /**
     * A null Bundle leaves the message data unset; nothing is sent while mainHandler is still
     * null.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message msg = new Message();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        if (mainHandler != null) {
            mainHandler.sendMessage(msg);
        }
    }
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE_PLAYED_TIME://时间改变
                Bundle data = msg.getData();
                Calendar dates = (Calendar) data.get(PLAYBACK_OSD_TIME);

                mTimeLineView.updateCurrentTime(dates);
                mLandTimeLineView.updateCurrentTime(dates);
                // 滚动条滚动
                int borderscroll = 0;
                if (dates != null) {
                    // Seconds since midnight, converted at 120 px per hour. For 09:30:00: 9*3600 +
                    // 30*60 = 34200 s, and 34200*120/3600 = 1140 px. A null time gives 0, the
                    // start of the bar.
                    borderscroll = dates.get(Calendar.HOUR_OF_DAY) * 3600 + dates.get(Calendar.MINUTE) * 60 + dates.get(Calendar.SECOND);
                }
                borderscroll = borderscroll * 120 / 3600; // 0代表是回到起点

                startX = borderscroll;
                mTimeBar.scrollTo(borderscroll, 0);
                mLandTimeBar.scrollTo(startX, 0);
                break;
            // A stop from an older task is dropped; one from the current task only causes a
            // redraw.
            case BackPlayTask.PLAYBACK_STOPED:
                long token =  msg.getData().getLong(BackPlayTask.TIMEKEY);
                if (token != timeToken) {
                    return true;
                }
                break;
            case BackPlayTask.PLAYBACK_GET_RECOED_FAIL:
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    long token2 =  bundle.getLong(BackPlayTask.TIMEKEY);
                    if (token2 != timeToken) {
                        return true;
                    }
                    // The text under "msg" is shown as the failure reason.
                    String errorCode = bundle.getString("msg");
                    mTvCenterMsg.setText(errorCode);
                }
                mMediaPlayerState = PLAYBACK_FAILD;
                break;
            case 201: // 当前时间段播放结束，切换到下一段
                // If there is no next slice, playback stops. Otherwise the updater is cancelled
                // and the next slice is loaded once the old connection is torn down, the same path
                // updatePlaybackTime takes near the end of a slice.
                TimeLineView.TimeSlice slice = mTimeLineView.getNextTimeSlice();
                if (slice == null || slice.getBeginTime() == null) {
                    mMediaPlayerState = PLAYBACK_STOPED;
                    stopPlay();
                    return true;
                }
                final MonitoringPoint deviceInfo = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
                VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
                // Returns before the redraw when no point or play info is set.
                if (deviceInfo == null || tag == null) return true;
                if (mTimer != null) {
                    mTimer.pauseUpdateTime();
                    mTimer.cancelTime();
                    mTimer = null;
                }
                stopPlay(()->{
                    Log.i("切换时间段到 ", slice.getBeginTime().getTime().toString());
                    mMediaPlayerState = PLAYBACK_LOADING;

                    showUiByPalybackStatus();
                    chooseTimeToBackPlay(slice);
                });
                break;
            case 208:
                mMediaPlayerState = PLAYBACK_STOPED;
                // msg.obj must hold an ErrorInfo. sendMessage never sets obj, but mainHandler is
                // handed to both EZ controls in playEZ and playEzNational.
                ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                mTvCenterMsg.setText(errorInfo.description);
                stopPlay();
                break;
            // Consumes the flag set for a user-caused stop instead of showing the stopped layout.
            case 221:
                if (isStopByScrolled){
                    isStopByScrolled = false;
                    return true;
                }
                mMediaPlayerState = PLAYBACK_STOPED;
                break;
            // Marks playback as started for the two EZ types. The surface background is cleared so
            // the video shows through, and sound is turned on in the matching control.
            case 205:
                LogUtils.i(TAG,"萤石设备播放成功");
                mMediaPlayerState = PLAYBACK_PLAYING;
                handlePlayerStartedState();
                if (mSurfceView != null) {
                    mSurfceView.setBackground(null);
                }
                if ("ezviz".equals(getCurrentPointType()) && ezPlayBackConrol  != null){
                    ezPlayBackConrol.openSound();
                }else if ("ys.gb28181".equals(getCurrentPointType()) && ezNationalPlayBackConrol != null){
                    ezNationalPlayBackConrol.openSound();
                }
                break;
            // Like 208: reads an ErrorInfo from msg.obj, shows its description and stops playback.
            case 206:
                mMediaPlayerState = PLAYBACK_FAILD;
                ErrorInfo playError = (ErrorInfo) msg.obj;
                mTvCenterMsg.setText(playError.description);
                stopPlay();
                break;
            // From here on the codes only change the state as their log texts say; failures also
            // stop playback, and messages that only log are still followed by the redraw below.
            case 1000:
                LogUtils.i(TAG, "启动取流库失败");
                mMediaPlayerState = PLAYBACK_FAILD;
                mTvCenterMsg.setText("取流失败");
                stopPlay();
                break;
            case 1001:
                LogUtils.i(TAG, "启动取流库成功:loading");
                mMediaPlayerState = PLAYBACK_LOADING;
                break;
            case 1002:
                LogUtils.i(TAG, "暂停失败");
                mMediaPlayerState = PLAYBACK_STOPED;
                break;
            case 1004:
                LogUtils.i(TAG, "恢复播放失败");
                mMediaPlayerState = PLAYBACK_STOPED;
                break;
            case 1005:
                LogUtils.i(TAG, "恢复播放成功");
                mMediaPlayerState = PLAYBACK_PLAYING;
                break;
            case 1006:
                LogUtils.i(TAG, "启动播放库失败");
                mTvCenterMsg.setText("启动播放库失败");
                mMediaPlayerState = PLAYBACK_FAILD;
                stopPlay();
                break;
            case 1007:
                LogUtils.i(TAG, "开始播放");
                mMediaPlayerState = PLAYBACK_PLAYING; // 设置为播放状态
                // Starts the updater as 205 does; changeSound then toggles sound in the current
                // control and sets the sound icon to match.
                handlePlayerStartedState();
                changeSound();
                break;
            case 1010:
                LogUtils.i(TAG, "非播放状态不能抓拍");
                break;
            case 1011:
                LogUtils.i(TAG, "非播放状态不能暂停");
                break;
            case 1012:
                LogUtils.i(TAG, "非播放状态");
                break;
            case 1013:
                LogUtils.i(TAG, "非播放状态不能录像");
                break;
            case 1014:
                LogUtils.i(TAG, "非播放状态不能开启音频");
                break;
            case 1016:
                LogUtils.i(TAG, "获取录像文件成功");
                break;
            case 1017:
                LogUtils.i(TAG, "获取录像文件失败");
                mMediaPlayerState = PLAYBACK_FAILD;
                break;
            // Like 221: a stop that follows a user action consumes the flag and leaves the UI
            // alone.
            case 1018:
                LogUtils.i(TAG,"停止成功");

                if (isStopByScrolled){
                    isStopByScrolled = false;
                    return true;
                }

                mMediaPlayerState = PLAYBACK_STOPED;
                break;
            // SHOW_CAPTURE_IMG_MSG_FINISH is 1019, posted by capturePicture 2 s after it shows the
            // banner.
            case SHOW_CAPTURE_IMG_MSG_FINISH:
            // 1020 is posted by stopRecord. Both hide the result banner 2 s after it appears.
            case 1020:
                mCaptureResult.setVisibility(GONE);
                break;
            default:
                break;
        }
        showUiByPalybackStatus();
        return false;
    }

    /**
     * @param
     * @function 底部工具栏 开始录像回放 函数
     */
    private void startRecord() {
        String type = getCurrentPointType();
        if (type == null) return;

        ((TextView)findViewById(R.id.realplay_record_tv)).setText("00:00");
        mLayRecording.setVisibility(VISIBLE);
        mLandRecordBtn.setImageResource(R.mipmap.record_sel);
        mRecordBtn.setImageResource(R.mipmap.preview_video_btn_sel);
        recordTimer = new Timer();
        // Starts at 1 because the first tick comes after 1 s, so it shows 00:01. A value of 75
        // shows "01:15".
        recordTime = 1;
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int minute = recordTime / 60;
                int second = recordTime % 60;
                final String recordstr = String.format("%02d", minute) + ":" + String.format("%02d", second);
                // The Timer runs on its own thread, so the text change is posted to the view's UI
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.realplay_record_tv)).setText(recordstr);
                    }
                });
                recordTime = recordTime + 1;
            }
        },1000,1000);
        // 设置录像路径
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        String name = "" + timeInMillis + ".mp4";
        recordFilePath = UtilSDCard.getAppRecordPath() + "/" + name;
        boolean result = false;
        if (type.equals("ezviz")){
            if (ezPlayBackConrol  != null){
                result = ezPlayBackConrol.startRecord(recordFilePath); // 设置好录像路劲
            }
        }else if(type.equals("ys.gb28181")){
            if (ezNationalPlayBackConrol  != null){
                result = ezNationalPlayBackConrol.startRecord(recordFilePath); // 设置好录像路劲
            }
        }else{
            result = npcPlayBackControl.startRecord(recordFilePath);
        }
        if (!result) {
            // Undone so the view does not show a recording that never started.
            isRecording = false;
            recordTimer.cancel();
            mLayRecording.setVisibility(GONE);
            mLandRecordBtn.setImageResource(R.mipmap.record_nor);
            mRecordBtn.setImageResource(R.mipmap.preview_video_btn_on);
            ToastUtil.show(GlobalApplication.getInstance(),"开启录屏失败");
        }
    }

    /**
     * Seconds shown by the indicator; the Timer thread advances it and startRecord resets it.
     */
    int recordTime = 1;

    /**
     * Kept until stopRecord, which asks for a media scan of this file.
     */
    private String recordFilePath = "";

    /**
     * @param
     * @function 底部工具栏 停止录像回放 函数
     */
    private void stopRecord() {
        if(recordTimer != null){
            recordTimer.cancel();
        }
        mLayRecording.setVisibility(GONE);
        mLandRecordBtn.setImageResource(R.mipmap.record_nor);
        mRecordBtn.setImageResource(R.mipmap.preview_video_btn_on);
        String type = getCurrentPointType();
        if (type == null) return;
        boolean result = false;
        if (type.equals("ezviz")){
            result = ezPlayBackConrol.stopRecord();
        }else if(type.equals("ys.gb28181")){
            result = ezNationalPlayBackConrol.stopRecord();
        }else{
            result = npcPlayBackControl.stopRecord();
        }
        if (result) {
            mTvLoadingMsg.setText("录屏成功,保存在相册中");
            if (!TextUtils.isEmpty(recordFilePath)) {
                final String finalFilePath = recordFilePath;
                mRecordBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.scanVideoFile(new File(finalFilePath),getContext());
                    }
                }, 500);

            }
        } else {
            mTvLoadingMsg.setText("录屏失败");
        }

        mCaptureResult.setVisibility(VISIBLE);
        mainHandler.sendEmptyMessageDelayed(1020, 2000);
    }

    /**
     * @param
     * @function 底部工具栏 抓拍函数
     */
    private void capturePicture() {
        if (mMediaPlayerState != PLAYBACK_PLAYING) {
            ToastUtil.show(GlobalApplication.getInstance(),"非播放状态不能开启截屏");
            return;
        }
        AndroidCallFlutterVideo.getInstance().checkPermission(AndroidCallFlutterVideo.PERMISSION_PICTURE, isAuthorized -> {
            if (isAuthorized) {
                //通过 captureFile 去接受 capture的路径
                boolean ret = false;
                String type = getCurrentPointType();
                if (type == null) return;
                // 获取路径
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                String name = "" + timeInMillis + ".jpg";
                String captureFile = UtilSDCard.getAppImgPath() + "/" + name;
                if (type.equals("ezviz")){
                    if (ezPlayBackConrol  != null){
                        ret = ezPlayBackConrol.capture(UtilSDCard.getAppImgPath(),name);
                        if (ret){
                            if (mCaptureResult.getVisibility() != VISIBLE) {
                                mCaptureResult.setVisibility(View.VISIBLE);
                                mTvLoadingMsg.setText("截屏成功,保存在相册中");
                                mainHandler.sendEmptyMessageDelayed(SHOW_CAPTURE_IMG_MSG_FINISH, 2000);
                                ImageUtils.addImage2Gallery(captureFile, name);
                            }
                        }else{
                            ToastUtil.show(GlobalApplication.getInstance(),"截屏失败，请重试");
                        }
                    }
                }else if (type.equals("ys.gb28181")){
                    if (ezNationalPlayBackConrol  != null){
                        ret = ezNationalPlayBackConrol.capture(UtilSDCard.getAppImgPath(),name);
                        if (ret){
                            if (mCaptureResult.getVisibility() != VISIBLE) {
                                mCaptureResult.setVisibility(View.VISIBLE);
                                mTvLoadingMsg.setText("截屏成功,保存在相册中");
                                mainHandler.sendEmptyMessageDelayed(SHOW_CAPTURE_IMG_MSG_FINISH, 2000);
                                ImageUtils.addImage2Gallery(captureFile, name);
                            }
                        }else{
                            ToastUtil.show(GlobalApplication.getInstance(),"截屏失败，请重试");
                        }
                    }
                }else{
                    ret = npcPlayBackControl.capture(captureFile);
                    if (ret && mCaptureResult.getVisibility() != VISIBLE ) { // 抓屏
                        mCaptureResult.setVisibility(View.VISIBLE);
                        mTvLoadingMsg.setText("截屏成功,保存在相册中");
                        mainHandler.sendEmptyMessageDelayed(SHOW_CAPTURE_IMG_MSG_FINISH, 2000);
                        ImageUtils.addImage2Gallery(captureFile, name);
                    }else{
                        // An NPC capture made while the banner is still visible is treated as
                        // failed, so no preview pop is shown for it.
                        ret = false;
                    }
                }
                if (ret){
                    capturePop.show(captureFile);
                }
                // captureFile is built from a folder and a name, so a scan of the path is
                // requested after every authorized attempt, whether the capture succeeded or not.
                if (!TextUtils.isEmpty(captureFile) && captureFile.length() > 0) {
                    File file = new File(captureFile);
                    Uri uri = Uri.fromFile(file);
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));// 刷新图库
                }
            }
		});
    }

    /**
     * Message code posted by capturePicture; handleMessage handles it together with 1020.
     */
    private final int SHOW_CAPTURE_IMG_MSG_FINISH = 1019;

    /**
     * @param
     * @function 底部工具栏 开关声音函数
     */
    private void changeSound() {
        String type = getCurrentPointType();
        BaseBackPlayControl controler;
        if (type.equals("ezviz")){
            controler = ezPlayBackConrol;
        }else if(type.equals("ys.gb28181")){
            controler = ezNationalPlayBackConrol;
        }else{
            controler = npcPlayBackControl;
        }

        if (controler.isSoundOpen) {
            controler.closeSound();
        } else {
            controler.openSound();
        }
        if (!controler.isSoundOpen) {
            mSoundBtn.setImageResource(R.mipmap.sound_close);
        } else {
            mSoundBtn.setImageResource(R.mipmap.sound_open);
        }
    }


    //规则说明：更换回放，回放时间从0点开始。
    private void triggBackPlayType(boolean isCloud) {
        mTimeLineView.clearAllTimeSlice();
        mTimeBar.scrollTo(0, 0);

        mLandTimeLineView.clearAllTimeSlice();
        mLandTimeBar.scrollTo(0, 0);

        isStopByScrolled = true;

        stopPlay(()->{
            mMediaPlayerState = PLAYBACK_LOADING;
            start();
        });
    }

    /**
     * @param
     * @function 取流回放相关函数
     */
    private void chooseTimeToBackPlay(TimeLineView.TimeSlice realSlice) {
        // start record
        recorder.startRecord();
        recorder.startRecordVideosTime();

        MonitoringPoint deviceInfo = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        mTimeLineView.lastTime = null;
        mLandTimeLineView.lastTime = null;

        this.timeToken = System.currentTimeMillis();
        BackPlayTask task = new BackPlayTask(this.timeToken, deviceInfo, isCloud, mTimeLineView.getCalTimeDate(), mStartCalendar, mEndCalendar, startDate, endDate, recorder, (token,what, data)->{
            recorder.stopRecordVideosTime();
            if (token == this.timeToken ) {
                // CONNECTUPDATE from the current task starts playback of realSlice; its failure
                // Bundles go to handleMessage. Codes of earlier tasks are dropped.
                if (what == BackPlayTask.CONNECTUPDATE) {
                    startPlay(realSlice);
                } else {
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.setData((Bundle) data);
                    mainHandler.sendMessage(msg);
                }
            }
        });
        task.refreshConnectForPlay();
    }

    /**
     * Closes the stream-time measurement. For 3500 ms the message reads 3 s, because of
     * whole-second integer division. The dialog appears only while the user has not turned it off,
     * and the analytics event is sent either way.
     */
    private void finishRecord() {
        recorder.stopRecord();
        String msg = "本次取流耗时为:" + recorder.getRecordMillisecond() / 1000L + "s";
        recordDialog.setMessage(msg);
        if (recorder.isNeedRecord()) {
            recordDialog.show();
        }
        HAnonEventAnalytics.getInstance().onEvent(getContext(),  "13_2_030", "stream", recorder.getRecordParams());
    }


    /**
     * Needs a point type and play info. A null slice means there is nothing to play, so the
     * keep-alive and the connection are torn down. "ezviz" and "ys.gb28181" go to their EZ
     * controls. Every other type goes to the NPC control with a mode: "808_lRkRhoAS" 0, "ehome" 1,
     * "GB28181" 2, anything else -1.
     */
    private void startPlay(TimeLineView.TimeSlice realSlice) {
        String type = getCurrentPointType();
        VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
        if (type == null || tag == null) return;
        if (realSlice == null) {
            mPresenter.stopKeepLive();
            mPresenter.destroyConnection();
            return;
        }
        switch (type) {
            case "ezviz":
                playEZ(tag, realSlice);
                break;
            case "ys.gb28181":
                if (tag.getEzviz() == null) {
                    ToastUtil.show(GlobalApplication.getInstance(),"播放信息获取失败，请重试");
                } else {
                    playEzNational(tag, realSlice);
                }
                break;
            default:
                //---NPC方式方式启动回放
                Calendar endTime = realSlice.getEndTime();
                int mode = -1;
                switch (type) {
                    case "808_lRkRhoAS":
                        mode = 0;
                        endTime = realSlice.getEndTime();
                        break;
                    case "GB28181":
                        mode = 2;
                        endTime = realSlice.getEndTime();
                        break;
                    case "ehome":
                        mode = 1;
                        // For "ehome" the play range runs to the latest recording time reported
                        // for the day, when one is known, instead of to the end of this slice.
                        endTime = mTimeLineView.lastTime == null ? realSlice.getEndTime() : mTimeLineView.lastTime;
                        break;
                }
                playNPC(mode, tag, realSlice.getBeginTime(), endTime, realSlice.getFileSize());
                break;
        }
    }

    /**
     * Fails with a toast when the play info has no ezviz part. The play button switches to pause
     * as soon as the control accepts the request, before any status code arrives.
     */
    private void playEZ(VideoInfo tag, TimeLineView.TimeSlice realSlice) {
        if (tag.getEzviz() == null) {
            ToastUtil.show(GlobalApplication.getInstance(),"播放信息获取失败，请重试");
            return;
        }
        boolean result = ezPlayBackConrol.startPlay(tag, mSurfceView, realSlice, realSlice.getBeginTime(), realSlice.getEndTime(), mainHandler);
        if (result){
            mRealPlayBtn.post(()->{
                mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn); // 更改播放按钮
            });
        }
    }
    private void playEzNational(VideoInfo tag, TimeLineView.TimeSlice realSlice) {
        // Does nothing without a device record file on the slice; startPlay has already checked
        // the ezviz part of the play info.
        if (ezNationalPlayBackConrol == null || realSlice == null || realSlice.getEzDeviceRecordFile() == null) return;
        boolean result = ezNationalPlayBackConrol.startPlay(tag, mSurfceView, realSlice, realSlice.getBeginTime(), realSlice.getEndTime(), mainHandler);
        if (result){
            mRealPlayBtn.post(()->{
                mRealPlayBtn.setImageResource(R.mipmap.preview_pause_btn); // 更改播放按钮
            });
        }

    }
    /**
     * Any running NPC playback is stopped first. The begin time is copied before the start call,
     * so updatePlaybackTime adds the played seconds to this value.
     */
    private void playNPC(int mode, VideoInfo tag, Calendar beginTime, Calendar endTime, long fileSize) {
        if (npcPlayBackControl != null) {
            npcPlayBackControl.stopPlayBack();
            npcPlayStartTime = (Calendar) beginTime.clone();
            npcPlayBackControl.startBackPlay(mode, tag, beginTime, endTime, fileSize, mSurfceView);
        }
    }

    /**
     * @return 无
     * @function 停止回放
     */
    public void stopPlay() {
        stopPlay(null);
    }

    /**
     * Stops the updater and any recording, then all three controls whatever the type, then the
     * keep-alive. The connection teardown uses the stream rate of the current type's control and
     * is handed callBack; callers that restart put the restart inside it. The state becomes STOPED
     * here, before callBack runs.
     */
    public void stopPlay(HeartLiveTool.AfterNetWorkCallBack callBack) {
        if (mTimer != null) {
            mTimer.stopTime();
            mTimer = null;
        }
        if (isRecording) {
            isRecording = false;
            stopRecord();
        }
        if (npcPlayBackControl != null){
            npcPlayBackControl.stopPlayBack();
        }
        if (ezPlayBackConrol != null){
            ezPlayBackConrol.stopPlayBack();
        }
        if(ezNationalPlayBackConrol != null){
            ezNationalPlayBackConrol.stopPlayBack();
        }
        mPresenter.stopKeepLive();
        String type = getCurrentPointType();
        if ("ezviz".equals(type)) {
            mPresenter.destroyConnectionAndstopPlayback(ezPlayBackConrol.getmStreamRate(), callBack);
        }
        else if ("ys.gb28181".equals(type)) {
            mPresenter.destroyConnectionAndstopPlayback(ezNationalPlayBackConrol.getmStreamRate(), callBack);
        }
        else {
            mPresenter.destroyConnectionAndstopPlayback(npcPlayBackControl.getmStreamRate(), callBack);
        }
        mMediaPlayerState = PLAYBACK_STOPED;
        showUiByPalybackStatus();

    }


    /**
     * 更新回放时间
     */
    private class updatePlaybackTime implements Runnable {
        /**
         * One Bundle is reused for every tick, so each UPDATE_PLAYED_TIME message carries the same
         * instance with the latest time.
         */
        Bundle timeData = new Bundle();

        @Override
        public void run() {
            if (timeData == null) return;
            String type = getCurrentPointType();
            if (type == null) return;
            // Used as is when the matching EZ control is null, in which case the current clock
            // time is reported.
            Calendar osdTimeLast = Calendar.getInstance();
            long osdTimeLastMillis = osdTimeLast.getTimeInMillis();
            if(type.equals("ezviz")){
                if (ezPlayBackConrol != null){
                    osdTimeLast = ezPlayBackConrol.getCurrentPlayBackTime();
                    if (osdTimeLast == null) return;
                    osdTimeLastMillis = osdTimeLast.getTimeInMillis();
                }
            }else if(type.equals("ys.gb28181")){
                if (ezNationalPlayBackConrol != null){
                    osdTimeLast = ezNationalPlayBackConrol.getCurrentPlayBackTime();
                    if (osdTimeLast == null) return;
                    osdTimeLastMillis = osdTimeLast.getTimeInMillis();
                }
            }else{
                // The NPC control reports seconds played. The OSD time is the time this playback
                // started from plus that offset, for example 09:00:00 + 90 s = 09:01:30.
                osdTimeLast = (Calendar) npcPlayStartTime.clone();
                int playbacktime = npcPlayBackControl.getCurrentPlayBackTime();
                // 更新日历时间
                osdTimeLastMillis = osdTimeLast.getTimeInMillis() + playbacktime * 1000;
                osdTimeLast.setTimeInMillis(osdTimeLastMillis);
                LogUtils.i("playtime", "h: " + osdTimeLast.get(Calendar.HOUR_OF_DAY) + "m: " + osdTimeLast.get(Calendar.MINUTE) + "s: " + osdTimeLast.get(Calendar.SECOND));
            }
            TimeLineView.TimeSlice selectTimeSlice = mTimeLineView.getTimeSlice(osdTimeLast.getTime());
            if (selectTimeSlice == null) {
                if (mTimer != null) {
                    mTimer.updataTime();
                }
                return;
            }

            // 距本段结束不足 4 秒时，停止当前播放段，加载下一段
            if (selectTimeSlice.getEndTime().getTimeInMillis() - osdTimeLastMillis <= TIMER_PERIOD
                ) {
                final TimeLineView.TimeSlice slice = mTimeLineView.getNextTimeSlice(); // 获取下一段播放段
                if (slice == null || slice.getBeginTime() == null) return;
                final MonitoringPoint deviceInfo = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
                VideoInfo tag = (VideoInfo) mSurfceView.getTag(R.id.tag_videoinfo);
                if (deviceInfo == null || tag == null) return;
                if (mTimer != null) {
                    mTimer.pauseUpdateTime();
                    mTimer.cancelTime();
                    mTimer = null;
                }
                stopPlay(()->{
                    Log.i("切换时间段到 ", slice.getBeginTime().getTime().toString());
                    mMediaPlayerState = PLAYBACK_LOADING;
                    showUiByPalybackStatus();
                    chooseTimeToBackPlay(slice);
                });
            }

            // Times at or before the start bound are not reported, so the bars stay where they
            // are.
            if (osdTimeLast.getTimeInMillis() > mStartCalendar.getTimeInMillis()) {
                timeData.putSerializable(PLAYBACK_OSD_TIME, osdTimeLast);
                sendMessage(UPDATE_PLAYED_TIME, timeData);
            }
            if (mTimer != null) {
                mTimer.updataTime();
            }
        }
    }
    /**
     * Created and destroyed events are only logged; the rebinding happens in surfaceChanged.
     */
    SurfaceHolder.Callback changeOrientationCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtils.i(TAG,"surfaceCreated"+ holder.toString());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtils.i(TAG,"surfaceChanged"+ holder.toString());
            BaseBackPlayControl controler = getCurrentControl();
            if(controler != null){
                // The surface is only rebound while the control reports PLAYING.
                if (controler.mPlaybackState == BaseBackPlayControl.PLAYING){
                    controler.resetSurface(holder);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtils.i(TAG,"surfaceDestroyed"+ holder.toString());
        }
    };

    /**
     * The type string of the point in tag_point, or null when no point has been chosen yet.
     */
    private String getCurrentPointType() {
        MonitoringPoint point = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
        if (point != null) {
            return point.getType();
        }
        return null;
    }

    /**
     * The same mapping used throughout: "ezviz", then "ys.gb28181", then the NPC control for any
     * other type; null when no point is set.
     */
    private BaseBackPlayControl getCurrentControl() {
        String type = getCurrentPointType();
        if (type != null) {
            if (type.equals("ezviz")){
                return ezPlayBackConrol ;
            }else if(type.equals("ys.gb28181")){
                return ezNationalPlayBackConrol ;
            }
            return npcPlayBackControl ;
        }
        return null;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPause(PauseEvent bean) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (bean.type == -1 || bean.type == 1) {
            MonitoringPoint point = (MonitoringPoint) mSurfceView.getTag(R.id.tag_point);
            if (point == null) return;
            if (mMediaPlayerState == PLAYBACK_PLAYING || mMediaPlayerState == PLAYBACK_LOADING) {
                stopPlay();
                mTimeLineView.clearAllTimeSlice();
                mLandTimeLineView.clearAllTimeSlice();
                mTimeBar.scrollTo(0, 0);
                mLandTimeBar.scrollTo(0, 0);
                mTimeLineView.invalidate();
                mLandTimeLineView.invalidate();
                mRealPlayBtn.setImageResource(R.mipmap.preview_play_btn);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraClick(MonitorResult bean) {
        recorder.setDeviceParam(bean, PlayRecorder.TYPE_PLAY_BACK);
        if (bean.action == 1) {

            if (!ClickUtils.NotFastClick()) {
                return;
            }
            EventAnalytics.getInstance().onEvent(getContext(), 4);
            // 先停止播放

            mTimeLineView.clearAllTimeSlice();
            mTimeBar.scrollTo(0, 0);
            mLandTimeLineView.clearAllTimeSlice();
            mLandTimeBar.scrollTo(0, 0);
            isStopByScrolled = true;
            stopPlay(new HeartLiveTool.AfterNetWorkCallBack() {
                @Override
                public void finishRequest() {
                    mMediaPlayerState = PLAYBACK_LOADING;
                    // 存储当前展示监控点信息
                    final MonitoringPoint point = MonitoringPoint.resultToPoint(bean);

                    mSurfceView.setTag(R.id.tag_point, point);
                    syncCludLocalUI(point);
                    mSpeedPop.resetSelect();
                    mLandBeisuBtn.setImageResource(R.mipmap.speed_1);
                    mBeisu.setText("1X");
                    mBeisu.setImageResource(R.mipmap.back_speed_1);
                    if (bean.getAssignFlag() == 0){
                        // 未分配
                        ToastUtil.show(GlobalApplication.getInstance() ,GlobalApplication.getInstance().getString(R.string.camera_not_assign));
                        return;
                    }
                    start();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateViewEvent(DateViewEvent event) {
        if (event.isCloudClick()) {
            isCloud = true;
            triggBackPlayType(isCloud);
        } else if (event.isLocalClick()) {
            isCloud = false;
            triggBackPlayType(isCloud);
        } else if (event.getDay() != null) {
            hadleClickCalendar(event.getDay());
        }
    }

    /**
     * Posts ShowDateTitle(true) only for "ezviz" points; a null point posts false.
     */
    private void syncCludLocalUI(MonitoringPoint point) {
        if (point != null && point.getType().equals("ezviz")) {
            EventBus.getDefault().post(new ShowDateTitle(true));
        } else {
            EventBus.getDefault().post(new ShowDateTitle(false));
        }
    }
}
