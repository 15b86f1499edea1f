/*
 * Uploads locally stored events in batches on a timer, authorized by the business token. start
 * schedules a TimerTask that calls pushEvent, which checks init, network and token, picks a batch
 * from EventAnalyticsDao, marks it 1, and posts it as JSON with a bearer header. The asynchronous
 * OkHttp callback deletes the rows on server code 0; otherwise it writes 0 back. A 401 also clears
 * the token, and code 101 starts an environment rebind. stopService cancels the Timer so that
 * start can build a new one.
 */
package com.hikvision.ym.analytics.consumer;

import static com.hikvision.ym.analytics.config.ConfigCst.UPLOAD_LIMIT;
import static com.hikvision.ym.analytics.config.ConfigCst.UPLOAD_POLLING_TIME;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hikvision.ym.analytics.EventAnalyticsManager;
import com.hikvision.ym.analytics.config.ConfigCst.HttpHeader;
import com.hikvision.ym.analytics.config.EventConfig;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.data.req.EventInfoReq;
import com.hikvision.ym.analytics.data.res.BaseResponse;
import com.hikvision.ym.analytics.storage.dao.EventAnalyticsDao;
import com.hikvision.ym.analytics.task.EnvInfoBindTask;
import com.hikvision.ym.toolkit.app.NetWorkUtils;
import com.hikvision.ym.toolkit.app.logger.YMLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 事件服务
 *
 */
public final class EventPushService {

  private static final String TAG = "EventPushService";

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Replaced in start after stopService, since a cancelled java.util.Timer rejects new tasks.
   */
  private Timer mTimer = new Timer();
  private TimerTask mTimeTask;
  private volatile boolean isRunning = false;
  private static boolean timerHasCanceled = false;
  private Gson mGson = new Gson();

  private static EventPushService mEventPushService;

  public static EventPushService getInstance() {
    if (null == mEventPushService) {
      synchronized (EventPushService.class) {
        if (null == mEventPushService) {
          mEventPushService = new EventPushService();
        }
      }
    }
    return mEventPushService;
  }

  private EventPushService() {

  }


  public synchronized void start() {
    if (isRunning) {
      return;
    }

    mTimeTask = new TimerTask() {
      @Override
      public void run() {
        pushEvent();
      }
    };
    if (timerHasCanceled) {
      mTimer = new Timer();
      timerHasCanceled = false;
    }

    EventConfig eventConfig = EventAnalyticsManager.getInstance().getEventConfig();
    // A configured period above 0 wins; otherwise the period is 2*60*1000 = 120000 ms.
    long uploadPollingTime = UPLOAD_POLLING_TIME;
    if (eventConfig != null && eventConfig.getUploadPollingTime() > 0) {
      uploadPollingTime = eventConfig.getUploadPollingTime();
    }

    // The first push comes 60 s after start, then one per period, so the default gives pushes at
    // 60 s, 180 s and 300 s. Timer uses fixed delay.
    mTimer.schedule(mTimeTask, 60 * 1000L, uploadPollingTime);
    isRunning = true;

  }

