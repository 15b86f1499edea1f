/*
 * Connects a Flutter method channel to native Android features. One shared instance is registered
 * on a Flutter engine, and each incoming call is routed by its method name to a helper that
 * answers through the call's Result. The handler keeps state between calls. The activity saved at
 * registration is used for dialogs, intents, permission requests and media writes. The private key
 * is created by getVideoInfoRequestParam and later used by transPreviewResult, so key generation
 * must happen before any decryption. Typed local values are stored through SpFlutterUtils, and
 * analytics, organization changes and playback pauses are passed on to EventBus or analytics
 * singletons.
 */
package com.hikvision.logisticscloud.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.analysis.EventAnalytics;
import com.hikvision.logisticscloud.event.ChangeOrganization;
import com.hikvision.logisticscloud.event.PauseEvent;
import com.hikvision.logisticscloud.http.bean.MonitorResult;
import com.hikvision.logisticscloud.ui.MainActivity;
import com.hikvision.logisticscloud.util.ImageUtils;
import com.hikvision.logisticscloud.util.LogUtils;
import com.hikvision.logisticscloud.util.LogisticecUtil;
import com.hikvision.logisticscloud.util.RSAUtils;
import com.hikvision.logisticscloud.util.SpFlutterUtils;
import com.hikvision.logisticscloud.util.UIUtils;
import com.hikvision.ym.analytics.cst.EventType;
import com.hikvision.ym.analytics.producer.HAnonEventAnalytics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FlutterCallAndroid implements MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterCallAndroid";
    /**
     * Static, so each registerWith call replaces the channel used by every caller of this class.
     */
    static MethodChannel channel;
    private static final String CHANNEL = "com.hikvision.channel.flutter2native";
    private static final String ONMONITORCLICK = "onMonitorClick";
    private static final String ON_TAP_ANALYSIS = "onTapAnalysis";
    private static final String DATA_TYPE_BOOL = "DataType.bool";
    private static final String DATA_TYPE_STRING = "DataType.String";
    private static final String DATA_TYPE_DOUBLE = "DataType.double";
    private static final String DATA_TYPE_INT = "DataType.int";
    private static final String CALLTEL = "callTel";
    /**
     * Turns a double into a string with exactly four decimals, for example 3.14159265 becomes
     * "3.1416" and 2 becomes "2.0000".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.0000");
    private static final String GETPERMISSION = "getPermission";
    private static final String SETVERIFY = "setDevVerify";

    private static final String GETSESSION = "getSession";
    private static final String STOPPLAY = "stopPlay";
    private static final String EXITAPP = "exitApp";
    private static final String GETBASEURL = "getBaseURL";
    private static final String GETSCHEME = "getScheme";
    private static final String GETSSID = "getSSid";
    private static final String GETIP = "getPhoneIp";
    private static final String ORGANIZATIONPAGE = "organizationPage";
    private static final String ONEVENTUPLOAD = "eventUpload";
    private static final String GOTOWIFI = "gotoWifi";
    private static final String INIT_NATIVE_CONFIG = "initNativeConfig";
    /**
     * Stays null until getVideoInfoRequestParam succeeds. Each new request replaces it, so a key
     * encrypted with an earlier public key will not match.
     */
    private RSAPrivateKey privateKey;
    private static final String TRANS_PREVIEW_RESPONSE = "transPreviewResponse";
    private static final String RESTORE_MEDIA_2_DICM = "restoreMedia2DICM";
    private static final String GET_VIDEO_INFO_REQUEST_PARAM = "getVideoInfoRequestParam";
    private static final String SHOW_LOADING = "showLoading";
    private static final String DISMISS_LOADING = "dismissLoading";
    private static final String NAVI_AUTH_MANAGEMENT = "navi2SystemAuth";
    private static final String SAVELOCAL = "saveLocal";
    private static final String GETLOCAL = "getLocal";

    private static final String GET_FINGER_SESSION = "getFingerSession";

    /**
     * Assigned only in registerWith. Branches that start intents or dialogs depend on registration
     * having happened first.
     */
    public Activity activity;


    /**
     * 静态内部类持有单例，首次调用getInstance时加载并初始化instance，无需加锁
     */
    private static class Holder {

        private final static FlutterCallAndroid instance = new FlutterCallAndroid();
    }

    /**
     * 获取单例
     */
    public static FlutterCallAndroid getInstance() {
        return Holder.instance;
    }

    /**
     * Private, so the instance built by Holder is the only one.
     */
    private FlutterCallAndroid() {
    }


    /**
     * Binds a new channel on the engine's Dart executor under CHANNEL, saves the activity and
     * installs this object as the handler. Registering again with another engine moves both the
     * channel and the activity to the new ones.
     */
    public void registerWith(FlutterEngine flutterEngine, Activity activity) {
        channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        this.activity = activity;
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name. A name that matches no branch gets no reply, so the Dart
        // side's future for that call never completes.
        if (SHOW_LOADING.equals(call.method)) {
            showLoading(activity);
            result.success(null);
        } else if (DISMISS_LOADING.equals(call.method)) {
            dismissLoading(activity);
            result.success(null);
        } else if (GET_VIDEO_INFO_REQUEST_PARAM.equals(call.method)) {
            //生成Android设备RSA参数
            getVideoInfoRequestParam(result);
        } else if (TRANS_PREVIEW_RESPONSE.equals(call.method)) {
            //解密Flutter端传来的参数
            transPreviewResult(call.arguments, result);
        } else if (RESTORE_MEDIA_2_DICM.equals(call.method)) {
            //保存图片或视频到相册
            restore(activity, call.arguments, result);
        } else if (call.method.equals(SAVELOCAL)) {
            //保存本地数据
            saveLocal(call.arguments);
            // Reached only if saveLocal did not throw, which means the value was stored or was
            // null and skipped.
            result.success(null);
        } else if (call.method.equals(GETLOCAL)) {
            //获取本地数据
            getLocal(call.arguments, result);
        } else if (call.method.equals(GETBASEURL)) {
            //获取域名
            result.success(GlobalApplication.getInstance().getServerUrl());
        } else if (call.method.equals(GETSESSION)) {
            //获取session
            result.success(GlobalApplication.getInstance().getSession());
        } else if (call.method.equals(CALLTEL)) {
            //拨打电话
            callTel(call, result);
        } else if (call.method.equals(GETSCHEME)) {
            //获取scheme
            result.success(GlobalApplication.getInstance().getScheme());
        } else if (call.method.equals(GETSSID)) {
            //获取设备的SsId
            result.success(LogisticecUtil.getSSID());
        } else if (call.method.equals(GETIP)) {
            //获取IP
            result.success(LogisticecUtil.getWifiIp());
        } else if (call.method.equals(EXITAPP)) {
            //强杀app
            android.os.Process.killProcess(android.os.Process.myPid());
            result.success(null);
        } else if (call.method.equals(ONMONITORCLICK)) {
            //埋点
            onMonitorClick(call, result);
        } else if (call.method.equals(ON_TAP_ANALYSIS)) {
            //埋点
            onTapAnalysis(call, result);
        } else if (call.method.equals(ONEVENTUPLOAD)) {
            // The Flutter standard codec sends Dart ints that fit in 32 bits as Integer. Any other
            // argument type makes this cast throw instead of replying.
            int groupType = (int) call.arguments;
            EventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), groupType);
            result.success(null);
        } else if (call.method.equals(ORGANIZATIONPAGE)) {
            // Missing keys become the literal string "null" through String.valueOf, not a Java
            // null.
            Map<String, Object> maps = (HashMap) call.arguments;//flutter的序列化
            String name = String.valueOf(maps.get("name"));
            String groupId = String.valueOf(maps.get("groupId"));
            EventBus.getDefault().post(new ChangeOrganization(name, groupId));
            result.success(null);
        } else if (call.method.equals(GETPERMISSION)) {
            Map<String, Object> maps = (HashMap) call.arguments;//flutter的序列化
            List<String> permissionType = (List<String>) maps.get("permissions");
            // These unboxing casts throw if justCheck or autoLaunchSetting is missing from the
            // map.
            boolean justCheck = (boolean) maps.get("justCheck");
            boolean autoLaunchSetting = (boolean) maps.get("autoLaunchSetting");
            // An absent or empty permission list counts as granted, and nothing is checked.
            if (permissionType == null || permissionType.size() <= 0) {
                result.success(true);
                return;
            }
            getPermission(activity, permissionType, justCheck, autoLaunchSetting, result);
        } else if (call.method.equals(SETVERIFY)) {
            Map<String, Object> maps = (HashMap) call.arguments;//flutter的序列化
            String code = String.valueOf(maps.get("code"));
            String verifyCode = String.valueOf(maps.get("verifyCode"));
            String passWord = String.valueOf(maps.get("passWord"));
            // No reply is sent here, because DeviceManager receives the Result and answers the
            // call itself.
            DeviceManager.getInstance().startSetVerify(code, verifyCode, passWord, result);
        } else if (call.method.equals(GOTOWIFI)) {
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Starts the Wi-Fi settings screen in a new task, on top of the registered activity.
            wifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(wifiIntent);
            result.success(null);
        } else if (call.method.equals(INIT_NATIVE_CONFIG)) {
            GlobalApplication.getInstance().initConfig();
            result.success(null);
        } else if (call.method.equals(NAVI_AUTH_MANAGEMENT)) {
            gotoAppSetting(activity);
            result.success(null);
        } else if (call.method.equals(STOPPLAY)) {
            // The play type is passed unchanged inside a PauseEvent, for whichever subscriber
            // handles pausing.
            int playType = (int) call.arguments;
            EventBus.getDefault().post(new PauseEvent(playType));
            result.success(null);
        } else if (call.method.equals(GET_FINGER_SESSION)) {
            // Gives back the stored session string, or "" if nothing was saved under that key.
            result.success(SpFlutterUtils.getString("biomericsSession",""));
        }
    }

    /**
     * Opens the system details page for this app's own package, where the user can change its
     * permissions.
     */
    private void gotoAppSetting(Context context) {
        context.startActivity(goIntentSetting());
    }

    private Intent goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", GlobalApplication.getInstance().getPackageName(), null);
        intent.setData(uri);
        return intent;
    }


    /**
     * 通过EventBus发送监控埋点数据
     *
     * @param call
     * @param result
     */
    private void onMonitorClick(MethodCall call, MethodChannel.Result result) {
        // If the arguments are not a map, nothing is posted, but the call still replies with
        // success.
        if (call.arguments instanceof HashMap) {
            Map<String, Object> stringObjectMap = (HashMap) call.arguments;
            HashMap<String, Object> dataMap = (HashMap<String, Object>) stringObjectMap.get("data");
            MonitorResult monitorResult = MonitorResult.mapsToBean(dataMap);
            // The action must be present and must be an int, otherwise the unboxing cast throws
            // before the post.
            monitorResult.action = (int) stringObjectMap.get("action");
            EventBus.getDefault().post(monitorResult);
        }
        result.success(null);
    }

    private void onTapAnalysis(MethodCall call, MethodChannel.Result result) {
        if (call.arguments instanceof HashMap) {
            final Map<String, Object> stringObjectMap = (HashMap) call.arguments;
            String eventCode = (String) stringObjectMap.get("eventCode");
            //上传点击埋点
            if (HAnonEventAnalytics.getInstance().onEvent(GlobalApplication.getInstance(), eventCode != null ? ("13_2_" + eventCode) : "error", EventType.CLICK)) {
                result.success(null);
            } else {
                result.error("-10086", "error onTapAnalysis", null);
            }

        } else {
            result.error("-10086", "error ", null);
        }
    }

    /**
     * Copies a local photo or video into the shared gallery. The title is the file name between
     * the last '/' and the last '.', so "/sdcard/a/clip.mp4" gives "clip". A path with no '.'
     * after its last '/' makes substring throw before the try block. Arguments that are not a map
     * get no reply.
     */
    private void restore(Activity activity, Object arg, MethodChannel.Result result) {
        if (arg instanceof Map) {
            Map<String, Object> args = (Map) arg;
            String filePath = (String) args.get("filePath");
            boolean isVideo = (boolean) args.get("isVideo");
            String title = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
            try {
                if (isVideo) {
                    saveVideo2Gally(activity, filePath, title);
                } else {
                    ImageUtils.addImage2Gallery(filePath, title);
                }
            } catch (Exception e) {
                // Any failure while saving, including I/O errors from the video copy, is reported
                // as this error and stops the success reply.
                result.error("-10086", "保存失败", null);
                e.printStackTrace();
                return;
            }
            result.success(null);
        }
    }


    /**
     * On Android Q and later the row goes into DCIM through RELATIVE_PATH. Before Q, an absolute
     * DATA path under the public DCIM directory is set instead. The MIME type comes from the file
     * extension through the JDK file name map.
     */
    private void saveVideo2Gally(Activity activity, String path, String title) throws IOException {
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        } else {
            File desFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            values.put(MediaStore.MediaColumns.DATA, desFile.getPath() + File.separator + title);
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.getFileNameMap().getContentTypeFor(path));
        ContentResolver resolver = activity.getContentResolver();
        // The insert creates an empty media row whose URI is then opened for writing. Both streams
        // close when the try block ends.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream os = resolver.openOutputStream(uri);
             FileInputStream inputStream = new FileInputStream(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtils.copy(inputStream, os);
            } else {
                // Before Q, FileUtils.copy is not available, so the file is copied in 1024-byte
                // chunks until read returns no more data.
                byte[] bytes = new byte[1024];
                int length;
                while ((length = inputStream.read(bytes)) > 0) {
                    os.write(bytes, 0, length);
                }
            }
        }
        // Asks the media scanner to index the new file. Before Q it uses the file path stored in
        // DATA, and from Q on it uses the content URI of the inserted row.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + values.getAsString(MediaStore.MediaColumns.DATA))));
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            activity.sendBroadcast(intent);
        }
    }


    /**
     * Decrypts a two-part payload. "key" is Base64 text that the private key made by
     * getVideoInfoRequestParam decrypts into a secret string. That secret is then given to
     * RSAUtils.Decrypt together with "para". Non-map arguments throw instead of sending an error
     * reply.
     */
    private void transPreviewResult(Object arguments, MethodChannel.Result result) {

        if (arguments instanceof HashMap) {
            HashMap<String, Object> paramsMap = (HashMap<String, Object>) arguments;
            String key = (String) paramsMap.get("key");
            String para = (String) paramsMap.get("para");
            // base64解码后用RSA私钥解密得到参数的解密秘钥
            byte[] outPut = RSAUtils.decryptData(Base64.decode(key, Base64.NO_WRAP), privateKey);
            // Decodes the decrypted bytes with the platform default charset to form the secret.
            String destKey = new String(outPut);
            try {

                para = RSAUtils.Decrypt(para, destKey);
            } catch (Exception e) {
                e.printStackTrace();
                result.error("-10086", "Decrypt failed", null);
                return;
            }

            result.success(para);

        } else {
            LogUtils.i(TAG, "--------- pls check your params,params type must be Map !");
            throw new IllegalArgumentException("--------- pls check your params,params type must be Map !");
        }

    }

    /**
     * Creates a 2048-bit RSA key pair and keeps the private half in the field for later
     * transPreviewResult calls. It replies with the public modulus and exponent as Base64 of their
     * big-endian two's-complement bytes. For example, an exponent of 65537 is the bytes 01 00 01,
     * which encode to "AQAB". The modulus can carry a leading zero byte so that it reads as
     * positive.
     */
    private void getVideoInfoRequestParam(MethodChannel.Result result) {

        KeyPair keyPair = RSAUtils.generateRSAKeyPair(2048);
        if (null == keyPair) {
            result.error("-10085", "获取加密参数异常", null);
            return;
        }
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        privateKey = (RSAPrivateKey) keyPair.getPrivate();
        if (null == publicKey || null == privateKey) {
            result.error("-10086", "获取加密参数异常", null);
            return;
        }

        BigInteger exponentB = publicKey.getPublicExponent();
        BigInteger modulusB = publicKey.getModulus();

        try {
            String modulusBase64 = android.util.Base64.encodeToString(modulusB.toByteArray(), android.util.Base64.NO_WRAP);
            String exponentBase64 = android.util.Base64.encodeToString(exponentB.toByteArray(), android.util.Base64.NO_WRAP);

            // The map holds only the two public values. The private key never crosses the channel.
            Map<String, String> map = new HashMap<>(2);
            map.put("modulusBase64", modulusBase64);
            map.put("exponentBase64", exponentBase64);
            result.success(map);

        } catch (Exception e) {
            result.error("-10087", "获取加密参数异常", null);
        }

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. A
     * missing "tel" key dials "null". The reply carries the scheme, not a call status.
     */
    private void callTel(MethodCall call, MethodChannel.Result result) {
        if (!(call.arguments instanceof Map)) {
            result.error("-1", "data error", null);
            return;
        }
        Map<String, Object> maps = (HashMap) call.arguments;
        String tel = String.valueOf(maps.get("tel"));
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        result.success(GlobalApplication.getInstance().getScheme());
    }

    /**
     * Stores one typed value from Flutter. A null value returns without storing anything. Doubles
     * are saved as strings with four decimals, and ints and booleans are saved natively. Any
     * failure, including an unknown type tag or a wrong cast, is logged and rethrown as
     * IllegalArgumentException, so the caller's success reply is skipped.
     */
    void saveLocal(Object arg) {
        if (arg instanceof HashMap) {
            try {
                HashMap<String, Object> localArgs = (HashMap<String, Object>) arg;

                Object dataType = localArgs.get("dataType");
                String key = (String) localArgs.get("key");
                Object value = localArgs.get("value");
                if (value == null) {
                    return;
                }
                if (DATA_TYPE_BOOL.equals(dataType)) {
                    SpFlutterUtils.putBoolean(key, (boolean) value);
                } else if (DATA_TYPE_STRING.equals(dataType)) {
                    SpFlutterUtils.putString(key, String.valueOf(value));
                } else if (DATA_TYPE_DOUBLE.equals(dataType)) {

                    // DecimalFormat.format accepts any Number here, so a Dart double that arrives
                    // as a Java Double is rounded to four places.
                    String doubleValue = decimalFormat.format(value);
                    SpFlutterUtils.putString(key, doubleValue);
                } else if (DATA_TYPE_INT.equals(dataType)) {
                    SpFlutterUtils.putInt(key, (int) value);
                } else {
                    LogUtils.i(TAG, "--------- cannot match dataType ");
                    throw new IllegalArgumentException("--------- cannot match dataType ");
                }
            } catch (Exception e) {

                LogUtils.i(TAG, "--------- pls check your params " + e.getMessage());
                throw new IllegalArgumentException("--------- pls check your params " + e.getMessage());
            }
        } else {
            LogUtils.i(TAG, "--------- pls check your params,params type must be Map !");
            throw new IllegalArgumentException("--------- pls check your params,params type must be Map !");
        }
    }

    /**
     * Reads a typed value back and chooses a default by type. Booleans default to true for the two
     * listed keys and false for all others. Strings default to "". Doubles come back as the stored
     * string, or "-1" if absent, because saveLocal stored them as text. Ints default to 0.
     */
    void getLocal(Object arg, MethodChannel.Result result) {
        if (arg instanceof HashMap) {
            HashMap<String, Object> localArgs = (HashMap<String, Object>) arg;
            String key = (String) localArgs.get("key");
            Object dataType = localArgs.get("dataType");
            if (DATA_TYPE_BOOL.equals(dataType)) {
                if ("WITHDRAW_PROTOCOL".equals(key) || "IS_FIRST_USE_KEY".equals(key)) {
                    result.success(SpFlutterUtils.getBoolean(key, true));
                } else {
                    result.success(SpFlutterUtils.getBoolean(key, false));
                }
            } else if (DATA_TYPE_STRING.equals(dataType)) {
                result.success(SpFlutterUtils.getString(key, ""));
            } else if (DATA_TYPE_DOUBLE.equals(dataType)) {
                String value = SpFlutterUtils.getString(key, "-1");
                result.success(value);
            } else if (DATA_TYPE_INT.equals(dataType)) {
                int value = (int) SpFlutterUtils.getInt(key, 0);
                result.success(value);
            } else {
                LogUtils.i(TAG, "--------- cannot match dataType ");
                // Replies with an error and then also throws, so the error reply is sent before
                // the exception leaves the handler.
                result.error("-1", "--------- cannot match dataType", "");
                throw new IllegalArgumentException("--------- cannot match dataType ");
            }
        } else {
            LogUtils.i(TAG, "--------- pls check your params,params type must be Map !");
            throw new IllegalArgumentException("--------- pls check your params,params type must be Map !");
        }
    }

    //存储权限
    private static final String PERMISSION_TYPE_FILE = "PERMISSION_TYPE_FILE";
    //麦克风权限
    private static final String PERMISSION_TYPE_VOICE = "PERMISSION_TYPE_VOICE";
    //摄像头权限
    private static final String PERMISSION_TYPE_CAMERA = "PERMISSION_TYPE_CAMERA";

    /**
     * Maps each requested type to the Android permissions it needs, adding them only while the
     * main permission of that type is missing. Storage adds both write and read, and voice adds
     * both audio settings and recording. Unknown types are ignored. If the same type is listed
     * twice, its permissions are added twice. It replies true only when nothing is missing.
     */
    public void getPermission(final Activity activity, List<String> permissionTypes, boolean justCheck, boolean autoLaunchSetting, MethodChannel.Result result) {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionTypes.size(); i++) {
            switch (permissionTypes.get(i)) {
                case PERMISSION_TYPE_FILE:
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    break;
                case PERMISSION_TYPE_VOICE:
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                        permissionList.add(Manifest.permission.RECORD_AUDIO);
                    }
                    break;
                case PERMISSION_TYPE_CAMERA:
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.CAMERA);
                    }
                    break;
                default:
                    break;
            }
        }
        if (permissionList.size() > 0) {
            // A requested type is still missing, so the check answers false even if other types
            // are already granted.
            if (justCheck) {
                // A requested type is still missing, so the check answers false even when another
                // type is already granted.
                result.success(false);
                return;
            }
            // Tells MainActivity whether to open settings afterwards, which it can use when the
            // permission result comes back.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setNeedLaunchSetting(autoLaunchSetting);
            }
            // The request goes through the registered activity field, not the activity parameter,
            // and uses request code 1001. The reply is false right away, so the user's later
            // answer is never reported through this Result.
            ActivityCompat.requestPermissions(this.activity, permissionList.toArray(new String[0]), 1001);
            result.success(false);
        } else {
            result.success(true);
        }
    }


    private void showLoading(Activity activity) {
        UIUtils.showWaitDialog(activity);
    }

    /**
     * The activity parameter is not used, because UIUtils cancels its wait dialog without being
     * given one.
     */
    private void dismissLoading(Activity activity) {
        UIUtils.cancelWaitDialog();
    }


}
