// Stand-in for the platform backend that VideoService and PtzApi call: a small HTTP server on
// 127.0.0.1 that keeps auth tokens and client connections for the sessions it knows, serves the
// monitoring points and records of its BackendData, hands out their VideoInfo encrypted with the
// client's public key, and refuses unknown sessions, tokens and points.
package server.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests go through one handler that answers each call under the server's lock, so the token,
 * connection and PTZ maps are read and changed by one request at a time. A client first trades a
 * known session and point for an auth token (mobileAuthToken), then trades that token and the same
 * cameraId for a clientToken (establishConnection), which every later video call and heartbeat
 * must carry. A connection lapses once more than lifeTime seconds pass since its creation or last
 * heartbeat; this is only checked when the connection is looked up, and the lapsed entry is
 * dropped then. A body that is not a JSON object, or a call missing a field the answer reads, gets
 * status 400, and an unknown path gets 404. PTZ calls with an unknown session get status 401
 * together with a code-1 body.
 */
public class BackendServer {
    private static final List<String> PTZ_TYPES = Arrays.asList("ezviz", "ys.gb28181");
    private static final List<String> PTZ_SPEEDS = Arrays.asList("SLOW", "MIDDLE", "FAST");
    private static final List<String> PTZ_DIRECTIONS = Arrays.asList("UP", "DOWN", "LEFT", "RIGHT",
            "LEFTUP", "RIGHTUP", "LEFTDOWN", "RIGHTDOWN", "NEAR", "FAR");

    private static BackendServer shared;

    private final HttpServer server;
    private final BackendData data;
    private final SecureRandom random = new SecureRandom();
    /** auth token -> {session, cameraId} */
    private final Map<String, String[]> authTokens = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();
    /** cameraId -> direction the point is moving in */
    private final Map<String, String> ptzMoves = new HashMap<>();
    /** cameraId -> speed of its last ptzStart */
    private final Map<String, String> ptzSpeeds = new HashMap<>();

    public static class Connection {
        public final String clientToken;
        public final String session;
        public final String cameraId;
        /** connected, preview, playback or stopped */
        public volatile String state = "connected";
        public volatile int heartbeats;
        public volatile long flow;
        volatile long lastSeen = System.currentTimeMillis();

        Connection(String clientToken, String session, String cameraId) {
            this.clientToken = clientToken;
            this.session = session;
            this.cameraId = cameraId;
        }
    }

    /**
     * The one server of this process, started on first use with backend.json (VideoService reads
     * the server URL once, so one process talks to one server).
     */
    public static synchronized BackendServer shared() throws IOException {
        if (shared == null) {
            shared = start(BackendData.load());
        }
        return shared;
    }

    public static BackendServer start(BackendData data) throws IOException {
        return new BackendServer(data);
    }