  /**
   * 上传事件
   */
  public synchronized void pushEvent() {
    YMLogger.dTag(TAG, "timer schedule pushEvent run  on thread-->" + Thread.currentThread().getName());
    boolean hasInitSuccess = EventAnalyticsManager.getInstance().isHasInitSuccess();
    if (!hasInitSuccess) {
      YMLogger.eTag(TAG, "EventAnalytics is uninitialized successfully, please init");
      return;
    }
    boolean connected = NetWorkUtils.isConnect();
    if (!connected) {
      YMLogger.eTag(TAG, "EventPush Network not connect");
      return;
    }
    //check token exist
    String token = EventAnalyticsManager.getInstance().getBusinessToken();
    // An empty or null token skips the tick before any row is read or marked.
    if (TextUtils.isEmpty(token)) {
      YMLogger.eTag(TAG, "BusinessToken is null or 401");
      return;
    }
    EventConfig eventConfig = EventAnalyticsManager.getInstance().getEventConfig();
    // Batch size follows the same rule: a configured limit above 0, otherwise 20 rows.
    long pickCount = UPLOAD_LIMIT;
    if (eventConfig != null && eventConfig.getUploadLimit() > 0) {
      pickCount = eventConfig.getUploadLimit();
    }
    // State 0 matches what the callbacks write back on failure, so returned rows are picked again;
    // no rows means no request is sent.
    List<EventInfo> list = EventAnalyticsDao.getInstance().findList(pickCount, 0);
    if (list == null || list.size() == 0) {
      YMLogger.dTag(TAG, "list.size()==0, cancel push");
      return;
    }
    // Unlike the anonymous upload, this request carries only the event list, with no client code
    // or environment.
    EventInfoReq eventInfoReq = new EventInfoReq();

    List<EventInfoReq.EventBody> bodyList = new ArrayList<>();
    List<Long> eventIds = new ArrayList<>();
    for (EventInfo eventInfo : list) {
      EventInfoReq.EventBody body = new EventInfoReq.EventBody();
      body.setLc(eventInfo.getEventCode());
      body.setEty(eventInfo.getEventType());
      body.setEt(eventInfo.getEventTime());
      // rt is the push time, separate from the stored event time in et, so a retried event carries
      // a newer rt.
      body.setRt(System.currentTimeMillis());
      String eventBiz = eventInfo.getEventBiz();
      // Stored biz JSON becomes a raw Map so it is sent as a nested object. Gson reads its numbers
      // as Double, so 3 is sent as 3.0.
      if (!TextUtils.isEmpty(eventBiz)) {
        Map map = mGson.fromJson(eventBiz, Map.class);
        body.setBiz(map);
      }
      eventIds.add(eventInfo.getId());
      bodyList.add(body);
    }

    // Marking the batch 1 before sending keeps it out of the next findList while the request is in
    // flight.
    eventInfoReq.setDataList(bodyList);
    //修改状态
    EventAnalyticsDao.getInstance().update(eventIds, 1);
    String requestJsonStr = mGson.toJson(eventInfoReq);
    RequestBody body = RequestBody.create(JSON, requestJsonStr);
    // The header value is TOKEN_TYPE, a space, then the token read above.
    final Request request = new Request.Builder()
            .url(EventApiCst.getRequestUrl(EventApiCst.PICK_INFO_REPORT))
            .addHeader(HttpHeader.AUTHORIZATION, HttpHeader.TOKEN_TYPE + " " + token)
            .post(body)
            .build();
    // Logs the whole request JSON, including each event's biz map.
    YMLogger.dTag(TAG, "request jsonContent->" + requestJsonStr);
    EventAnalyticsManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // A failure or cancellation returns the rows to 0 so the next tick resends them.
        EventAnalyticsDao.getInstance().update(eventIds, 0);
        YMLogger.eTag(TAG, "error:" + e.getMessage());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // A 401 is handled before the body is read; the response is only closed. Rows go back to
        // pending and the token is cleared, so pushEvent skips until a new token arrives.
        if (response.code() == 401) {
          YMLogger.dTag(TAG, "request reslutCode is 401");
          response.close();
          EventAnalyticsDao.getInstance().update(eventIds, 0);
          EventAnalyticsManager.getInstance().setBusinessToken(null);
          return;
        }
        BaseResponse baseResponse = null;
        try {
          String reslutStr = response.body().string();
          YMLogger.dTag(TAG, "upload result->" + reslutStr);
          baseResponse = mGson.fromJson(reslutStr, BaseResponse.class);
        } catch (IOException | JsonParseException e) {
          // An unreadable or non-JSON reply, like an error page, leaves no code.
        }
        Integer code = baseResponse == null ? null : baseResponse.getCode();
        // Only code 0 confirms the batch, and the rows are deleted then. Any other code, or none
        // (an empty, unreadable or non-JSON reply), returns them for retry.
        if (code != null && code == 0) {
          EventAnalyticsDao.getInstance().remove(eventIds);
        } else {
          EventAnalyticsDao.getInstance().update(eventIds, 0);
          //101 env not bind
          if (code != null && code == 101) {
            YMLogger.dTag(TAG, "EnvInfo rebind");
            // The rows were already reset to 0 above, so the next tick resends them after the
            // rebind. execBind receives a null callback.
            EnvInfoBindTask task = new EnvInfoBindTask(EventAnalyticsManager.getInstance()
                    .getClientCode(), EventAnalyticsManager.getInstance().getEnvInfo());
            task.execBind(null);
          }
        }
      }
    });

  }

  /**
   * start service
   */
  public void startService() {
    // getInstance yields this same instance, so a call made while a task is running is ignored.
    YMLogger.dTag(" EventPushService", "EventPushService is start");
    EventPushService.getInstance().start();
  }

  /**
   * stop service
   */
  public void stopService() {
    YMLogger.dTag(TAG, "EventPushService is stop");
    // This only acts once start has run. Cancelling the Timer does not cancel a queued request,
    // whose callback still settles its batch.
    if (mTimeTask != null && mTimer != null) {
      mTimer.cancel();
      mTimeTask.cancel();
      timerHasCanceled = true;
      isRunning = false;
    }
  }


}
