// Stand-in for the platform backend's data: what BackendServer is set up with, read from
// backend.json beside this file (sessions, connection lifetime, monitoring points and records).
package server.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BackendData {
    /** Seconds a connection lives without a heartbeat. */
    public long lifeTime;
    /** Sessions of logged-in users. */
    public List<String> sessions;
    public List<Point> points;

    public static class Point {
        public String cameraId;
        /** ezviz, ys.gb28181, 808_lRkRhoAS, ehome or GB28181. */
        public String type;
        public String name;
        public String channelNo;
        /** Playback stream address (808 playbackUrl answers, VRM SegmentListPlayUrl). */
        public String playbackUrl;
        /** The VideoInfo JSON startPreview hands out (camera, ezviz, url ...). */
        public JsonObject videoInfo;
        public List<Recording> records;
    }

    /** Times are "yyyy-MM-dd HH:mm:ss", local time. */
    public static class Recording {
        public String startTime;
        public String endTime;
        public long fileSize;
        public int recordType;
        public boolean locked;
    }

    public static BackendData load() throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendData.class.getResourceAsStream("backend.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, BackendData.class);
        }
    }

    public Point point(String cameraId) {
        for (Point point : points) {
            if (point.cameraId.equals(cameraId)) {
                return point;
            }
        }
        return null;
    }
}
