/*
 * Runs one video playback request for a monitoring point on a background thread and reports
 * results and failures to an OnWorkEvent listener, each tagged with the task's timeId. The chain
 * is serviceToken, then establishConnection, then startPlayback with a freshly generated RSA
 * public key, after which the point's type selects how the recording list is built. Each recording
 * becomes a TimeLineView.TimeSlice clamped to the mStartCalendar to mEndCalendar window and is
 * sent as TimeSliCE_UPDATE, followed by TIMESLICE_ISOK carrying the timeline offset of the first
 * slice. Failures are sent as PLAYBACK_GET_RECOED_FAIL with a Bundle from getData.
 */
package com.hikvision.logisticscloud.video.playback;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.R;
import com.hikvision.logisticscloud.http.VideoService;
import com.hikvision.logisticscloud.http.bean.Camera;
import com.hikvision.logisticscloud.http.bean.Ezviz;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.QueryVrmBean;
import com.hikvision.logisticscloud.http.bean.RecordPlayBackBean;
import com.hikvision.logisticscloud.http.bean.RequestException;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.PlayRecorder;
import com.hikvision.logisticscloud.util.RSAUtils;
import com.hikvision.logisticscloud.util.TimerUtil;
import com.hikvision.logisticscloud.video.HeartLiveTool;
import com.hikvision.logisticscloud.widgets.TimeLineView;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 回放任务
 */

public class BackPlayTask {
    final String TAG = "BackPlayTask";
    /**
     * Timing is started at the top of getVideoInfo and stopped only after a type branch finishes
     * without throwing.
     */
    private PlayRecorder playBackRecorder;
    public static final int PLAYBACK_STOPED = 13; // 回放任务已经被停止
    /**
     * Every failure event raised in this class uses this code, with a getData Bundle as its
     * payload.
     */
    public static final int PLAYBACK_GET_RECOED_FAIL = 20;
    /**
     * Bundle key under which getData stores timeId.
     */
    public static final String TIMEKEY = "time";
    public static final int CONNECTUPDATE = 98; //更新ui loading条
    public static final int VIDEOINFO_UPDATE = 99; //回放信息
    public static final int TimeSliCE_UPDATE = 100; //某个时间段视频的开始结构信息更新
    public static final int TimeSliCELASTTIME_UPDATE = 101; //时间段结束时间更新
    public static final int TIMESLICE_ISOK = 102; //最后一个视频时间已更新完毕

    /**
     * Picks cloud or device record search, and only for the "ezviz" type.
     */
    boolean isCloud;
    /**
     * Lower bound for the first-slice offset: a first slice starting before it gets offset 0.
     */
    Calendar dateStart;
    /**
     * Requested window; every slice's begin and end are clamped into it.
     */
    Calendar mStartCalendar, mEndCalendar;

    /**
     * scheme and session are read once in the constructor, so later changes in GlobalApplication
     * are not seen by this task.
     */
    String scheme;
    String session;

    /**
     * Passed unchanged to startPlayback; the list handlers declare locals with the same names that
     * shadow these fields.
     */
    String startTime, endTime;

    /**
     * First argument of every event, so one listener can tell several tasks apart.
     */
    long timeId;
    OnWorkEvent event;

    MonitoringPoint point;

    /**
     * Holds only the most recently started worker; each start call replaces the reference.
     */
    Thread netThread;

