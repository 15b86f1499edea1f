/*
 * Runs a task after a delay on an Android Handler, and the task repeats only when the task itself
 * or its owner calls updataTime to post it again. startTime creates the Handler and stores the
 * task and interval once. Pause, resume, cancel and stop act through the mark and pause flags and
 * through the pending post.
 */
package com.hikvision.logisticscloud.util;

import android.os.Handler;

/**
 * 程序内部使用的简单计时器
 * Timer: 接受一个计时任务(Runnable),每隔一定的时间执行一次。
 */
public class Timer {
    /**
     * 计时器
     */
    private Handler mTimeHandler = null;
    /**
     * 计时器开启标志位
     */
    private boolean mTimerMark = false;
    /**
     * 暂停更新时间标志位
     */
    private boolean mPuaseUpdateTime = false;
    /**
     * 计时任务
     */
    private Runnable mTimerRunnable = null;
    /**
     * 更新间隔(多久调用一次)
     */
    private int mUpdateTime = 0;

    /**
     * 启动计时器
     */
    public void startTime(Runnable r, int updateTime) {
        if (r == null || updateTime < 0) {
            return;
        }
        if (null == mTimeHandler) {
            // The no-argument Handler binds to the calling thread's Looper, so the first startTime
            // must run on a thread that has one, usually the main thread.
            mTimeHandler = new Handler();
            mTimerRunnable = r;
            mUpdateTime = updateTime;
            mTimerMark = true;
            mPuaseUpdateTime = false;
        }
        // On later calls while the Handler exists, r is ignored and the stored task is posted
        // again, using this call's updateTime as the delay.
        if (mTimerMark) {  //计时
            mTimeHandler.postDelayed(mTimerRunnable, updateTime);
        } else {
            //停止计时
            mTimeHandler.postDelayed(null, 0);
        }
    }

    /**
     * 返回值为true表示暂停
     */
    public boolean isStop() {
        return !mTimerMark;
    }

    /**
     * 标志位true:表示开始记时,否则表示停止计时
     */
    public void setTimeMark(boolean timeMark) {
        mTimerMark = timeMark;
    }

    /**
     * 通过延时循环的方式来更新时间
     */
    public void updataTime() {
        if (null == mTimeHandler) {
            return;
        }
        if (mTimerMark) {  //计时
            if (!mPuaseUpdateTime) {
                // Pausing only prevents this re-post; a task already queued still runs once.
                mTimeHandler.postDelayed(mTimerRunnable, mUpdateTime);
            }
        } else {  //停止计时
            mTimeHandler.postDelayed(null, 0);
        }
    }

    /**
     * 暂停时间更新(异步暂停)
     */
    public void pauseUpdateTime() {
        mPuaseUpdateTime = true;
    }

    /**
     * 恢复更新时间
     */
    public void resumeUpdateTime() {
        if (mPuaseUpdateTime) {
            mPuaseUpdateTime = false;
            updataTime();
        }
    }

    /**
     * 结束计时(异步结束)
     */
    public void cancelTime() {
        if (null != mTimeHandler) {
            // Unlike stopTime, this keeps the Handler and the mark, so a later updataTime or
            // startTime posts the task again.
            mTimeHandler.removeCallbacks(mTimerRunnable);
        }
    }

    /**
     * 停止计时(主线程同步)
     */
    public void stopTime() {
        mTimerMark = false;
        if (null != mTimeHandler) {
            mTimeHandler.removeCallbacks(mTimerRunnable);
            mTimeHandler = null;// 置空后，下次调用startTime时会重新创建Handler
        }
    }
}