    private BackendServer(BackendData data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public BackendData getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    /** The live connection of clientToken, or null. */
    public synchronized Connection connection(String clientToken) {
        Connection connection = connections.get(clientToken);
        if (connection != null
                && System.currentTimeMillis() - connection.lastSeen > data.lifeTime * 1000) {
            connections.remove(clientToken);
            return null;
        }
        return connection;
    }

    /** The direction the point is moving in by ptzStart, or null. */
    public synchronized String ptzMove(String cameraId) {
        return ptzMoves.get(cameraId);
    }

    /** The speed of the point's last ptzStart, or null. */
    public synchronized String ptzSpeed(String cameraId) {
        return ptzSpeeds.get(cameraId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(
                    exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.endsWith("/ptzStart") || path.endsWith("/ptzStop")) {
                    if (!data.sessions.contains(text(request, "session"))) {
                        status = 401;
                    }
                    answer = ptz(request, path.endsWith("/ptzStart"));
                } else {
                    answer = answer(path, request);
                }
            }
            if (answer == null) {
                status = 404;
                answer = result(1, "no such call");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = result(1, "bad request");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        if (path.equals("/lep/mobile/authorize/mobileAuthToken")) {
            return authToken(request);
        } else if (path.equals("/b/lep/video/establishConnection")) {
            String[] auth = authTokens.get(text(request, "authToken"));
            if (auth == null || !auth[1].equals(text(request, "cameraId"))) {
                return result(1, "authToken not exist");
            }
            Connection connection = new Connection(UUID.randomUUID().toString(), auth[0], auth[1]);
            connections.put(connection.clientToken, connection);
            JsonObject answer = result(0, "success");
            answer.addProperty("clientToken", connection.clientToken);
            return answer;
        } else if (!path.startsWith("/b/lep/video/") && !path.equals("/lep/mobile/video/videoHeartbeat")) {
            return null;
        }
        Connection connection = connection(text(request, "clientToken"));
        if (connection == null) {
            return result(1, "connection not exist");
        }
        BackendData.Point point = data.point(connection.cameraId);
        switch (path) {
            case "/lep/mobile/video/videoHeartbeat":
                if (!connection.session.equals(text(request, "session"))) {
                    return result(1, "session not exist");
                }
                connection.heartbeats++;
                connection.lastSeen = System.currentTimeMillis();
                return result(0, "success");
            case "/b/lep/video/destroyConnection":
                connections.remove(connection.clientToken);
                return result(0, "success");
            case "/b/lep/video/startPreview":
                connection.state = "preview";
                return encrypted(request, point.videoInfo.deepCopy());
            case "/b/lep/video/startPlayback":
                return startPlayback(request, connection, point);
            case "/b/lep/video/stopPreview":
            case "/b/lep/video/stopPlayback":
                connection.state = "stopped";
                connection.flow = request.get("flow").getAsLong();
                return result(0, "success");
            case "/b/lep/video/playbackUrl":
                return playbackUrl(request, point);
            default:
                return null;
        }
    }

    private JsonObject authToken(JsonObject request) {
        JsonObject answer = new JsonObject();
        String session = text(request, "session");
        String cameraId = text(request, "cameraId");
        if (!data.sessions.contains(session)) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "session not exist");
        } else if (data.point(cameraId) == null) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "camera not exist");
        } else {
            String token = UUID.randomUUID().toString();
            authTokens.put(token, new String[]{session, cameraId});
            answer.addProperty("success", true);
            answer.addProperty("msg", "success");
            JsonObject tokenData = new JsonObject();
            tokenData.addProperty("token", token);
            answer.add("data", tokenData);
        }
        return answer;
    }

    /**
     * The point's VideoInfo with the records between startTime and endTime: 808 points in
     * hatcResult, ehome and GB28181 points as VRM XML (ezviz devices keep their own records).
     */
    private JsonObject startPlayback(JsonObject request, Connection connection, BackendData.Point point) {
        String start = text(request, "startTime");
        String end = text(request, "endTime");
        if (!isTime(start) || !isTime(end)) {
            return result(1, "bad time");
        }
        connection.state = "playback";
        JsonObject info = point.videoInfo.deepCopy();
        List<BackendData.Recording> records = records(point, start, end);
        if (request.has("queryVrm") && request.get("queryVrm").getAsInt() == 1) {
            JsonObject queryVrm = new JsonObject();
            if (point.type.equals("808_lRkRhoAS")) {
                JsonArray items = new JsonArray();
                for (BackendData.Recording record : records) {
                    JsonObject item = new JsonObject();
                    item.addProperty("startTime", record.startTime);
                    item.addProperty("endTime", record.endTime);
                    item.addProperty("fileSize", record.fileSize);
                    items.add(item);
                }
                queryVrm.add("hatcResult", items);
                info.add("queryVrm", queryVrm);
            } else if (point.type.equals("ehome") || point.type.equals("GB28181")) {
                queryVrm.addProperty("vrmResult", vrmXml(point, records));
                info.add("queryVrm", queryVrm);
            }
        }
        return encrypted(request, info);
    }

    private String vrmXml(BackendData.Point point, List<BackendData.Recording> records) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><QueryResult>")
                .append("<SegmentListPlayUrl>").append(point.playbackUrl).append("</SegmentListPlayUrl>")
                .append("<SegmentList>");
        for (BackendData.Recording record : records) {
            String begin = record.startTime.replace(' ', 'T');
            String end = record.endTime.replace(' ', 'T');
            xml.append("<RecordSegment><BeginTime>").append(begin).append("</BeginTime>")
                    .append("<EndTime>").append(end).append("</EndTime>")
                    .append("<RecordType>").append(record.recordType).append("</RecordType>")
                    .append("<MediaDataLen>").append(record.fileSize).append("</MediaDataLen>")
                    .append("<IsLocked>").append(record.locked ? 1 : 0).append("</IsLocked>")
                    .append("<PlayURL>").append(point.playbackUrl).append("?begin=").append(begin)
                    .append("&amp;end=").append(end).append("</PlayURL></RecordSegment>");
        }
        return xml.append("</SegmentList></QueryResult>").toString();
    }

    /** The stream address of the point's record of that fileSize within startTime..endTime. */
    private JsonObject playbackUrl(JsonObject request, BackendData.Point point) {
        String start = text(request, "startTime");
        String end = text(request, "endTime");
        if (!isTime(start) || !isTime(end)) {
            return result(1, "bad time");
        }
        for (BackendData.Recording record : records(point, start, end)) {
            if (record.fileSize == request.get("fileSize").getAsLong()) {
                JsonObject para = new JsonObject();
                try {
                    para.addProperty("url", point.playbackUrl + "?begin=" + URLEncoder.encode(start, "UTF-8")
                            + "&end=" + URLEncoder.encode(end, "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                JsonObject answer = result(0, "success");
                answer.add("para", para);
                return answer;
            }
        }
        return result(1, "record not exist");
    }

    private JsonObject ptz(JsonObject request, boolean start) {
        JsonObject answer = new JsonObject();
        Connection connection = connection(text(request, "clientToken"));
        String cameraId = text(request, "deviceSerial");
        String msg = "success";
        if (!data.sessions.contains(text(request, "session"))) {
            msg = "session not exist";
        } else if (connection == null || !connection.cameraId.equals(cameraId)) {
            msg = "connection not exist";
        } else if (!PTZ_TYPES.contains(data.point(cameraId).type)) {
            msg = "ptz not supported";
        } else if (!PTZ_DIRECTIONS.contains(text(request, "direction"))
                || !PTZ_SPEEDS.contains(text(request, "speed"))) {
            msg = "bad ptz command";
        } else if (start) {
            ptzMoves.put(cameraId, text(request, "direction"));
            ptzSpeeds.put(cameraId, text(request, "speed"));
        } else {
            ptzMoves.remove(cameraId);
        }
        answer.addProperty("code", msg.equals("success") ? "0" : "1");
        answer.addProperty("msg", msg);
        return answer;
    }

    /** Records that overlap start..end; the time strings sort as they compare. */
    private List<BackendData.Recording> records(BackendData.Point point, String start, String end) {
        List<BackendData.Recording> found = new ArrayList<>();
        for (BackendData.Recording record : point.records) {
            if (record.startTime.compareTo(end) < 0 && record.endTime.compareTo(start) > 0) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * key: the Base64 AES-128 key, RSA/PKCS1-encrypted with the client's modulus and exponent;
     * para: the VideoInfo JSON, AES/ECB/PKCS5-encrypted; both Base64.
     */
    private JsonObject encrypted(JsonObject request, JsonObject info) {
        Base64.Decoder decoder = Base64.getDecoder();
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(
                    new BigInteger(1, decoder.decode(text(request, "modulus"))),
                    new BigInteger(1, decoder.decode(text(request, "exponent"))));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
            byte[] aesKey = new byte[16];
            random.nextBytes(aesKey);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            JsonObject answer = result(0, "success");
            answer.addProperty("key", encoder.encodeToString(
                    rsa.doFinal(encoder.encodeToString(aesKey).getBytes(StandardCharsets.UTF_8))));
            answer.addProperty("para", encoder.encodeToString(
                    aes.doFinal(info.toString().getBytes(StandardCharsets.UTF_8))));
            return answer;
        } catch (GeneralSecurityException | RuntimeException e) {
            return result(1, "bad public key");
        }
    }

    private static boolean isTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            return time != null && time.length() == 19 && format.parse(time) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private static JsonObject result(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
