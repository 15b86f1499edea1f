// Stand-in for the media player library's Player: ports that open a stream (from a 40-byte stream
// header, from an SDP session, or with no header), are fed data and show the frames the data holds.
// No codec is rebuilt: a frame is the pack start code 00 00 01 BA followed by its timestamp (ms,
// 4 bytes), width and height (2 bytes each) and its colour (3 bytes, RGB), the form the stream
// client stand-in (org.hik.np.StreamWorld) serves. A shown frame reaches the display callback as an
// I420 picture of that colour; capture writes that picture as a real JPEG or BMP; played time
// counts the timestamps of the shown frames; pre-record hands the fed data (after a stream header)
// to the pre-record callback.
package org.MediaPlayer.PlayM4;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hik.np.StreamWorld;

public class Player {

    private static final int MAX_PORTS = 16;

    // Last-error codes of this stand-in.
    private static final int ERR_PARA = 1;       // no such port, or a bad argument
    private static final int ERR_ORDER = 2;      // stream not opened, not playing or no frame shown yet
    private static final int ERR_BUF_SMALL = 3;  // the caller's buffer is too small
    private static final int ERR_HEADER = 4;     // the stream header is not understood

    private static final int HEADER_LEN = 40;
    private static final int FRAME_LEN = 15;
    private static final int MAX_SPEED = 4;
    private static final int T_I420 = 3;

    private static Player instance;

    private final Port[] ports = new Port[MAX_PORTS];
    private final int[] errors = new int[MAX_PORTS];
    private int soundPort = -1;

    public static class MPInteger {
        public int value;
    }

    public static class SESSION_INFO {
        public int nInfoType;
        public int nInfoLen;
    }

    private static class Port {
        boolean opened;
        byte[] header;
        boolean h265;
        int hardDecode;
        PlayerCallBack.PlayerDisplayCB displayCB;
        boolean playing;
        int speed;
        boolean preRecord;
        boolean headerRecorded;
        PlayerCallBack.PlayerPreRecordCB preRecordCB;
        boolean hasFrame;
        int width;
        int height;
        int colour;
        long firstStamp = -1;
        long lastStamp;
    }

