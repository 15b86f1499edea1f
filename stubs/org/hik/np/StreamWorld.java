// Stand-in for the stream servers the stream client (NPClient) reaches: the streams this machine
// serves, by URL: those of streams.json beside this file (the live and playback streams of the
// backend's NPC points) and any a test or host adds. A URL with a query is served by its address
// without the query; begin and end ("yyyy-MM-dd HH:mm:ss") in it limit the frames to that range,
// as a playback server does. A stream is a 40-byte stream header, an SDP text and its video
// frames; each frame packet is the pack start code 00 00 01 BA, the frame's timestamp in ms
// (4 bytes), width and height (2 bytes each) and a colour (3 bytes) derived from the URL and the
// frame's index, optionally behind a 12-byte RTP header.
package org.hik.np;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamWorld {

    private static final Map<String, Stream> streams = load();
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

    /** Serves streams.json's streams only again and sets the time factor back to 1. */
    public static synchronized void clear() {
        streams.clear();
        streams.putAll(load());
        timeFactor = 1.0;
    }

    static synchronized Stream find(String url) {
        Stream s = streams.get(url);
        int query = url.indexOf('?');
        if (s != null || query < 0 || (s = streams.get(url.substring(0, query))) == null) {
            return s;
        }
        long begin = time(url, "begin");
        long end = time(url, "end");
        if (begin < 0 || end < begin) {
            return s;
        }
        int frames = (int) Math.min(s.frames, (end - begin + s.frameMillis - 1) / s.frameMillis);
        return new Stream(frames, s.frameMillis, s.width, s.height, s.h265, s.rtpHeader);
    }

    /** The query parameter name of url as a "yyyy-MM-dd HH:mm:ss" time in ms, or -1. */
    private static long time(String url, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return m.find() ? format.parse(URLDecoder.decode(m.group(1), "UTF-8")).getTime() : -1;
        } catch (ParseException | UnsupportedEncodingException e) {
            return -1;
        }
    }

    private static Map<String, Stream> load() {
        try (Reader reader = new InputStreamReader(
                StreamWorld.class.getResourceAsStream("streams.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<HashMap<String, Stream>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read streams.json", e);
        }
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
