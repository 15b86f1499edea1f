/*
 * Runnable that saves one event through the event DAO singleton when run. A save failure is
 * printed and swallowed, so the executing thread never sees it.
 */
package com.hikvision.ym.analytics.task;

import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.storage.dao.EventAnalyticsDao;

/**
 * desc ：保存事件的任务
 */
public class EventTask implements Runnable {

    private EventInfo mEventInfo;

    public EventTask(EventInfo eventInfo) {
        mEventInfo = eventInfo;
    }

    @Override
    public void run() {
        try {
            EventAnalyticsDao.getInstance().save(mEventInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
