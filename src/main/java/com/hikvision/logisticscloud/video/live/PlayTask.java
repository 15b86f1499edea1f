/*
 * Starts a live preview for one camera on a background thread in three chained steps: request a
 * service token, establish a connection, then start the preview with a freshly generated RSA key
 * pair. A failing step reports code 10014 through OnWorkEvent, with a message or null, and ends
 * the chain there. Success sends code 10015 with the VideoInfo. Every event carries the timeId
 * given at construction, and the listener is called on the network thread, not the main thread.
 */
package com.hikvision.logisticscloud.video.live;

import android.util.Base64;

import com.hikvision.logisticscloud.GlobalApplication;
import com.hikvision.logisticscloud.http.VideoService;
import com.hikvision.logisticscloud.http.bean.MonitoringPoint;
import com.hikvision.logisticscloud.http.bean.RequestException;
import com.hikvision.logisticscloud.http.bean.VideoInfo;
import com.hikvision.logisticscloud.util.RSAUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class PlayTask {
    public static String msgKey = "msgKey";
    public static String timeKey = "timeKey";

    Thread netThread;

    long timeId;
    MonitoringPoint point;
    String session;
    String scheme;
    PlayTask.OnWorkEvent event;

    public PlayTask(long time, MonitoringPoint point, OnWorkEvent event) {
        this.timeId = time;
        this.point = point;
        this.event = event;
        // Session and scheme are read once here, so later changes in GlobalApplication do not
        // affect this task.
        this.session = GlobalApplication.getInstance().getSession();
        this.scheme = GlobalApplication.getInstance().getScheme();
    }

    public void startWorkForPlay() {
        netThread = new Thread(() -> {
            // Short-circuit evaluation: connect runs only after a token was obtained, and
            // startPreview only after both succeeded.
            if (getToken() && connect()) {
                startPreview();
            }
        });
        netThread.start();
    }

    /**
     * A null point returns false without sending any event. A false result from serviceToken
     * sends 10014 with no message.
     */
    private boolean getToken() {
        if (point == null) {
            return false;
        }
        boolean tokenResult;
        try {
            tokenResult =
                    VideoService.serviceToken(point.getCameraId(), scheme, session);
        } catch (RequestException e) {
            e.printStackTrace();
            // RequestException carries its text in getMsg, while other exceptions carry theirs in
            // getMessage.
            event.onEvent(timeId, 10014, e.getMsg());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            event.onEvent(timeId, 10014, e.getMessage());
            return false;
        }
        if (!tokenResult) {
            event.onEvent(timeId, 10014, null);
        }
        return tokenResult;
    }

    /**
     * Uses the application's token, while startPreview uses the client token. A null point returns
     * false without an event; every other failure sends 10014.
     */
    private boolean connect() {
        if (point == null) {
            return false;
        }
        boolean result = false;
        try {
            String token = GlobalApplication.getInstance().getToken();
            result = VideoService.establishConnection(scheme, token, point.getCameraId());
        } catch (RequestException e) {
            event.onEvent(timeId, 10014, e.getMsg());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            event.onEvent(timeId, 10014, e.getMessage());
            return false;
        }
        if (!result) {
            event.onEvent(timeId, 10014, null);
            return false;
        }
        return true;
    }

    private void startPreview() {
        // A new 2048-bit pair is made for each preview. The private key stays local and goes to
        // VideoService.startPreview with the request.
        KeyPair keyPair = RSAUtils.generateRSAKeyPair(2048);

        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
        if (rsaPublicKey == null || rsaPrivateKey == null) {
            event.onEvent(timeId, 10014, null);
            return;
        }
        BigInteger e = rsaPublicKey.getPublicExponent();
        BigInteger n = rsaPublicKey.getModulus();
        try {
            // toByteArray gives big-endian two's-complement bytes, so a 2048-bit modulus, whose
            // top bit is set, encodes as 257 bytes with a leading zero. NO_WRAP keeps the Base64
            // on one line.
            String publicKeyN = Base64.encodeToString(n.toByteArray(), Base64.NO_WRAP);
            String publicKeyE = Base64.encodeToString(e.toByteArray(), Base64.NO_WRAP);
            String token = GlobalApplication.getInstance().getClientToken();
            VideoInfo videoInfo = VideoService.startPreview(token, publicKeyN, publicKeyE, rsaPrivateKey);
            event.onEvent(timeId, 10015, videoInfo);
        } catch (RequestException e1) {
            event.onEvent(timeId, 10014, e1.getMsg());
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
            event.onEvent(timeId, 10014, e1.getMessage());
        }
    }

    private void goToLoginActivity() {
    }

    /**
     * Code 10014 means failure, with a String or null result; 10015 means success, with a
     * VideoInfo.
     */
    public interface OnWorkEvent {
        void onEvent(long timeId, int code, Object result);
    }
}
