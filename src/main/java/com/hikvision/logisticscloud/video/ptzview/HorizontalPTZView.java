/*
 * A landscape pan-tilt-zoom panel that turns direction-wheel, focus-button and speed-button input
 * into start and stop requests for the resource given to setPlayingResource. UI callbacks only
 * queue StartRunnable and StopRunnable objects on two synchronized lists. A background sender
 * thread polls every 100 ms and, only while hadStop is true, runs one queued command, taking
 * commonds before stopcommands. Each command sets hadStop false before its asynchronous Retrofit
 * call, and the callback sets it back, so the sender has at most one request outstanding. The
 * thread ends on detach and restarts on attach, and requests carry the session and token read by
 * the last openFullSreenPTZ call.
 */
package com.hikvision.logisticscloud.video.ptzview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.http.BaseCall;
import com.hikvision.logisticscloud.http.BaseResObj;
import com.hikvision.logisticscloud.http.RetrofitFactory;
import com.hikvision.logisticscloud.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 横屏云台控制面板.
 */

public class HorizontalPTZView extends RelativeLayout {
    /**
     * Session id and client token copied into every request; both stay null until openFullSreenPTZ
     * first runs.
     */
    private String session;
    private String token;
    private Runnable currentCommand;
    /**
     * The sender while the panel is in a window. Its loop ends once another thread or null
     * replaces it.
     */
    private volatile Thread sendThread;
    /**
     * Kept so onAttachedToWindow can start a new thread on the same loop after a detach.
     */
    private Runnable sender;
    /**
     * Start and switch commands; a direction change adds a stop for the running direction and then
     * a start for the new one, so the pair runs in that order.
     */
    private List<Runnable> commonds;
    /**
     * Stop commands queued on release; the sender takes one only when commonds is empty.
     */
    private List<Runnable> stopcommands;
    private TextView exitPTZ;
    OnPTZControlLsn onPTZControlLsn;
    private PTZView ptzView;
    private ImageView jujiao_btnlower;
    private ImageView jujiao_btnmore;
    private ImageView speed_btnlower;
    private ImageView speed_btnmore;
    private TextView speedtxt;

    public void setOnPTZControlLsn(OnPTZControlLsn onPTZControlLsn) {
        this.onPTZControlLsn = onPTZControlLsn;
    }

    /**
     * Speed string put into each command when it is queued, stepped between SLOW, MIDDLE and FAST
     * by the speed buttons.
     */
    private String currentSpeed = PtzControlBean.Speed.MIDDLE;
    /**
     * Written by the sender thread and the network callbacks and read on the UI thread, hence
     * volatile. It starts as NEAR, so the first move also queues a stop for NEAR.
     */
    private volatile String currentDirection = PtzControlBean.Direction.NEAR;
    /**
     * True when no request is in flight. Direction handlers return early while it is false, so a
     * move made during a request is dropped, not queued.
     */
    private volatile boolean hadStop = true;
    boolean isOpenPTZ = false;

    private ObjResource playingResource;

    public void setPlayingResource(ObjResource playingResource) {
        this.playingResource = playingResource;
    }

    public HorizontalPTZView(Context context) {
        super(context);
        init();
    }

    public HorizontalPTZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // attachToRoot is true, so the inflated children sit directly inside this layout and view
        // is this panel.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.yuntai_horizontal_layout, this, true);
        ptzView = view.findViewById(R.id.ptzView);
        jujiao_btnlower = view.findViewById(R.id.jujiao_lower);
        jujiao_btnmore = view.findViewById(R.id.jujiao_more);
        speed_btnlower = view.findViewById(R.id.speed_lower);
        speed_btnmore = view.findViewById(R.id.speed_more);
        speedtxt = view.findViewById(R.id.txt_speed);
        ptzView.setBackImg(new int[]{
                R.mipmap.yuntaibg_black_no, R.mipmap.yuntaibg_black_up,
                R.mipmap.yuntaibg_black_down, R.mipmap.yuntaibg_black_left,
                R.mipmap.yuntaibg_black_right, R.mipmap.yuntaibg_black_leftup,
                R.mipmap.yuntaibg_black_leftdown, R.mipmap.yuntaibg_black_rightup,
                R.mipmap.yuntaibg_black_rightdown

        });
        ptzView.setOnDirectionLsn(onDirectionLsn);
        ptzView.setOnWheelTouchListener(onWheelTouchListener);
        exitPTZ = view.findViewById(R.id.exitPTZ);
        exitPTZ.setOnClickListener(onClickListener);
        jujiao_btnlower.setOnClickListener(onClickListener);
        jujiao_btnmore.setOnClickListener(onClickListener);
        // A press starts the focus and its release stops it.
        jujiao_btnlower.setOnTouchListener(onTouchListener);
        jujiao_btnmore.setOnTouchListener(onTouchListener);
        speed_btnlower.setOnClickListener(onClickListener);
        speed_btnmore.setOnClickListener(onClickListener);

