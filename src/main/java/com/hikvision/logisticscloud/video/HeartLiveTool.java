/*
 * Keeps a video session alive and tears it down on the server. startKeepLive cancels any running
 * heartbeat and, when the application reports a positive lifetime, starts a Timer that sends the
 * client token as a heartbeat every third of that lifetime. The stop and teardown methods hand
 * their VideoService calls to a shared thread pool, so they run off the caller's thread and read
 * the current client token only when they run. The combined variants run both calls in order on
 * one worker and then post the optional callback to mainHandler. All callers share the one lazily
 * created instance.
 */
package com.hikvision.logisticscloud.video;

import android.os.Handler;
import android.text.TextUtils;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.VideoService;
import com.hikvision.logisticscloud.http.bean.RequestException;
import com.hikvision.logisticscloud.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartLiveTool {
    private static final String TAG = "LivePresenter";
    /**
     * Default period; startKeepLive overwrites it before every schedule.
     */
    private long KEEPLIVE_PERIOD = 15000L;
    /**
     * Tasks go into an unbounded queue, so the pool never grows past its four core threads and any
     * further calls wait in the queue.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 6, 20000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    private Timer keepLiveTimer;

    private static HeartLiveTool instance;

    /**
     * Bound to the Looper of the thread that first calls getInstance, and finishRequest callbacks
     * run on that thread.
     */
    private Handler mainHandler = new Handler();

    private HeartLiveTool() {
    }

    public static HeartLiveTool getInstance() {
        if (instance == null) {
            instance = new HeartLiveTool();
        }
        return instance;
    }

    public void startKeepLive() {
        // Cancelling first keeps repeated calls from leaving two timers running. It also leaves
        // keepLiveTimer null, so the branch below always builds a new Timer and recomputes the
        // period.
        stopKeepLive();
        final long liveTime = GlobalApplication.getInstance().getLifeTime();
        if (liveTime > 0) {
            if (keepLiveTimer == null) {
                keepLiveTimer = new Timer();
                // heartbeat every third of the session lifetime (seconds -> ms)
                this.KEEPLIVE_PERIOD = (liveTime / 3) * 1000;
            }
            // Integer division truncates before scaling: a lifetime of 10 gives 3 * 1000 = 3000
            // ms. A lifetime of 1 or 2 gives 0, and the method returns without scheduling, leaving
            // the new Timer idle until the next stopKeepLive cancels it.
            if (KEEPLIVE_PERIOD == 0) {
                return;
            }
            // Fixed-delay schedule whose first run waits one full period. The task runs on the
            // Timer's own thread, so the blocking heartbeat call stays off the main thread.
            keepLiveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "keepLive..." + liveTime);
                    String token = GlobalApplication.getInstance().getClientToken();
                    // An empty token skips only this tick; the timer keeps firing.
                    if (!TextUtils.isEmpty(token)) {
                        // Catching everything keeps an exception from escaping run, which would
                        // end the Timer thread and every later heartbeat.
                        try {
                            VideoService.keepHeartbeat(token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, KEEPLIVE_PERIOD, KEEPLIVE_PERIOD);
        }
    }

    public void stopKeepLive() {
        if (keepLiveTimer != null) {
            keepLiveTimer.cancel();
            keepLiveTimer = null;
        }
    }

    /**
     * Cancels the heartbeat before queueing the teardown, so no later tick is scheduled once this
     * returns.
     */
    public void destroyConnection() {
        stopKeepLive();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = GlobalApplication.getInstance().getClientToken();
                try {
                    VideoService.destroyConnection(token);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stopPreview(final long timeId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = GlobalApplication.getInstance().getClientToken();
                try {
                    VideoService.stopPreview(token, timeId);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stopPlayback(final long timeId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = GlobalApplication.getInstance().getClientToken();
                try {
                    VideoService.stopPlayback(token, timeId);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the preview and then destroys the connection on the same worker. Each call has its own
     * try, so the destroy still runs when the stop fails, and the callback is posted after both
     * whatever their outcome. The heartbeat timer is left untouched.
     */
    public void destroyConnectionAndStopPreview(final long timeId, final AfterNetWorkCallBack callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = GlobalApplication.getInstance().getClientToken();
                try {
                    VideoService.stopPreview(token, timeId);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    VideoService.destroyConnection(token);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callBack != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.finishRequest();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same sequence as destroyConnectionAndStopPreview, with stopPlayback as the first call.
     */
    public void destroyConnectionAndstopPlayback(final long timeId, final AfterNetWorkCallBack callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String token = GlobalApplication.getInstance().getClientToken();
                try {
                    VideoService.stopPlayback(token, timeId);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    VideoService.destroyConnection(token);
                } catch (RequestException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callBack != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.finishRequest();
                        }
                    });
                }
            }
        });
    }

    /**
     * Signals that the queued network calls have finished, whether or not they succeeded; it runs
     * on mainHandler's thread.
     */
    public interface AfterNetWorkCallBack {
        void finishRequest();
    }
}
