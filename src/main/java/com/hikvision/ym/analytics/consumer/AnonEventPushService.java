/*
 * Uploads locally stored anonymous events in batches on a timer. start schedules a TimerTask that
 * calls pushEvent, which checks init and network, picks a batch from AnonEventAnalyticsDao, marks
 * it 1, and posts it as JSON with the client code and device environment. The asynchronous OkHttp
 * callback deletes the rows on server code 0; otherwise it writes 0 back so a later tick retries
 * them. stopService cancels the Timer so that start can build a new one.
 */
package com.hikvision.ym.analytics.consumer;

import static com.hikvision.ym.analytics.config.ConfigCst.UPLOAD_LIMIT;
import static com.hikvision.ym.analytics.config.ConfigCst.UPLOAD_POLLING_TIME;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hikvision.ym.analytics.AnonEventAnalyticsManager;
import com.hikvision.ym.analytics.config.AnonEventConfig;
import com.hikvision.ym.analytics.cst.EventApiCst;
import com.hikvision.ym.analytics.data.EnvInfo;
import com.hikvision.ym.analytics.data.EventInfo;
import com.hikvision.ym.analytics.data.req.AnonEventInfoReq;
import com.hikvision.ym.analytics.data.req.EnvInfoBindReq;
import com.hikvision.ym.analytics.data.req.EventInfoReq;
import com.hikvision.ym.analytics.data.res.BaseResponse;
import com.hikvision.ym.analytics.storage.dao.AnonEventAnalyticsDao;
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

public final class AnonEventPushService {

  private static final String TAG = "AnonEventPushService";

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Replaced in start after stopService, since a cancelled java.util.Timer rejects new tasks.
   */
  private Timer mTimer = new Timer();
  private TimerTask mTimeTask;
  private volatile boolean isRunning = false;
  private static boolean timerHasCanceled = false;
  private Gson mGson = new Gson();

  private static AnonEventPushService mAnonEventPushService;

  public static AnonEventPushService getInstance() {
    if (null == mAnonEventPushService) {
      synchronized (AnonEventPushService.class) {
        if (null == mAnonEventPushService) {
          mAnonEventPushService = new AnonEventPushService();
        }
      }
    }
    return mAnonEventPushService;
  }

  private AnonEventPushService() {

  }

  public synchronized void start() {
    if (isRunning) {
      return;
    }

    mTimeTask =
        new TimerTask() {
          @Override
          public void run() {
            pushEvent();
          }
        };
    if (timerHasCanceled) {
      mTimer = new Timer();
      timerHasCanceled = false;
    }

    AnonEventConfig eventConfig = AnonEventAnalyticsManager.getInstance().getEventConfig();
    // A configured period above 0 wins; otherwise the period is 2*60*1000 = 120000 ms.
    long uploadPollingTime = UPLOAD_POLLING_TIME;
    if (eventConfig != null && eventConfig.getUploadPollingTime() > 0) {
      uploadPollingTime = eventConfig.getUploadPollingTime();
    }

    // The first push comes 60 s after start, then one per period, so the default gives pushes at
    // 60 s, 180 s and 300 s. Timer uses fixed delay, so a slow run shifts the later ones.
    mTimer.schedule(mTimeTask, 60 * 1000L, uploadPollingTime);
    isRunning = true;
  }

