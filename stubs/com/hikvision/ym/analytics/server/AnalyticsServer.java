// Stand-in for the analytics collection server that com.hikvision.ym.analytics uploads to: an HTTP
// server on 127.0.0.1 that reads the gzip JSON bodies of /envInfo, /pickInfo and /anonymous. Named
// clients get bearer tokens per client code; a client is bound once /envInfo came with its code
// and env info. /pickInfo needs a known token (HTTP 401 otherwise) and answers code 101 while the
// token's client is not bound. /anonymous needs a client code the server knows. Every accepted
// event is kept.
package com.hikvision.ym.analytics.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {
    private static final String PATH = "/datahub/picker/pick/";

    /** One event the server accepted, with the client and env info it came with. */
    public static final class Received {
        public final String path;
        public final String clientCode;
        public final Map<String, Object> envInfo;
        public final Map<String, Object> event;

        Received(String path, String clientCode, Map<String, Object> envInfo, Map<String, Object> event) {
            this.path = path;
            this.clientCode = clientCode;
            this.envInfo = envInfo;
            this.event = event;
        }
    }

    private final Gson mGson = new Gson();
    private final Set<String> mAnonClients = new HashSet<>();
    private final Map<String, String> mTokenClients = new HashMap<>();
    private final Map<String, Map<String, Object>> mBound = new HashMap<>();
    private final List<Received> mReceived = new ArrayList<>();
    private HttpServer mServer;

    /** Lets anonymous batches of this client code in. */
    public synchronized AnalyticsServer addAnonClient(String clientCode) {
        mAnonClients.add(clientCode);
        return this;
    }

    /** Issues a bearer token to a named client. */
    public synchronized AnalyticsServer addToken(String clientCode, String token) {
        mTokenClients.put(token, clientCode);
        return this;
    }

    /** Forgets a client's bound environment, so its next /pickInfo gets code 101. */
    public synchronized void unbind(String clientCode) {
        mBound.remove(clientCode);
    }

    public synchronized Map<String, Object> boundEnv(String clientCode) {
        return mBound.get(clientCode);
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(mReceived);
    }

    /** Starts on a free port; returns the base URL the paths are appended to. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, Object> body;
        try (Reader reader = new InputStreamReader(new GZIPInputStream(exchange.getRequestBody()),
                StandardCharsets.UTF_8)) {
            body = mGson.fromJson(reader, Map.class);
        } catch (IOException | RuntimeException e) {
            reply(exchange, 400, null);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("bearer ") ? auth.substring(7) : null;
        Map<String, Object> answer = new HashMap<>();
        synchronized (this) {
            String tokenClient = mTokenClients.get(token);
            String clientCode = (String) body.get("clientCode");
            if (path.equals("envInfo") || path.equals("pickInfo")) {
                if (tokenClient == null) {
                    reply(exchange, 401, null);
                    return;
                }
                if (path.equals("envInfo")) {
                    if (tokenClient.equals(clientCode) && body.get("environmentalInfo") != null) {
                        mBound.put(clientCode, (Map<String, Object>) body.get("environmentalInfo"));
                        answer.put("code", 0);
                    } else {
                        answer.put("code", 102);
                        answer.put("message", "token not issued to client " + clientCode);
                    }
                } else if (!mBound.containsKey(tokenClient)) {
                    answer.put("code", 101);
                    answer.put("message", "env info not bound");
                } else {
                    keep("pickInfo", tokenClient, mBound.get(tokenClient), body);
                    answer.put("code", 0);
                }
            } else if (path.equals("anonymous")) {
                if (mAnonClients.contains(clientCode) && body.get("envInfo") != null) {
                    keep("anonymous", clientCode, (Map<String, Object>) body.get("envInfo"), body);
                    answer.put("code", 0);
                } else {
                    answer.put("code", 103);
                    answer.put("message", "unknown client " + clientCode);
                }
            } else {
                reply(exchange, 404, null);
                return;
            }
        }
        reply(exchange, 200, mGson.toJson(answer));
    }

    @SuppressWarnings("unchecked")
    private void keep(String path, String clientCode, Map<String, Object> envInfo, Map<String, Object> body) {
        for (Object event : (List<Object>) body.get("dataList")) {
            mReceived.add(new Received(path, clientCode, envInfo, (Map<String, Object>) event));
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
