package com.pelvador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's API server, on the JDK's http server alone:
 * java -cp stubs/target/classes com.pelvador.server.ApiServer PORT ROOM=TOKEN...
 * It answers from its input and state; a room/token pair it was not given gets code 403. HOST in
 * its answers is the address the request was sent to.
 */
public class ApiServer {

    private static final Map<String, String> ROOMS = new ConcurrentHashMap<>();
    /** The open message streams of each room. */
    public static final Map<String, List<BlockingQueue<String>>> STREAMS = new ConcurrentHashMap<>();
    /** The log reports received. */
    public static final List<String> LOGS = new CopyOnWriteArrayList<>();
    private static final AtomicLong USERS = new AtomicLong();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            ROOMS.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/publish_info", e -> {
            Map<String, String> q = form(e);
            String host = host(e);
            if (allowed(e, q)) {
                answer(e, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"publish_server\":{\"publish_domainname\":["
                        + str("rtmp://" + host + "/live") + "],\"publish_args\":{\"token\":" + str(UUID.randomUUID().toString())
                        + ",\"mixer\":\"\",\"accesstoken\":" + str(q.get("token")) + ",\"vhost\":" + str(host)
                        + "},\"publish_tencent_css\":{\"rtmp_over_srt\":{\"url\":" + str("rtmp://" + host + "/live")
                        + ",\"streamname\":" + str(q.get("room_id")) + "}}},\"log_info\":" + logInfo(e, q) + "}}");
            }
        });
        server.createContext("/api/watch_info", e -> {
            Map<String, String> q = form(e);
            String host = host(e);
            if (allowed(e, q)) {
                answer(e, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"dispatch_server\":" + str("http://" + host)
                        + ",\"default_server\":{\"rand\":" + str(UUID.randomUUID().toString()) + ",\"same\":"
                        + urls(host, "same", q.get("room_id")) + "},\"log_info\":" + logInfo(e, q) + "}}");
            }
        });
        server.createContext("/api/dispatch_play", e -> {
            String room = form(e).get("webinar_id");
            if (!ROOMS.containsKey(room)) {
                answer(e, "{\"code\":403,\"msg\":" + str("unknown room " + room) + "}");
                return;
            }
            StringBuilder data = new StringBuilder();
            for (String resolution : new String[]{"same", "720p", "480p", "360p", "a"}) {
                data.append(data.length() == 0 ? "" : ",").append(str(resolution)).append(':')
                        .append(urls(host(e), resolution, room));
            }
            answer(e, "{\"code\":200,\"msg\":\"ok\",\"data\":{" + data + "}}");
        });
        server.createContext("/api/send_msg", e -> {
            Map<String, String> q = form(e);
            if (allowed(e, q)) {
                String body = q.getOrDefault("body", "");
                // a JSON body goes as it is, any other as a string
                String data = body.isEmpty() ? "" : ",\"data\":" + (body.startsWith("{") ? body : str(body));
                String line = "{\"event\":" + str(q.get("type")) + data + ",\"room\":" + str(q.get("room_id")) + "}";
                for (BlockingQueue<String> stream : STREAMS.getOrDefault(q.get("room_id"), List.of())) {
                    stream.add(line);
                }
                answer(e, "{\"code\":200,\"msg\":\"ok\"}");
            }
        });
        server.createContext("/api/messages", e -> {
            String room = form(e).get("channel");
            if (!ROOMS.containsKey(room)) {
                answer(e, "{\"code\":403,\"msg\":" + str("unknown room " + room) + "}");
                return;
            }
            BlockingQueue<String> stream = new LinkedBlockingQueue<>();
            STREAMS.computeIfAbsent(room, r -> new CopyOnWriteArrayList<>()).add(stream);
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody()) {
                while (true) {
                    out.write((stream.take() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException | InterruptedException closed) {
                STREAMS.get(room).remove(stream);
            }
        });
        server.createContext("/api/log", e -> {
            LOGS.add(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(e, "{\"code\":200,\"msg\":\"ok\"}");
        });
        server.start();
    }

    private static boolean allowed(HttpExchange e, Map<String, String> q) throws IOException {
        String token = ROOMS.get(String.valueOf(q.get("room_id")));
        if (token != null && token.equals(q.get("token"))) {
            return true;
        }
        answer(e, "{\"code\":403,\"msg\":" + str("room " + q.get("room_id") + " refused this token") + "}");
        return false;
    }

    private static String logInfo(HttpExchange e, Map<String, String> q) {
        return "{\"session_id\":" + str(UUID.randomUUID().toString()) + ",\"uid\":" + str("u" + USERS.incrementAndGet())
                + ",\"ip\":" + str(e.getRemoteAddress().getAddress().getHostAddress())
                + ",\"third_party_user_id\":\"\",\"account_id\":\"\",\"app_name\":" + str(q.get("app_id")) + "}";
    }

    private static String urls(String host, String resolution, String room) {
        String path = host + ("same".equals(resolution) ? "/live/" : "/live_" + resolution + "/") + room;
        return "{\"rtmp_url\":" + str("rtmp://" + path) + ",\"httpflv_url\":" + str("http://" + path + ".flv")
                + ",\"hls_domainname\":" + str("http://" + path + ".m3u8") + "}";
    }

    private static String host(HttpExchange e) {
        return e.getRequestHeaders().getFirst("Host");
    }

    /** The form fields of a POST, or the query of a GET. */
    private static Map<String, String> form(HttpExchange e) throws IOException {
        String text = "POST".equals(e.getRequestMethod())
                ? new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : e.getRequestURI().getRawQuery();
        Map<String, String> fields = new HashMap<>();
        for (String field : text == null ? new String[0] : text.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange e, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON string. */
    private static String str(String s) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