  /**
   * Synchronized so two callers cannot pick and mark the same batch at once. It returns once the
   * request is queued, so the callbacks run later on OkHttp threads without this lock.
   */
  public synchronized void pushEvent() {

    YMLogger.dTag(
        TAG, "timer schedule pushEvent run  on thread-->" + Thread.currentThread().getName());

    boolean hasInitSuccess = AnonEventAnalyticsManager.getInstance().isHasInitSuccess();
    if (!hasInitSuccess) {
      YMLogger.eTag(TAG, "AnonEventAnalytics is uninitialized successfully, please init");
      return;
    }

    boolean connected = NetWorkUtils.isConnect();
    if (!connected) {
      YMLogger.eTag(TAG, "EventPush Network not connect");
      return;
    }
    AnonEventConfig eventConfig = AnonEventAnalyticsManager.getInstance().getEventConfig();
    // Batch size follows the same rule: a configured limit above 0, otherwise 20 rows.
    long pickCount = UPLOAD_LIMIT;
    if (eventConfig != null && eventConfig.getUploadLimit() > 0) {
      pickCount = eventConfig.getUploadLimit();
    }
    // State 0 matches what the callbacks write back on failure, so returned rows are picked again;
    // no rows means no request is sent.
    List<EventInfo> list = AnonEventAnalyticsDao.getInstance().findList(pickCount, 0);
    if (list == null || list.size() == 0) {
      YMLogger.dTag(TAG, "list.size()==0, cancel push");
      return;
    }
    AnonEventInfoReq eventInfoReq = new AnonEventInfoReq();
    eventInfoReq.setClientCode(AnonEventAnalyticsManager.getInstance().getClientCode());
    EnvInfoBindReq.EnvReqBody envReqBody = new EnvInfoBindReq.EnvReqBody();
    // getEnvInfo is dereferenced here, so it must be set before any push reaches this point.
    EnvInfo envInfo = AnonEventAnalyticsManager.getInstance().getEnvInfo();
    envReqBody.setAppVersion(envInfo.appVersion);
    envReqBody.setBrand(envInfo.brand);
    envReqBody.setDeviceId(envInfo.deviceId);
    envReqBody.setModel(envInfo.model);
    envReqBody.setOsVersion(envInfo.osVersion);
    eventInfoReq.setEnvInfo(envReqBody);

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
      // Stored biz JSON is parsed into a raw Map so it is sent as a nested object. Gson reads its
      // numbers as Double, so 3 is sent as 3.0.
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
    AnonEventAnalyticsDao.getInstance().update(eventIds, 1);
    String requestJsonStr = mGson.toJson(eventInfoReq);
    RequestBody body = RequestBody.create(JSON, requestJsonStr);
    // This endpoint is posted without an Authorization header.
    final Request request =
        new Request.Builder()
            .url(EventApiCst.getRequestUrl(EventApiCst.PICK_ANONYMOUS_INFO_REPORT))
            .post(body)
            .build();
    AnonEventAnalyticsManager.getInstance()
        .getOkHttpClient()
        .newCall(request)
        .enqueue(new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            // A failure or cancellation returns the rows to 0 so the next tick resends them.
            AnonEventAnalyticsDao.getInstance().update(eventIds, 0);
            YMLogger.eTag(TAG, "error:" + e.getMessage());
          }
          @Override
          public void onResponse(Call call, Response response) throws IOException {
            BaseResponse baseResponse = null;
            try {
              String reslutStr = response.body().string();
              YMLogger.dTag(TAG, "upload result->" + reslutStr);
              baseResponse = mGson.fromJson(reslutStr, BaseResponse.class);
            } catch (IOException | JsonParseException e) {
              // An unreadable or non-JSON reply, like an error page, leaves no code.
            }
            Integer code = baseResponse == null ? null : baseResponse.getCode();
            // Only code 0 confirms the batch, and the rows are deleted then. Any other code, or
            // none (an empty, unreadable or non-JSON reply), returns them for retry.
            if (code != null && code == 0) {
              AnonEventAnalyticsDao.getInstance().remove(eventIds);
            } else {
              AnonEventAnalyticsDao.getInstance().update(eventIds, 0);
            }
          }
        });
  }

  /**
   * start service
   */
  public void startService() {
    // getInstance yields this same instance, so a call made while a task is running is ignored.
    YMLogger.dTag(" AnonEventPushService", "AnonEventPushService is start");
    AnonEventPushService.getInstance().start();
  }

  /**
   * stop service
   */
  public void stopService() {
    YMLogger.dTag(TAG, "AnonEventPushService is stop");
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
