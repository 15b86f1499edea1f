/*
 * Background job that asks the event DAO for records with status 1 and writes status 0 back for
 * all of their ids in one update. Any exception is printed and swallowed, so the runnable never
 * throws.
 */
package com.hikvision.ym.analytics.task;

import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.storage.dao.EventAnalyticsDao;

import java.util.ArrayList;
import java.util.List;

public class EventStatusResetTask implements Runnable {
    @Override
    public void run() {
        try {
            // 将状态为 1 的事件重置为状态 0
            List<EventInfo> records = EventAnalyticsDao.getInstance().findList(Integer.MAX_VALUE, 1);
            if (records == null || records.size() == 0) {
                return;
            }
            // The ids are gathered first so that a single update call covers the whole batch.
            List<Long> ids = new ArrayList<>();
            for (EventInfo eventInfo : records) {
                ids.add(eventInfo.getId());
            }
            EventAnalyticsDao.getInstance().update(ids, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