    public static synchronized Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /** A free port, or -1 when all are taken. */
    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port();
                errors[i] = 0;
                return i;
            }
        }
        return -1;
    }

    public synchronized int getLastError(int nPort) {
        return nPort >= 0 && nPort < MAX_PORTS ? errors[nPort] : ERR_PARA;
    }

    public synchronized boolean setStreamOpenMode(int nPort, int nMode) {
        Port s = port(nPort);
        if (s == null || (nMode != 0 && nMode != 1)) {
            return fail(nPort, ERR_PARA);
        }
        if (s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        return true;
    }

    /** Opens with a stream header, or with none (null or length 0): a header may then come as data. */
    public synchronized boolean openStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
        Port s = port(nPort);
        if (s == null || nBufPoolSize <= 0 || (pFileHeadBuf != null && nSize > pFileHeadBuf.length)) {
            return fail(nPort, ERR_PARA);
        }
        if (s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        if (pFileHeadBuf != null && nSize > 0) {
            if (!isHeader(pFileHeadBuf, nSize)) {
                return fail(nPort, ERR_HEADER);
            }
            s.header = Arrays.copyOf(pFileHeadBuf, nSize);
            s.h265 = pFileHeadBuf[11] == 5;
        }
        open(s);
        return true;
    }

    /** Opens from session info (an SDP text); the codec is the one the SDP names. */
    public synchronized boolean openStreamAdvanced(int nPort, int nProtocolType, SESSION_INFO pstSessionInfo, byte[] pSessionData, int nBufPoolSize) {
        Port s = port(nPort);
        if (s == null || pstSessionInfo == null || pSessionData == null || pstSessionInfo.nInfoLen <= 0
                || pstSessionInfo.nInfoLen > pSessionData.length || nBufPoolSize <= 0) {
            return fail(nPort, ERR_PARA);
        }
        if (s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        s.header = null;
        s.h265 = new String(pSessionData, 0, pstSessionInfo.nInfoLen, StandardCharsets.UTF_8).contains("H265");
        open(s);
        return true;
    }

    public synchronized boolean setDisplayBuf(int nPort, int nNum) {
        Port s = port(nPort);
        if (s == null || nNum <= 0) {
            return fail(nPort, ERR_PARA);
        }
        return true;
    }

    public synchronized boolean setHardDecode(int nPort, int nMode) {
        Port s = port(nPort);
        if (s == null || (nMode != 0 && nMode != 1)) {
            return fail(nPort, ERR_PARA);
        }
        s.hardDecode = nMode;
        return true;
    }

    /** 1 when the port decodes in hardware (setHardDecode 1), 0 for software, -1 for no port. */
    public synchronized int getDecoderType(int nPort) {
        Port s = port(nPort);
        if (s == null) {
            fail(nPort, ERR_PARA);
            return -1;
        }
        return s.hardDecode;
    }

    public synchronized boolean setDisplayCB(int nPort, PlayerCallBack.PlayerDisplayCB cb) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        s.displayCB = cb;
        return true;
    }

    /** Starts showing the frames fed (to the display callback; nothing is drawn on the surface). */
    public synchronized boolean play(int nPort, SurfaceHolder holder) {
        Port s = port(nPort);
        if (s == null || holder == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        s.playing = true;
        return true;
    }

    public synchronized boolean setVideoWindow(int nPort, int nRegionNum, SurfaceHolder holder) {
        Port s = port(nPort);
        if (s == null || nRegionNum != 0) {
            return fail(nPort, ERR_PARA);
        }
        return true;
    }

    public synchronized boolean stop(int nPort) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.playing) {
            return fail(nPort, ERR_ORDER);
        }
        s.playing = false;
        s.speed = 0;
        return true;
    }

    /** Data is shown as it is fed, so nothing waits in a buffer: this only needs an open stream. */
    public synchronized boolean resetBuffer(int nPort, int nBufType) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        return true;
    }

    public synchronized boolean closeStream(int nPort) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        s.opened = false;
        s.playing = false;
        s.preRecord = false;
        s.header = null;
        if (soundPort == nPort) {
            soundPort = -1;
        }
        return true;
    }

    public synchronized boolean freePort(int nPort) {
        if (port(nPort) == null) {
            return fail(nPort, ERR_PARA);
        }
        ports[nPort] = null;
        if (soundPort == nPort) {
            soundPort = -1;
        }
        return true;
    }

    /** Sound is played for one port at a time. */
    public synchronized boolean playSound(int nPort) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        soundPort = nPort;
        return true;
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    /** One step faster, up to four doublings. */
    public synchronized boolean fast(int nPort) {
        return changeSpeed(nPort, 1);
    }

    /** One step slower, down to four halvings. */
    public synchronized boolean slow(int nPort) {
        return changeSpeed(nPort, -1);
    }

    /** Seconds between the first and the last shown frame; -1 for no port. */
    public synchronized int getPlayedTime(int nPort) {
        Port s = port(nPort);
        if (s == null) {
            fail(nPort, ERR_PARA);
            return -1;
        }
        return s.firstStamp < 0 ? 0 : (int) ((s.lastStamp - s.firstStamp) / 1000);
    }

    public synchronized boolean getPictureSize(int nPort, MPInteger pWidth, MPInteger pHeight) {
        Port s = port(nPort);
        if (s == null || pWidth == null || pHeight == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.hasFrame) {
            return fail(nPort, ERR_ORDER);
        }
        pWidth.value = s.width;
        pHeight.value = s.height;
        return true;
    }

    /** The last shown picture as a JPEG; pJpegSize gets its length. */
    public synchronized boolean getJPEG(int nPort, byte[] pJpegBuf, int nBufSize, MPInteger pJpegSize) {
        Port s = port(nPort);
        if (s == null || pJpegBuf == null || pJpegSize == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.hasFrame) {
            return fail(nPort, ERR_ORDER);
        }
        Bitmap bitmap = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | s.colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return copyPicture(nPort, out.toByteArray(), pJpegBuf, nBufSize, pJpegSize);
    }

    /**
     * The last shown picture as a 24-bit BMP; with a null buffer only pBmpSize is filled, so a
     * caller can learn the size first.
     */
    public synchronized boolean getBMP(int nPort, byte[] pBmpBuf, int nBufSize, MPInteger pBmpSize) {
        Port s = port(nPort);
        if (s == null || pBmpSize == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.hasFrame) {
            return fail(nPort, ERR_ORDER);
        }
        byte[] bmp = bmp(s.width, s.height, s.colour);
        if (pBmpBuf == null) {
            pBmpSize.value = bmp.length;
            return true;
        }
        return copyPicture(nPort, bmp, pBmpBuf, nBufSize, pBmpSize);
    }

    /** While on, the data fed to the port goes to the pre-record callback, after a stream header. */
    public synchronized boolean setPreRecordFlag(int nPort, boolean bFlag) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (bFlag && !s.opened) {
            return fail(nPort, ERR_ORDER);
        }
        s.preRecord = bFlag;
        s.headerRecorded = false;
        return true;
    }

    public synchronized boolean setPreRecordCallBack(int nPort, PlayerCallBack.PlayerPreRecordCB cb) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        s.preRecordCB = cb;
        return true;
    }

    /**
     * Takes stream data: a stream header fed as data names the codec; each frame in it is shown
     * while the port plays. Callbacks run on the caller's thread after the port's state is kept.
     */
    public boolean inputData(int nPort, byte[] pBuf, int nSize) {
        List<int[]> shown = new ArrayList<>();
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerPreRecordCB recordCB = null;
        byte[] recordHead = null;
        synchronized (this) {
            Port s = port(nPort);
            if (s == null || pBuf == null || nSize <= 0 || nSize > pBuf.length) {
                return fail(nPort, ERR_PARA);
            }
            if (!s.opened) {
                return fail(nPort, ERR_ORDER);
            }
            if (isHeader(pBuf, nSize)) {
                s.h265 = pBuf[11] == 5;
            }
            for (int i = 0; i + FRAME_LEN <= nSize; i++) {
                if (pBuf[i] != 0 || pBuf[i + 1] != 0 || pBuf[i + 2] != 1 || (pBuf[i + 3] & 0xFF) != 0xBA) {
                    continue;
                }
                long stamp = readInt(pBuf, i + 4) & 0xFFFFFFFFL;
                int width = ((pBuf[i + 8] & 0xFF) << 8) | (pBuf[i + 9] & 0xFF);
                int height = ((pBuf[i + 10] & 0xFF) << 8) | (pBuf[i + 11] & 0xFF);
                int colour = ((pBuf[i + 12] & 0xFF) << 16) | ((pBuf[i + 13] & 0xFF) << 8) | (pBuf[i + 14] & 0xFF);
                i += FRAME_LEN - 1;
                if (!s.playing || width == 0 || height == 0) {
                    continue;
                }
                s.hasFrame = true;
                s.width = width;
                s.height = height;
                s.colour = colour;
                if (s.firstStamp < 0) {
                    s.firstStamp = stamp;
                }
                s.lastStamp = stamp;
                shown.add(new int[]{(int) stamp, width, height, colour});
            }
            if (s.preRecord && s.preRecordCB != null) {
                recordCB = s.preRecordCB;
                if (!s.headerRecorded) {
                    recordHead = s.header != null ? s.header : StreamWorld.header(s.h265);
                    s.headerRecorded = true;
                }
            }
            displayCB = s.displayCB;
        }
        if (recordCB != null) {
            if (recordHead != null) {
                recordCB.onPreRecord(nPort, recordHead, recordHead.length);
            }
            recordCB.onPreRecord(nPort, Arrays.copyOf(pBuf, nSize), nSize);
        }
        if (displayCB != null) {
            for (int[] f : shown) {
                byte[] picture = i420(f[1], f[2], f[3]);
                displayCB.onDisplay(nPort, picture, picture.length, f[1], f[2], f[0], T_I420, 0);
            }
        }
        return true;
    }

    private Port port(int nPort) {
        return nPort >= 0 && nPort < MAX_PORTS ? ports[nPort] : null;
    }

    private boolean fail(int nPort, int error) {
        if (nPort >= 0 && nPort < MAX_PORTS) {
            errors[nPort] = error;
        }
        return false;
    }

    private void open(Port s) {
        s.opened = true;
        s.hasFrame = false;
        s.firstStamp = -1;
        s.lastStamp = 0;
    }

    private boolean changeSpeed(int nPort, int step) {
        Port s = port(nPort);
        if (s == null) {
            return fail(nPort, ERR_PARA);
        }
        if (!s.playing) {
            return fail(nPort, ERR_ORDER);
        }
        if (Math.abs(s.speed + step) > MAX_SPEED) {
            return fail(nPort, ERR_PARA);
        }
        s.speed += step;
        return true;
    }

    private boolean copyPicture(int nPort, byte[] picture, byte[] buf, int bufSize, MPInteger size) {
        size.value = picture.length;
        if (picture.length > bufSize || picture.length > buf.length) {
            return fail(nPort, ERR_BUF_SMALL);
        }
        System.arraycopy(picture, 0, buf, 0, picture.length);
        return true;
    }

    /** "IMKH", the header's form, with the video codec in bytes 10-11 (1 H.264, 5 H.265). */
    private static boolean isHeader(byte[] data, int len) {
        return len >= HEADER_LEN && data[0] == 'I' && data[1] == 'M' && data[2] == 'K' && data[3] == 'H';
    }


    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static byte[] i420(int width, int height, int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int luma = width * height;
        byte[] picture = new byte[luma * 3 / 2];
        Arrays.fill(picture, 0, luma, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
        Arrays.fill(picture, luma, luma + luma / 4, (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128));
        Arrays.fill(picture, luma + luma / 4, picture.length, (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128));
        return picture;
    }

    private static byte[] bmp(int width, int height, int rgb) {
        int rowSize = (width * 3 + 3) & ~3;
        int size = 54 + rowSize * height;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        writeLe(bmp, 2, size);
        writeLe(bmp, 10, 54);
        writeLe(bmp, 14, 40);
        writeLe(bmp, 18, width);
        writeLe(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 24;
        writeLe(bmp, 34, rowSize * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = 54 + y * rowSize + x * 3;
                bmp[p] = (byte) rgb;
                bmp[p + 1] = (byte) (rgb >> 8);
                bmp[p + 2] = (byte) (rgb >> 16);
            }
        }
        return bmp;
    }

    private static void writeLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