        // The UI thread adds while the sender removes: both lists lock themselves.
        commonds = Collections.synchronizedList(new ArrayList<>());
        stopcommands = Collections.synchronizedList(new ArrayList<>());
        // 后台线程每100毫秒取一条指令执行，开始/切换指令优先于停止指令
        sendThread = new Thread(sender = new Runnable() {
            @Override
            public void run() {
                // Ends when the panel leaves its window (onDetachedFromWindow).
                while (sendThread == Thread.currentThread()) {

                    // While a request is in flight the tick does nothing and the check repeats
                    // after the sleep.
                    if (hadStop) {
                        // The lock keeps the size check and remove atomic against UI-thread adds,
                        // and onRelease takes the same lock to scan the queue.
                        synchronized (commonds) {
                            if (commonds.size() > 0) {
                                Runnable runnable = commonds.remove(0);
                                if (runnable != null)
                                    runnable.run();
                            } else {
                                // Example: with currentDirection NEAR, pressing up and releasing
                                // queues Stop NEAR and Start UP in commonds and Stop UP in
                                // stopcommands; they run in that order, each after the previous
                                // reply.
                                synchronized (stopcommands) {
                                    if (stopcommands.size() > 0) {
                                        Runnable runnable = stopcommands.remove(0);
                                        if (runnable != null)
                                            runnable.run();
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Limits the sender to at most ten commands a second.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The interrupt from onDetachedFromWindow ends the loop at once instead of
                        // at the next loop check.
                        return;
                    }
                }
            }
        });
        sendThread.start();
    }

    public boolean isOpenPTZ() {
        return isOpenPTZ;
    }

    /**
     * Reads the session and token again on each open, so later commands use the current values.
     */
    public void openFullSreenPTZ() {
        session = GlobalApplication.getInstance().getSessionId();
        token = GlobalApplication.getInstance().getClientToken();
        if (onPTZControlLsn != null) {
            onPTZControlLsn.onPtzOpen();
        }
        isOpenPTZ = true;
        setVisibility(VISIBLE);
        exitPTZ.setVisibility(VISIBLE);
        ptzView.reGetWH();

    }

    /**
     * Only hides the panel; queued commands stay queued and the sender keeps running.
     */
    public void exitFullSreenPTZ() {
        setVisibility(GONE);
        exitPTZ.setVisibility(GONE);
        isOpenPTZ = false;
        if (onPTZControlLsn != null) {
            onPTZControlLsn.onPtzClose();
        }
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == exitPTZ) {
                exitFullSreenPTZ();
            } else if (speed_btnlower == v) {
                if (currentSpeed.equals(PtzControlBean.Speed.MIDDLE)) {
                    currentSpeed = PtzControlBean.Speed.SLOW;
                    speedtxt.setText("慢");
                    speed_btnlower.setImageResource(R.mipmap.lower_forbidden_white);
                } else if (currentSpeed.equals(PtzControlBean.Speed.FAST)) {
                    speedtxt.setText("中");
                    currentSpeed = PtzControlBean.Speed.MIDDLE;
                }
                speed_btnmore.setImageResource(R.mipmap.more_white);
            } else if (speed_btnmore == v) {
                if (currentSpeed.equals(PtzControlBean.Speed.MIDDLE)) {
                    currentSpeed = PtzControlBean.Speed.FAST;
                    speedtxt.setText("快");
                    speed_btnmore.setImageResource(R.mipmap.more_forbidden_white);
                } else if (currentSpeed.equals(PtzControlBean.Speed.SLOW)) {
                    speedtxt.setText("中");
                    currentSpeed = PtzControlBean.Speed.MIDDLE;
                }
                speed_btnlower.setImageResource(R.mipmap.lower_white);
            } else if (v == jujiao_btnmore) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.NEAR, currentSpeed));
            } else if (v == jujiao_btnlower) {
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.FAR, currentSpeed));
            }
        }
    };

    /**
     * A press queues a stop of the running direction and a focus start; a release queues only a
     * stop, which runs after any pending starts.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // jujiao_btnmore maps to NEAR and any other view to FAR; only jujiao_btnmore
                    // checks hadStop on press.
                    if (v == jujiao_btnmore) {
                        if (hadStop) {
                            if (currentDirection != null)
                                commonds.add(new StopRunnable(currentDirection, currentSpeed));
                            commonds.add(new StartRunnable(PtzControlBean.Direction.NEAR, currentSpeed));
                        }
                    } else {
                        if (currentDirection != null)
                            commonds.add(new StopRunnable(currentDirection, currentSpeed));
                        commonds.add(new StartRunnable(PtzControlBean.Direction.FAR, currentSpeed));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (v == jujiao_btnmore) {
                        stopcommands.add(new StopRunnable(PtzControlBean.Direction.NEAR, currentSpeed));
                    } else {
                        stopcommands.add(new StopRunnable(PtzControlBean.Direction.FAR, currentSpeed));
                    }
                    break;
            }
            // Returning true consumes the press, so this listener keeps receiving the gesture
            // through ACTION_UP.
            return true;
        }
    };
    OnWheelTouchListener onWheelTouchListener = new OnWheelTouchListener() {
        @Override
        public void onRelease() {
            // Stops the direction last queued, or else the one running. If nothing started or the
            // last start failed, nothing is queued.
            String direction;
            synchronized (commonds) {
                direction = currentDirection;
                // The last queued start wins: with currentDirection NEAR and queue [Stop NEAR,
                // Start UP], direction ends as UP.
                for (Runnable command : commonds) {
                    if (command instanceof StartRunnable) direction = ((StartRunnable) command).direction;
                }
            }
            if (direction != null)
                stopcommands.add(new StopRunnable(direction, currentSpeed));
        }

        @Override
        public void onEnableDistance(MotionEvent event) {
        }
    };
    /**
     * All eight handlers follow one pattern: ignore a repeat of currentDirection, drop the move
     * while a request is in flight, else queue a stop of the current direction and a start of the
     * new one.
     */
    OnDirectionLsn onDirectionLsn = new OnDirectionLsn() {
        @Override
        public void top() {
            // currentDirection changes only when a start runs, so the repeat check sees the last
            // started direction, not the last queued one.
            if (!PtzControlBean.Direction.UP.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.UP, currentSpeed));
            }
        }

        @Override
        public void left() {
            if (!PtzControlBean.Direction.LEFT.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.LEFT, currentSpeed));
            }
        }

        @Override
        public void bottom() {
            if (!PtzControlBean.Direction.DOWN.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.DOWN, currentSpeed));
            }
        }

        @Override
        public void right() {
            if (!PtzControlBean.Direction.RIGHT.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.RIGHT, currentSpeed));

            }
        }

        @Override
        public void topleft() {
            if (!PtzControlBean.Direction.LEFTUP.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.LEFTUP, currentSpeed));
            }
        }

        @Override
        public void topright() {
            if (!PtzControlBean.Direction.RIGHTUP.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.RIGHTUP, currentSpeed));
            }
        }

        @Override
        public void bottomleft() {
            if (!PtzControlBean.Direction.LEFTDOWN.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.LEFTDOWN, currentSpeed));
            }
        }

        @Override
        public void bottomright() {
            if (!PtzControlBean.Direction.RIGHTDOWN.equals(currentDirection)) {
                if (!hadStop) return;
                if (currentDirection != null)
                    commonds.add(new StopRunnable(currentDirection, currentSpeed));
                commonds.add(new StartRunnable(PtzControlBean.Direction.RIGHTDOWN, currentSpeed));
            }
        }
    };

    /**
     * Holds the direction and speed from when it was queued, not from when it runs.
     */
    class StopRunnable implements Runnable {
        private String speed;
        private String direction;

        public StopRunnable(String direction, String speed) {
            this.speed = speed;
            this.direction = direction;
        }

        @Override
        public void run() {
            sendControlPTZCommandStop(direction, speed);
        }
    }

    /**
     * direction is also read by onRelease to find which direction a release must stop.
     */
    class StartRunnable implements Runnable {
        private String speed;
        private String direction;

        public StartRunnable(String direction, String speed) {
            this.speed = speed;
            this.direction = direction;
        }

        @Override
        public void run() {
            sendControlPTZCommandNew(direction, speed);
        }
    }

    /**
     * With no resource it returns before touching state, so hadStop stays true and the command is
     * dropped.
     */
    private void sendControlPTZCommandNew(String direction, String speed) {
        if (playingResource == null) return;
        // Set before the call so that a release arriving meanwhile stops this direction, and
        // hadStop holds the sender until the reply.
        currentDirection = direction;
        hadStop = false;
        final PtzControlBean ptzControlBean = new PtzControlBean();
        ptzControlBean.setChannelNo(playingResource.getChannelNo());
        ptzControlBean.setDeviceSerial(playingResource.getDeviceSerial());
        ptzControlBean.setSpeed(speed);
        ptzControlBean.setDirection(direction);
        ptzControlBean.setSession(session);
        ptzControlBean.setClientToken(token);
        RetrofitFactory.getInstance().create(PtzApi.class).startPtz(ptzControlBean).enqueue(new BaseCall<BaseResObj>() {
            @Override
            public void onSuccess(Call<BaseResObj> call, Response<BaseResObj> response, BaseResObj body) {
                LogUtils.i("VERTPTZ", "  START");
                currentDirection = ptzControlBean.getDirection();
                hadStop = true;
            }

            @Override
            public void onError(Call<BaseResObj> call, String errorCode, String msg) {
                LogUtils.i("VERTPTZ", "  START");
                // A failed start clears the direction, so the next move queues no stop and a
                // release queues nothing.
                currentDirection = null;
                hadStop = true;
            }
        });
    }

    private void sendControlPTZCommandStop(String direction, String speed) {
        if (playingResource == null) return;
        LogUtils.i("VERTPTZ", "  STOP");
        // Blocks the sender until this stop's reply arrives.
        hadStop = false;
        PtzControlBean ptzControlBean = new PtzControlBean();
        ptzControlBean.setChannelNo(playingResource.getChannelNo());
        ptzControlBean.setDeviceSerial(playingResource.getDeviceSerial());
        ptzControlBean.setSession(session);
        ptzControlBean.setClientToken(token);
        ptzControlBean.setSpeed(speed);
        ptzControlBean.setDirection(direction);
        RetrofitFactory.getInstance().create(PtzApi.class).stopPtz(ptzControlBean).enqueue(new BaseCall<BaseResObj>() {
            @Override
            public void onSuccess(Call<BaseResObj> call, Response<BaseResObj> response, BaseResObj body) {
                // After a confirmed stop there is nothing to stop, so the next move queues only a
                // start.
                currentDirection = null;
                hadStop = true;
            }

            @Override
            public void onError(Call<BaseResObj> call, String errorCode, String msg) {
                // On error the direction is kept, so the next move or release sends a stop for it
                // again.
                hadStop = true;
            }
        });
    }

    public interface OnPTZControlLsn {
        void onPtzOpen();

        void onPtzClose();
    }

    /**
     * Restarts the sender only if a detach cleared sendThread; the first attach finds the
     * constructor's thread still running.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sendThread == null) {
            sendThread = new Thread(sender);
            sendThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field before the interrupt ends the loop either way: at the loop check or
        // in the interrupted sleep.
        Thread thread = sendThread;
        sendThread = null;
        thread.interrupt();
    }
}
