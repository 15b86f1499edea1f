/*
 * Finds a device by serial number through a local network search, sets its verification code and
 * password, and reports the outcome to Dart through a MethodChannel.Result. startSetVerify
 * restarts the search and arms a 60 s timeout; the first device whose serial contains the given
 * one cancels the timeout and hands over to setVerifyCode. setVerifyCode waits 5 s, then tries the
 * write and retries every 5 s through RetryRunnable until success, the 2024 error or the retry
 * limit. Handler, retry count and runnables live on one singleton, so each new request resets
 * them.
 */
package com.hikvision.logisticscloud.plugin;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ezviz.hcnetsdk.EZSADPDeviceInfo;
import com.google.gson.Gson;
import com.hikvision.logisticscloud.util.RxUtils;
import com.hikvision.sadp.SADP_DEV_LOCK_INFO;
import com.hikvision.sadp.SADP_VERIFICATION_CODE_INFO;
import com.hikvision.sadp.Sadp;
import com.videogo.openapi.EZHCNetDeviceSDK;

import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    private String TAG = "DeviceManager";
    /**
     * Counts setVerifyCode calls for the matched device: 0 means only the delayed first attempt is
     * scheduled, and writes run at 1 to 5. If every write fails, they run about 5, 10, 15, 20 and
     * 25 s after the match, and the fifth reports failure.
     */
    int retryNum = 0;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread whose first
     * getInstance call created the singleton.
     */
    private Handler handler;
    private Runnable runnable;
    private Runnable stopRunnable;

    private DeviceManager(){
        handler = new Handler();
    }

    static class Holder{
        private static final DeviceManager instance = new DeviceManager();
    }

    public static DeviceManager getInstance(){
        return Holder.instance;
    }


    public void startSetVerify(String serial, String verify,String password, MethodChannel.Result result) {
        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
        stopRunnable = new StopScanRunnable(result);
        // If no device matches within 60 s, StopScanRunnable reports hasDev false.
        handler.postDelayed(stopRunnable,60000);
        // The search goes on while the code is set; only its first match starts the attempts.
        boolean[] found = {false};
        EZHCNetDeviceSDK.getInstance().startLocalSearch(info -> {
            Log.d(TAG, "onDeviceFound  " + info.getDeviceSerial()+"  "+info.getDeviceSerial());
            Gson gson = new Gson();
            Log.d(TAG, "onDeviceFound  "  + gson.toJson(info));
            if (!found[0] && info.getDeviceSerial().contains(serial)) { //根据SN号筛选
                found[0] = true;
                //取消超时任务并设置验证码
                handler.removeCallbacks(stopRunnable);
                // Reset so the next setVerifyCode call only schedules the first attempt.
                retryNum = 0;
                setVerifyCode(info, verify,password, result);
            }

        });
    }


    private void setVerifyCode(EZSADPDeviceInfo info, String code,String password, MethodChannel.Result result) {
        Log.d(TAG,"开始修改验证码setVerifyCode");

        // Made on every call so that a repost repeats the same device, code and password.
        runnable = new RetryRunnable(result,info,code,password);
        if (retryNum == 0) {
            retryNum ++;
            // The first call only waits; the write happens when RetryRunnable calls back with
            // retryNum at 1.
            handler.postDelayed(runnable,5000);
        }else {
            SADP_VERIFICATION_CODE_INFO verificationCodeInfo = new SADP_VERIFICATION_CODE_INFO();
            verificationCodeInfo.dwSize = 160;
            if (TextUtils.isEmpty(password)) {
                // With no password given it becomes "Hik" plus the code, e.g. code ABC123 gives
                // HikABC123.
                password = String.format("Hik%s", code);
            }
            // The code and password must fit the struct's byte arrays, or arraycopy throws before
            // the device is contacted.
            System.arraycopy(code.getBytes(), 0, verificationCodeInfo.szVerificationCode, 0, code.length());
            System.arraycopy(password.getBytes(), 0, verificationCodeInfo.szPassword, 0, password.length());
            SADP_DEV_LOCK_INFO dev_lock_info = new SADP_DEV_LOCK_INFO();
            // Emits 0 on success or else the SDK's last error code, so onNext always gets one int.
            Observable.create(emitter -> {
                boolean ret = Sadp.getInstance().SADP_SetDeviceConfig(info.getDeviceSerial(), 0x9, verificationCodeInfo, dev_lock_info);
                int lastError = Sadp.getInstance().SADP_GetLastError();
                emitter.onNext(ret ? 0: lastError);
            }).compose(RxUtils.io2Main())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }


                        @Override
                        public void onNext(Object b) {

                            try {
                                int errorCode = (int) b;
                                if (errorCode == 0) {
                                    EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                                    Map map = new HashMap();
                                    map.put("hasDev", true);
                                    map.put("needPassWord", false);
                                    map.put("success", true);
                                    result.success(map);
                                } else if (errorCode == 2024) {
                                    EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                                    Map map = new HashMap();
                                    map.put("hasDev", true);
                                    map.put("needPassWord", true);
                                    result.success(map);

                                } else {

                                    if (retryNum < 5) {
                                        retryNum++;
                                        handler.postDelayed(runnable, 5000);
                                    } else {
                                        EZHCNetDeviceSDK.getInstance().stopLocalSearch();
                                        Map map = new HashMap();
                                        map.put("hasDev", true);
                                        map.put("needPassWord", false);
                                        map.put("success", false);
                                        // Only the last error picks the message: 2033 gets the
                                        // rule message, any other code the generic one.
                                        if (errorCode == 2033) {
                                            map.put("error", "验证码规则不对");
                                        } else {
                                            map.put("error", "修改验证码失败");
                                        }
                                        result.success(map);
                                    }
                                }
                            }catch (Exception e){
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }


    }

    class StopScanRunnable implements Runnable{

        MethodChannel.Result result;

        public StopScanRunnable(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void run() {
            // A later request's search is its own: only the latest request's timeout ends it.
            if (stopRunnable == this) {
                EZHCNetDeviceSDK.getInstance().stopLocalSearch();
            }
            Map map = new HashMap();
            map.put("hasDev", false);

            // With a null result the timeout sends nothing to Dart.
            if (result != null) {
                result.success(map);
            }
        }
    }

    class RetryRunnable implements Runnable{

        MethodChannel.Result result;
        EZSADPDeviceInfo  device_info;
        String verifycode;
        String passWord;

        public RetryRunnable(MethodChannel.Result result,EZSADPDeviceInfo  device_info,String verifycode,String passWord) {
            this.result = result;
            this.device_info = device_info;
            this.verifycode = verifycode;
            this.passWord = passWord;
        }

        @Override
        public void run() {
            // By now retryNum is at least 1, so this call writes to the device instead of waiting
            // again.
            setVerifyCode(device_info,verifycode,passWord,result);
        }
    }
}