    /**
     * Repeats the token and connection steps without fetching video info, and signals
     * CONNECTUPDATE when both succeed.
     */
    public void refreshConnectForPlay() {
        netThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Short-circuit order means establishConnection is only tried after serviceToken
                // succeeded; the helpers send their own failure events, except for a null point or
                // a plain false from serviceToken, which send none.
                if (!getToken() || !getClientTokenAndCreatLive()) {
                    ;
                } else {
                    event.onEvent(timeId, CONNECTUPDATE, null);
                }

            }
        });
        netThread.start();
    }


    /**
     * new Handler() binds to the Looper of the constructing thread and throws if that thread has
     * none, so the task must be built on a looper thread such as the main thread.
     */
    public BackPlayTask(long id, final MonitoringPoint item,
                        boolean isCloud, Calendar date, Calendar startCal,
                        Calendar endCal, String startTime, String endTime,PlayRecorder recorder, final OnWorkEvent event) {
        this.point = item;
        this.event = event;
        this.timeId = id;
        this.isCloud = isCloud;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dateStart = date;

        this.playBackRecorder = recorder;
        this.mStartCalendar = startCal;
        this.mEndCalendar = endCal;

        session = GlobalApplication.getInstance().getSession();
        scheme = GlobalApplication.getInstance().getScheme();
        handler = new Handler();
    }

    Handler handler ;
    /**
     * Network work runs off the calling thread, so every event from this path except the ehome
     * list arrives on netThread.
     */
    public void startWorkForPlay() {

        netThread = new Thread(() -> {
            if (!getToken() || !getClientTokenAndCreatLive()) {
                ;
            } else {
                getVideoInfo();
            }
        });
        netThread.start();
    }

    /**
     * 获取token
     */
    private boolean getToken() {
        // A null point fails silently; exceptions are reported with their message before returning
        // false.
        if (point == null) {
            return false;
        }
        try {
            //1.获取token
            return VideoService.serviceToken(point.getCameraId(), scheme, session);
        } catch (RequestException e) {
            e.printStackTrace();
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(e.getMessage()));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(e.getMessage()));
            return false;
        }
    }

    /**
     * 获取连接后携带的token 和创建链接
     */
    private boolean getClientTokenAndCreatLive() {
        // Reads the user token at call time, so it depends on the login state held by
        // GlobalApplication.
        if (point == null) {
            return false;
        }
        boolean isConnect = false;
        try {
            String userToken = GlobalApplication.getInstance().getToken();
            //创建通道
            isConnect = VideoService.establishConnection(scheme, userToken, point.getCameraId());
        } catch (Exception e) {
            e.printStackTrace();
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(e.getMessage()));
            return false;
        }
        // Keep-alive starts only after a successful connection; a false result is reported with an
        // empty message.
        if (isConnect) {
            HeartLiveTool.getInstance().startKeepLive();
        } else {
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(""));
        }
        return isConnect;
    }

    /**
     * 获取播放信息
     */
    private void getVideoInfo() {
        // Paired with stopRecordVideosTime near the end of the try block.
        playBackRecorder.startRecordVideosTime();
        String type = point.getType();
        // A point without a type stops here with no event, leaving the recorder timing started.
        if (type == null) {
            return;
        }
        VideoInfo info;
        // A new 2048-bit key pair is made per call; only modulus and exponent are sent, and the
        // private key goes to startPlayback with the request.
        KeyPair keyPair = RSAUtils.generateRSAKeyPair(2048);
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        BigInteger publicExponent = publicKey.getPublicExponent();
        // BigInteger.toByteArray is two's complement and may carry a leading zero byte; NO_WRAP
        // keeps the Base64 text on one line.
        String modulus = Base64.encodeToString(publicKey.getModulus().toByteArray(), Base64.NO_WRAP);
        String exponent = Base64.encodeToString(publicExponent.toByteArray(), Base64.NO_WRAP);

        //必要参数
        String clientToken = GlobalApplication.getInstance().getClientToken();
        try {
            info = VideoService.startPlayback(clientToken, modulus, exponent, startTime, endTime, privateKey);

            // The listener gets the VideoInfo before any list is built, whatever the branch.
            event.onEvent(timeId, VIDEOINFO_UPDATE, info);

            // Both ezviz-style branches set up the SDK with the app key and access token returned
            // by the server before searching records.
            if (type.equals("ezviz")) {
                Ezviz ezviz = info.getEzviz();
                Camera camera = info.getCamera();

                String key = ezviz.getAppkey();
                String token = ezviz.getToken();
                EZOpenSDK.initLib(GlobalApplication.getInstance(), key);
                EZOpenSDK.getInstance().setAccessToken(token);


                List findRecordFile = null;
                String serialnum = ezviz.getDeviceserialnum();
                if (isCloud) {
                    //播放云录像视频
                    findRecordFile = EZOpenSDK.getInstance().searchRecordFileFromCloud(serialnum,
                            Integer.parseInt(camera.getChannel()), mStartCalendar, mEndCalendar);
                } else {
                    //播放设备录像视频
                    findRecordFile = EZOpenSDK.getInstance().searchRecordFileFromDevice(serialnum,
                            Integer.parseInt(camera.getChannel()), mStartCalendar, mEndCalendar);
                }
                // Cloud and device results are merged into one Object list so
                // handleGetEzvizRecordList can tell them apart with instanceof.
                ArrayList<Object> recordFiles = new ArrayList<>();
                recordFiles.addAll(findRecordFile);
                if (recordFiles.size() > 0) {
                    handleGetEzvizRecordList(recordFiles);
                } else {
                    event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
                }
            } else if (type.equals("ys.gb28181")) {
                Ezviz ezviz = info.getEzviz();
                Camera camera = info.getCamera();

                String key = ezviz.getAppkey();
                String token = ezviz.getToken();

                EZOpenSDK.initLib(GlobalApplication.getInstance(), key);
                EZOpenSDK.getInstance().setAccessToken(token);

                // The serial sent to the device search is platformId and device serial joined by a
                // colon; this branch ignores isCloud.
                String serialnum = ezviz.getPlatformId() + ":" + ezviz.getDeviceserialnum();
                //播放设备录像视频
                List<EZDeviceRecordFile> findRecordFile = EZOpenSDK.getInstance().searchRecordFileFromDevice(serialnum,
                        Integer.parseInt(camera.getChannel()), mStartCalendar, mEndCalendar);
                ArrayList<Object> recordFiles = new ArrayList<>();
                recordFiles.addAll(findRecordFile);
                if (recordFiles.size() > 0) {
                    handleGetEzvizRecordList(recordFiles);
                } else {
                    event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
                }

            } else if (type.equals("808_lRkRhoAS")) {
                // Any of the three missing cases (no QueryVrm, no result list, empty list) is
                // reported as "no record".
                if (info.getQueryVrm() == null ||
                        info.getQueryVrm().getHatcResult() == null ||
                        info.getQueryVrm().getHatcResult().size() == 0) {
                    event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
                } else {
                    List<QueryVrmBean.BackPlayItem> itemList = info.getQueryVrm().getHatcResult();
                    hadnleNPCRecordList(itemList);
                }
            } else {
                // Any other type goes to XML parsing of the VRM result.
                handlePlayBackUrl(info);
            }
            // Reached only when no exception was thrown in the branch.
            playBackRecorder.stopRecordVideosTime();
        }
        //BaseException、RequestException、
        catch (RequestException e) {
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(e.getMsg()));
        } catch (BaseException e) {
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(e.getMessage()));
        } catch (Exception e) {
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
        }
    }


    /**
     * Clamps each device or cloud file to the window, sends it as a slice with its list index,
     * then sends TIMESLICE_ISOK after the last entry.
     */
    private void handleGetEzvizRecordList(ArrayList<Object> recordFiles) {
        Calendar beginTime;
        Calendar endTime;

        int moveTo = -1; //直接移动到这里

        for (int i = 0; i < recordFiles.size(); i++) {

            Object file = recordFiles.get(i);
            if (file == null) {
                continue;
            }
            if (file instanceof EZDeviceRecordFile) {
                EZDeviceRecordFile deviceRecordFile = (EZDeviceRecordFile) file;

                beginTime = deviceRecordFile.getStartTime();
                endTime = deviceRecordFile.getStopTime();
                TimeLineView.TimeSlice slice = new TimeLineView.TimeSlice();
                // Example: file 07:50–08:40 with window 08:00–09:00 gives slice 08:00–08:40; the
                // slice holds the window Calendar itself, not a copy.
                if (beginTime.before(mStartCalendar)) {
                    slice.setBeginTime(mStartCalendar);
                } else {
                    slice.setBeginTime(beginTime);
                }
                if (endTime.after(mEndCalendar)) {
                    slice.setEndTime(mEndCalendar);
                } else {
                    slice.setEndTime(endTime);
                }
                slice.setEzDeviceRecordFile(deviceRecordFile);
                //给个下标值
                slice.index = i;
                event.onEvent(timeId, TimeSliCE_UPDATE, slice);
            } else if (file instanceof EZCloudRecordFile) {
                EZCloudRecordFile cloudRecordFile = (EZCloudRecordFile) file;
                beginTime = cloudRecordFile.getStartTime();
                endTime = cloudRecordFile.getStopTime();
                TimeLineView.TimeSlice slice = new TimeLineView.TimeSlice();
                if (beginTime.before(mStartCalendar)) {
                    slice.setBeginTime(mStartCalendar);
                } else {
                    slice.setBeginTime(beginTime);
                }
                if (endTime.after(mEndCalendar)) {
                    slice.setEndTime(mEndCalendar);
                } else {
                    slice.setEndTime(endTime);
                }
                slice.setCloudRecordFile(cloudRecordFile);
                slice.index = i;
                event.onEvent(timeId, TimeSliCE_UPDATE, slice);
            } else {
                // A null or unknown entry skips the checks below too, so if it is at index 0 the
                // offset stays -1, and if it is last no TIMESLICE_ISOK is sent.
                continue;
            }

            // The offset uses the file's unclamped start time, unlike the other two list handlers.
            if (i == 0) {
                Calendar startCalendar = beginTime;
                int seconds = 0;
                if (startCalendar.before(dateStart)) {
                    seconds = 0;
                } else {
                    seconds = startCalendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                            startCalendar.get(Calendar.MINUTE) * 60 +
                            startCalendar.get(Calendar.SECOND);
                }
                Log.d("seconds", "" + seconds);
                // Two timeline units per minute: a start of 08:30:00 gives 30600 seconds and
                // 2*60*30600/3600 = 1020; the largest value, 86399 seconds, gives 2879 and fits
                // easily in an int.
                moveTo = 2 * 60 * seconds / 3600;
            }

            // TIMESLICE_ISOK carries the Integer offset as its payload.
            if (i == recordFiles.size() - 1) {
                event.onEvent(timeId, TIMESLICE_ISOK, moveTo);
            }

        }
    }

    /**
     * NPC的回放列表
     */
    private void hadnleNPCRecordList(List<QueryVrmBean.BackPlayItem> itemList) {
        // Same pattern as the ezviz handler, but times come from strings parsed by TimerUtil and
        // slices carry type 0 and the item's file size.
        int moveTo = -1; //直接移动到这里

        for (int i = 0; i < itemList.size(); i++) {
            String startTime = itemList.get(i).getStartTime();
            String endTime = itemList.get(i).getEndTime();
            Calendar startCalendar = TimerUtil.getCalendarByStrDate(startTime);
            if (startCalendar.before(mStartCalendar)) {
                startCalendar = mStartCalendar;
            }

            Calendar endCalendar = TimerUtil.getCalendarByStrDate(endTime);
            if (endCalendar.after(mEndCalendar)) {
                endCalendar = mEndCalendar;
            }

            // break ends the loop, so later items and the final TIMESLICE_ISOK are not sent.
            if (startCalendar == null || endCalendar == null) {
                LogUtils.i(TAG, "hadnleNPCRecordList 时间转换错误");
                break;
            }
            TimeLineView.TimeSlice slice = new TimeLineView.TimeSlice();
            slice.setBeginTime(startCalendar);
            slice.setEndTime(endCalendar);
            slice.setType(0);
            slice.setFileSize(itemList.get(i).getFileSize());
            slice.index = i;
            event.onEvent(timeId, TimeSliCE_UPDATE, slice);

            if (i == 0) {
                int seconds = 0;
                if (startCalendar.before(dateStart)) {
                    seconds = 0;
                } else {
                    seconds = startCalendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                            startCalendar.get(Calendar.MINUTE) * 60 +
                            startCalendar.get(Calendar.SECOND);
                }
                Log.d("seconds", "" + seconds);
                // Here the offset is taken from the clamped start, so a first item before the
                // window begins at mStartCalendar's time of day.
                moveTo = 2 * 60 * seconds / 3600;
            }

            if (i == itemList.size() - 1) {
                event.onEvent(timeId, TIMESLICE_ISOK, moveTo);
            }
        }
    }

    /**
     * 处理回放获取的 u8  或者海康通信的列表
     */
    private void handlePlayBackUrl(final VideoInfo info) {
        // Parses the XML text in getVrmResult into one RecordPlayBackBean per RecordSegment
        // element plus the SegmentListPlayUrl value.
        final String playBackUrl = info.getQueryVrm().getVrmResult();
        final List<RecordPlayBackBean> recordList = new ArrayList<>();
        String ehomeurl = "";
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(playBackUrl.getBytes("utf-8"));
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(inputStream, "utf-8");
            int eventType = xml.getEventType();

            RecordPlayBackBean recordPlayBackBean = null;
            // nextText leaves the parser on the matching end tag, so next() below moves past field
            // elements without re-reading them.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String targetName = xml.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // 文档开始标记
                        break;
                    case XmlPullParser.START_TAG:
                        // 开始标签
                        if ("SegmentListPlayUrl".equals(targetName)) {
                            // Only the last SegmentListPlayUrl seen is kept.
                            ehomeurl = xml.nextText();
                        } else if ("RecordSegment".equals(targetName)) {
                            // A fresh bean per segment keeps list entries distinct.
                            recordPlayBackBean = new RecordPlayBackBean();
                        } else if ("BeginTime".equals(targetName)) {
                            // These setters assume a RecordSegment start tag came first. Otherwise
                            // the call throws and the catch below reports the failure.
                            recordPlayBackBean.setBeginTime(xml.nextText());
                        } else if ("EndTime".equals(targetName)) {
                            recordPlayBackBean.setEndTime(xml.nextText());
                        } else if ("RecordType".equals(targetName)) {
                            recordPlayBackBean.setRecordType(xml.nextText());
                        } else if ("MediaDataLen".equals(targetName)) {
                            recordPlayBackBean.setMediaDataLen(xml.nextText());
                        } else if ("IsLocked".equals(targetName)) {
                            recordPlayBackBean.setIsLocked(xml.nextText());
                        } else if ("PlayURL".equals(targetName)) {
                            recordPlayBackBean.setPlayURL(xml.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // 结束标签
                        if ("RecordSegment".equals(xml.getName())) {
                            // Segments are added at their end tag, so a segment is listed only
                            // once all of its fields have been read.
                            recordList.add(recordPlayBackBean);
                        }
                        break;
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
            // Any parse error discards partial results and reports "no record".
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
            return;
        }
        // info was already passed with VIDEOINFO_UPDATE, so a listener holding that same object
        // sees this field once it is set.
        info.EHOMEURL = ehomeurl;
        // Handing off to the constructor thread's Looper means the ehome slice events arrive
        // there, not on netThread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleEhomeRecordList(recordList);
            }
        });

    }

    /**
     * 处理回放的列表
     */

    private void handleEhomeRecordList(List<RecordPlayBackBean> recordList) {
        // An empty list reports "no record"; the loop then runs zero times, so no TIMESLICE_ISOK
        // follows.
        int moveTo = -1; //直接移动到这里
        if (recordList.size() == 0) {
            event.onEvent(timeId, PLAYBACK_GET_RECOED_FAIL, getData(GlobalApplication.getInstance().getString(R.string.tip_no_record)));
        }

        for (int i = 0; i < recordList.size(); i++) {
            RecordPlayBackBean item = recordList.get(i);
            Calendar timeEnd = null;
            Calendar timeStart = null;
            String startTime = item.getBeginTime();
            String endTime = item.getEndTime();

            timeStart = TimerUtil.getCalendarByStrDate2(startTime);
            if (timeStart.before(mStartCalendar)) {
                // Clones keep the slice from sharing the window Calendar, unlike the other
                // handlers.
                timeStart = (Calendar) mStartCalendar.clone();
            }
            timeEnd = TimerUtil.getCalendarByStrDate2(endTime);
            if (timeEnd.after(mEndCalendar)) {
                timeEnd = (Calendar) mEndCalendar.clone();
            }

            // Only this handler also sends each clamped end time as TimeSliCELASTTIME_UPDATE, just
            // before the slice itself.
            event.onEvent(timeId, TimeSliCELASTTIME_UPDATE, timeEnd);

            TimeLineView.TimeSlice slice = new TimeLineView.TimeSlice();
            slice.setBeginTime(timeStart);
            slice.setEndTime(timeEnd);
            slice.setType(0);
            slice.index = i;
            event.onEvent(timeId, TimeSliCE_UPDATE, slice);

            if (i == 0) {
                Calendar startCalendar = timeStart;
                int seconds = 0;
                if (startCalendar.before(dateStart)) {
                    seconds = 0;
                } else {
                    seconds = startCalendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                            startCalendar.get(Calendar.MINUTE) * 60 +
                            startCalendar.get(Calendar.SECOND);
                }
                Log.d("seconds", "" + seconds);
                moveTo = 2 * 60 * seconds / 3600;
            }
            if (i == recordList.size() - 1) {
                event.onEvent(timeId, TIMESLICE_ISOK, moveTo);
            }
        }
    }


    private void goToLoginActivity(){

    }

    /**
     * Single callback for every result; what selects the code and object is a VideoInfo,
     * TimeSlice, Calendar, Integer offset or getData Bundle.
     */
    public interface OnWorkEvent {
        void onEvent(long id, int what, Object object);
    }

    /**
     * The Bundle carries the message and timeId so the receiver can match a failure to its task;
     * an empty message is sent when a connection is refused.
     */
    public Bundle getData(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putLong(TIMEKEY, timeId);
        return bundle;
    }

}
