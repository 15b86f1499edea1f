// Stand-in for the video cloud SDK's EZOpenSDK: a plain stand-in of the cloud and its devices. It
// knows the apps, devices, cameras and recordings set up in ez_cloud.json beside this file, answers
// from them and from the caller's input, and refuses unknown apps, tokens, devices and cameras with
// a BaseException. Nothing is sent over a network.
package com.videogo.openapi;

import android.app.Application;
import android.util.Log;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EZOpenSDK {
    private static final String TAG = "EZOpenSDK";
    static final int ERROR_NOT_INITIALISED = 400;
    static final int ERROR_ACCESS_TOKEN = 401;
    static final int ERROR_DEVICE_UNKNOWN = 404;
    static final int ERROR_CAMERA_UNKNOWN = 405;
    static final int ERROR_DEVICE_OFFLINE = 410;
    static final int ERROR_VERIFY_CODE = 412;
    static final int ERROR_NO_RECORD = 416;
    static final int ERROR_NOT_SUPPORTED = 501;

    private static final JSONObject CLOUD = load();
    private static final EZOpenSDK INSTANCE = new EZOpenSDK();
    private static volatile boolean showLog = true;

    private String appKey;
    private String accessToken;

    private EZOpenSDK() {
    }

    private static JSONObject load() {
        try (InputStream in = EZOpenSDK.class.getResourceAsStream("ez_cloud.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read ez_cloud.json", e);
        }
    }

    static void log(String message) {
        if (showLog) {
            Log.d(TAG, message);
        }
    }

    /** True when appKey is an app the cloud knows; otherwise the SDK is left uninitialised. */
    public static boolean initLib(Application application, String appKey) {
        boolean known = find(CLOUD.optJSONArray("apps"), "appKey", appKey) != null;
        synchronized (INSTANCE) {
            INSTANCE.appKey = known ? appKey : null;
        }
        log("initLib " + appKey + ": " + known);
        return known;
    }

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return CLOUD.optString("sdkVersion");
    }

    public static void finiLib() {
        synchronized (INSTANCE) {
            INSTANCE.appKey = null;
            INSTANCE.accessToken = null;
        }
    }

    public static void showSDKLog(boolean show) {
        showLog = show;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** A player for one camera, or null before initLib; the camera is checked when play starts. */
    public synchronized EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return appKey == null ? null : new EZPlayer(this, deviceSerial, cameraNo);
    }

    /** True when the camera offers the level, which then becomes its level; false otherwise. */
    public boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
        JSONObject camera = camera(deviceSerial, cameraNo);
        synchronized (CLOUD) {
            if (find(camera.optJSONArray("qualities"), "videoLevel", videoLevel) == null) {
                return false;
            }
            // The new level is written only into the in-memory cloud data, so it lasts for this
            // process and is what quality() picks from then on; the SDK asks the device through
            // the cloud instead.
            put(camera, "videoLevel", videoLevel);
        }
        log("setVideoLevel " + deviceSerial + "/" + cameraNo + ": " + videoLevel);
        return true;
    }

    /** True when the online device can do the command (zoom or pan/tilt). */
    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command,
            EZConstants.EZPTZAction action, int speed) throws BaseException {
        camera(deviceSerial, cameraNo);
        JSONObject device = device(deviceSerial);
        if (!device.optBoolean("online")) {
            throw error(ERROR_DEVICE_OFFLINE, "device offline");
        }
        EZDeviceInfo info = new EZDeviceInfo(device);
        boolean zoom = command == EZConstants.EZPTZCommand.EZPTZCommandZoomIn
                || command == EZConstants.EZPTZCommand.EZPTZCommandZoomOut;
        // action and speed only reach the log line; the result depends solely on whether the
        // device supports zoom or pan/tilt, whereas the SDK sends the command to the device.
        boolean done = zoom ? info.isSupportZoom() : info.isSupportPTZ();
        log("controlPTZ " + deviceSerial + "/" + cameraNo + " " + command + " " + action + " " + speed + ": " + done);
        return done;
    }

    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        JSONObject device = device(deviceSerial);
        synchronized (CLOUD) {
            return new EZDeviceInfo(device);
        }
    }

    /** The camera's cloud recordings that overlap [startTime, endTime], oldest first. */
    public List<EZCloudRecordFile> searchRecordFileFromCloud(String deviceSerial, int cameraNo,
            Calendar startTime, Calendar endTime) throws BaseException {
        List<EZCloudRecordFile> files = new ArrayList<>();
        for (JSONObject record : records(camera(deviceSerial, cameraNo), "cloudRecords", startTime, endTime)) {
            EZCloudRecordFile file = new EZCloudRecordFile();
            file.setFileId(record.optString("fileId"));
            file.setCoverPic(record.optString("cover"));
            file.setDownloadPath(record.optString("downloadPath"));
            file.setEncryption(record.optString("checksum"));
            file.setVideoType(record.optInt("videoType"));
            file.setiStorageVersion(record.optInt("storageVersion"));
            file.setStartTime(time(record.optString("start")));
            file.setStopTime(time(record.optString("stop")));
            files.add(file);
        }
        return files;
    }

    /** The recordings on the (online) device's storage that overlap [startTime, endTime]. */
    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String deviceSerial, int cameraNo,
            Calendar startTime, Calendar endTime) throws BaseException {
        JSONObject camera = camera(deviceSerial, cameraNo);
        if (!device(deviceSerial).optBoolean("online")) {
            throw error(ERROR_DEVICE_OFFLINE, "device offline");
        }
        List<EZDeviceRecordFile> files = new ArrayList<>();
        for (JSONObject record : records(camera, "deviceRecords", startTime, endTime)) {
            EZDeviceRecordFile file = new EZDeviceRecordFile();
            file.setType(record.optInt("type"));
            file.setCameraType(record.optInt("cameraType"));
            file.setStartTime(time(record.optString("start")));
            file.setStopTime(time(record.optString("stop")));
            files.add(file);
        }
        return files;
    }

    // ------------------------------------------------------------ the stand-in world

    /** The device, once the app and its access token are checked. */
    JSONObject device(String deviceSerial) throws BaseException {
        synchronized (this) {
            if (appKey == null) {
                throw error(ERROR_NOT_INITIALISED, "SDK not initialised");
            }
            JSONObject app = find(CLOUD.optJSONArray("apps"), "appKey", appKey);
            if (accessToken == null || !accessToken.equals(app.optString("accessToken"))) {
                throw error(ERROR_ACCESS_TOKEN, "access token invalid");
            }
        }
        JSONObject device = find(CLOUD.optJSONArray("devices"), "deviceSerial", deviceSerial);
        if (device == null) {
            throw error(ERROR_DEVICE_UNKNOWN, "device " + deviceSerial + " does not exist");
        }
        return device;
    }

    JSONObject camera(String deviceSerial, int cameraNo) throws BaseException {
        JSONObject camera = find(device(deviceSerial).optJSONArray("cameras"), "cameraNo", cameraNo);
        if (camera == null) {
            throw error(ERROR_CAMERA_UNKNOWN, "camera " + cameraNo + " of " + deviceSerial + " does not exist");
        }
        return camera;
    }

    /**
     * The camera a stream opens to: the device must be known, online when the stream comes from the
     * device itself, and an encrypting device needs its verify code.
     */
    JSONObject openStream(String deviceSerial, int cameraNo, String verifyCode, boolean fromDevice)
            throws BaseException {
        JSONObject camera = camera(deviceSerial, cameraNo);
        JSONObject device = device(deviceSerial);
        if (fromDevice && !device.optBoolean("online")) {
            throw error(ERROR_DEVICE_OFFLINE, "device offline");
        }
        if (device.optInt("isEncrypt") == 1 && !device.optString("verifyCode").equals(verifyCode)) {
            throw error(ERROR_VERIFY_CODE, "verify code wrong");
        }
        return camera;
    }

    /** The quality the camera streams at now: the one of its current video level. */
    static JSONObject quality(JSONObject camera) {
        synchronized (CLOUD) {
            JSONObject quality = find(camera.optJSONArray("qualities"), "videoLevel", camera.optInt("videoLevel"));
            return quality != null ? quality : camera.optJSONArray("qualities").optJSONObject(0);
        }
    }

    static List<JSONObject> records(JSONObject camera, String kind, Calendar start, Calendar end) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray records = camera.optJSONArray(kind);
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (time(record.optString("start")).before(end) && time(record.optString("stop")).after(start)) {
                found.add(record);
            }
        }
        return found;
    }

    static Calendar time(String text) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalStateException("bad time in ez_cloud.json: " + text, e);
        }
    }

    static BaseException error(int code, String description) {
        log("refused " + code + ": " + description);
        return new BaseException(new ErrorInfo(code, description));
    }

    private static JSONObject find(JSONArray items, String key, Object value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (String.valueOf(value).equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    private static void put(JSONObject object, String key, int value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
