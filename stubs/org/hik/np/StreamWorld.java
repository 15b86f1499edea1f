// Stand-in for the stream servers the stream client (NPClient) reaches: the streams this machine
// serves, by URL, set up by a test or host. A stream is a 40-byte stream header, an SDP text and
// its video frames; each frame packet is the pack start code 00 00 01 BA, the frame's timestamp in
// ms (4 bytes), width and height (2 bytes each) and a colour (3 bytes) derived from the URL and the
// frame's index, optionally behind a 12-byte RTP header.
package org.hik.np;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StreamWorld {

    private static final Map<String, Stream> streams = new HashMap<>();
    private static double timeFactor = 1.0;

    static final class Stream {
        final int frames;
        final int frameMillis;
        final int width;
        final int height;
        final boolean h265;
        final boolean rtpHeader;

        Stream(int frames, int frameMillis, int width, int height, boolean h265, boolean rtpHeader) {
            this.frames = frames;
            this.frameMillis = frameMillis;
            this.width = width;
            this.height = height;
            this.h265 = h265;
            this.rtpHeader = rtpHeader;
        }
    }

    private StreamWorld() {
    }

    /**
     * Serves url: frames video frames of width x height, frameMillis of media time apart, H.265 or
     * H.264, each behind a 12-byte RTP header when rtpHeader is set.
     */
    public static synchronized void addStream(String url, int frames, int frameMillis, int width, int height,
                                              boolean h265, boolean rtpHeader) {
        streams.put(url, new Stream(frames, frameMillis, width, height, h265, rtpHeader));
    }

    public static synchronized void removeStream(String url) {
        streams.remove(url);
    }

    /** Real time per media time: 1 sends in real time (the default), 0.01 a hundred times faster. */
    public static synchronized void setTimeFactor(double factor) {
        timeFactor = factor;
    }

    /** The server drops every open connection to url: those clients report a stream close (message 1). */
    public static void breakStreams(String url) {
        NPClient.getInstance().breakStreams(url);
    }

    /** Forgets every stream and sets the time factor back to 1. */
    public static synchronized void clear() {
        streams.clear();
        timeFactor = 1.0;
    }

    static synchronized Stream find(String url) {
        return streams.get(url);
    }

    static synchronized double timeFactor() {
        return timeFactor;
    }

    /** "IMKH", version 1.1, system format 2, video codec in bytes 10-11 (1 H.264, 5 H.265). */
    public static byte[] header(boolean h265) {
        byte[] head = new byte[40];
        head[0] = 'I';
        head[1] = 'M';
        head[2] = 'K';
        head[3] = 'H';
        head[4] = 1;
        head[5] = 1;
        head[8] = 2;
        head[11] = (byte) (h265 ? 5 : 1);
        return head;
    }

    static byte[] sdp(String url, Stream s) {
        String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + url + "\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 " + (s.h265 ? "H265" : "H264") + "/90000\r\n"
                + "a=framesize:96 " + s.width + "-" + s.height + "\r\n";
        return sdp.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] frame(String url, Stream s, int index) {
        int off = s.rtpHeader ? 12 : 0;
        byte[] packet = new byte[off + 15];
        int stamp = index * s.frameMillis;
        if (s.rtpHeader) {
            packet[0] = (byte) 0x80;
            packet[1] = 96;
            putShort(packet, 2, index);
            putInt(packet, 4, stamp * 90);
            putInt(packet, 8, url.hashCode());
        }
        packet[off + 2] = 1;
        packet[off + 3] = (byte) 0xBA;
        putInt(packet, off + 4, stamp);
        putShort(packet, off + 8, s.width);
        putShort(packet, off + 10, s.height);
        int colour = url.hashCode() + index * 0x030507;
        packet[off + 12] = (byte) (colour >> 16);
        packet[off + 13] = (byte) (colour >> 8);
        packet[off + 14] = (byte) colour;
        return packet;
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
