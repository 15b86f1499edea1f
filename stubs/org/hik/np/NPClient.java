// Stand-in for the stream client library (NPClient): clients are created for a URL, opened against
// the streams StreamWorld serves (a URL it does not serve fails the open), and deliver on their own
// thread, as native memory, the stream header (data type 11), the SDP (0) and the video frames (1),
// paced by the frames' media time, the world's time factor and the client's scale. A time range
// set through npcSetInfo limits the frames served to that range; a broken stream reports message 1.
package org.hik.np;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPClient {

    private static final int NPC_DATA_SDP = 0;
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_MEDIAINFO = 11;
    private static final int NPC_MSG_STREAM_CLOSE = 1;
    private static final long HANDSHAKE_MILLIS = 50;

    private static NPClient instance;

    private final Map<Integer, Client> clients = new HashMap<>();
    private int nextId;

    public static class NPCSignalProtocol {
        public static final int NPC_PRO_AUTO = 0;
        public static final int NPC_PRO_RTSP = 1;
    }

    public static class NPCTransmit {
        public static final int NPC_TRANSMIT_TCP = 0;
    }

    @Structure.FieldOrder({"iVersion", "iProtocol", "uninfo"})
    public static class NPC_INFO_V1 extends Structure {
        public int iVersion;
        public int iProtocol;
        public info_union uninfo;

        public static class info_union extends Union {
            public NPC_RTSP_INFO_T_V1 struRtspInfo;

            /** RTSP play info: scale and a range in microseconds (enRangeType 0: wall-clock time). */
            @Structure.FieldOrder({"iVersion", "fScale", "enRangeType", "dNptStart", "dNptEnd"})
            public static class NPC_RTSP_INFO_T_V1 extends Structure {
                public int iVersion;
                public float fScale;
                public int enRangeType;
                public double dNptStart;
                public double dNptEnd;
            }
        }
    }

    private static final class Client {
        final int id;
        final String url;
        NPClientCB.NPCMsgCB msgCB;
        Pointer msgUser;
        NPClientCB.NPCDataCB dataCB;
        Pointer dataUser;
        double rangeMillis = -1;
        volatile float scale = 1f;
        Thread thread;
        boolean closed;
        boolean broken;

        Client(int id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    public static synchronized NPClient getInstance() {
        if (instance == null) {
            instance = new NPClient();
        }
        return instance;
    }

    /** A client id for url, or -1 for an empty URL. */
    public synchronized int npcCreate(String url, int protocol) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        int id = nextId++;
        clients.put(id, new Client(id, url));
        return id;
    }

    public synchronized int npcSetMsgCallBack(int id, NPClientCB.NPCMsgCB cb, Pointer pUser) {
        Client c = clients.get(id);
        if (c == null) {
            return -1;
        }
        c.msgCB = cb;
        c.msgUser = pUser;
        return 0;
    }

    /** RTSP info only: its scale paces the stream and its range limits the frames served. */
    public synchronized int npcSetInfo(int id, NPC_INFO_V1 info) {
        Client c = clients.get(id);
        if (c == null || info == null || info.iProtocol != NPCSignalProtocol.NPC_PRO_RTSP) {
            return -1;
        }
        NPC_INFO_V1.info_union.NPC_RTSP_INFO_T_V1 rtsp = info.uninfo.struRtspInfo;
        if (rtsp.fScale > 0) {
            c.scale = rtsp.fScale;
        }
        if (rtsp.dNptEnd > rtsp.dNptStart) {
            c.rangeMillis = (rtsp.dNptEnd - rtsp.dNptStart) / 1000;
        }
        return 0;
    }

    /** The streams here answer at once, so no wait reaches a timeout; it only has to be valid. */
    public synchronized int npcSetTimeout(int id, int timeoutMillis) {
        return clients.containsKey(id) && timeoutMillis > 0 ? 0 : -1;
    }

    /** The streams here are served over TCP only. */
    public synchronized int npcSetTransmitMode(int id, int mode, int reserved) {
        return clients.containsKey(id) && mode == NPCTransmit.NPC_TRANSMIT_TCP ? 0 : -1;
    }

    /** Connects and starts delivering; -1 for an unknown client, a second open or a URL not served. */
    public synchronized int npcOpen(int id, NPClientCB.NPCDataCB cb, Pointer pUser) {
        Client c = clients.get(id);
        if (c == null || cb == null || c.thread != null || c.closed) {
            return -1;
        }
        StreamWorld.Stream stream = StreamWorld.find(c.url);
        if (stream == null) {
            return -1;
        }
        c.dataCB = cb;
        c.dataUser = pUser;
        c.thread = new Thread(() -> deliver(c, stream), "NPClient-" + id);
        c.thread.setDaemon(true);
        c.thread.start();
        return 0;
    }

    public synchronized int npcChangeScale(int id, float scale) {
        Client c = clients.get(id);
        if (c == null || c.thread == null || c.closed || scale <= 0) {
            return -1;
        }
        c.scale = scale;
        return 0;
    }

    /** Stops delivery; when called from another thread, waits for a callback in progress to end. */
    public int npcClose(int id) {
        Client c;
        synchronized (this) {
            c = clients.get(id);
        }
        if (c == null) {
            return -1;
        }
        Thread thread;
        synchronized (c) {
            c.closed = true;
            c.notifyAll();
            thread = c.thread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    public int npcDestroy(int id) {
        if (npcClose(id) != 0) {
            return -1;
        }
        synchronized (this) {
            clients.remove(id);
        }
        return 0;
    }

    void breakStreams(String url) {
        List<Client> open = new ArrayList<>();
        synchronized (this) {
            for (Client c : clients.values()) {
                if (c.url.equals(url) && c.thread != null) {
                    open.add(c);
                }
            }
        }
        for (Client c : open) {
            synchronized (c) {
                c.broken = true;
                c.notifyAll();
            }
        }
    }

    private void deliver(Client c, StreamWorld.Stream s) {
        if (!waitFor(c, HANDSHAKE_MILLIS)
                || !send(c, NPC_DATA_MEDIAINFO, StreamWorld.header(s.h265))
                || !send(c, NPC_DATA_SDP, StreamWorld.sdp(c.url, s))) {
            return;
        }
        int frames = s.frames;
        if (c.rangeMillis >= 0) {
            frames = Math.min(frames, (int) Math.ceil(c.rangeMillis / s.frameMillis));
        }
        for (int i = 0; i < frames; i++) {
            if (!waitFor(c, (long) (s.frameMillis * StreamWorld.timeFactor() / c.scale))
                    || !send(c, NPC_DATA_VIDEO, StreamWorld.frame(c.url, s, i))) {
                return;
            }
        }
        waitFor(c, Long.MAX_VALUE);
    }

    /**
     * Waits millis or until the client is closed or its stream broken; false when delivery must
     * end (a broken stream is reported here, on the client's thread).
     */
    private boolean waitFor(Client c, long millis) {
        long end = millis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
        synchronized (c) {
            while (!c.closed && !c.broken) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return true;
                }
                try {
                    c.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (c.closed || c.msgCB == null) {
                return false;
            }
        }
        byte[] text = ("stream closed by the server: " + c.url).getBytes(StandardCharsets.UTF_8);
        Memory msg = new Memory(text.length + 1);
        msg.write(0, text, 0, text.length);
        msg.setByte(text.length, (byte) 0);
        c.msgCB.onNPCMsg(c.id, NPC_MSG_STREAM_CLOSE, msg, text.length, c.msgUser);
        return false;
    }

    private boolean send(Client c, int type, byte[] data) {
        synchronized (c) {
            if (c.closed) {
                return false;
            }
        }
        Memory buf = new Memory(data.length);
        buf.write(0, data, 0, data.length);
        c.dataCB.onNPCData(c.id, type, buf, data.length, c.dataUser);
        return true;
    }
}
