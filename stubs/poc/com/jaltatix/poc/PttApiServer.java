// Stands in for the PTT web API (positions, tracks, version check) that AppAction calls, over the PoC server stand-in's world.
package com.jaltatix.poc;

import com.jaltatix.util.Const;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * HTTP on 127.0.0.1: POST a form with Method (a Const.ServiceCode) and its fields; the answer is
 * the body as text. Server time is UTC-7.
 */
public class PttApiServer {
    private static final TimeZone SERVER_TIME = TimeZone.getTimeZone("GMT-07:00");
    private static HttpServer server;

    /** Starts the server once and returns its base URL, "http://127.0.0.1:PORT/". */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("PTT API server", e);
            }
            server.createContext("/", PttApiServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        int status = 200;
        String answer;
        String method = form.get(Const.Params.METHOD);
        if (String.valueOf(Const.ServiceCode.USER_POSITION).equals(method)) {
            answer = usersPosition();
        } else if (String.valueOf(Const.ServiceCode.USER_TRACKING).equals(method)) {
            answer = track(Long.parseLong(form.get(Const.Params.USER_ID)), form.get(Const.Params.TIME));
        } else if (String.valueOf(Const.ServiceCode.IS_FORCE_UPDATE).equals(method)) {
            answer = newer(PocWorld.get().newestVersion, form.get(Const.Params.APP_VERSION)) ? "1" : "0";
        } else {
            status = 404;
            answer = "unknown method " + method;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** "userId:lat,lng,time" for each user's newest position, joined by "\n". */
    private static String usersPosition() {
        Map<Long, PocWorld.Position> newest = new TreeMap<>();
        for (PocWorld.Position p : PocWorld.get().positionsCopy()) {
            PocWorld.Position known = newest.get(p.userId);
            if (known == null || p.time > known.time) {
                newest.put(p.userId, p);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (PocWorld.Position p : newest.values()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(p.userId).append(":").append(p.lat).append(",").append(p.lng).append(",").append(format(p.time));
        }
        return sb.toString();
    }

    /**
     * "lat,lng,time;" for each of the user's positions in the window "start,end", newest first, then
     * a short closing piece: the number of positions.
     */
    private static String track(long userId, String window) {
        String[] times = window.split(",");
        long start;
        long end;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            in.setTimeZone(SERVER_TIME);
            start = in.parse(times[0]).getTime();
            end = in.parse(times[1]).getTime();
        } catch (ParseException e) {
            return "bad time " + window;
        }
        List<PocWorld.Position> found = new ArrayList<>();
        for (PocWorld.Position p : PocWorld.get().positionsCopy()) {
            if (p.userId == userId && p.time >= start && p.time <= end) {
                found.add(p);
            }
        }
        if (found.isEmpty()) {
            return "no track";
        }
        found.sort((a, b) -> Long.compare(b.time, a.time));
        StringBuilder sb = new StringBuilder();
        for (PocWorld.Position p : found) {
            sb.append(p.lat).append(",").append(p.lng).append(",").append(format(p.time)).append(";");
        }
        return sb.append(found.size()).toString();
    }

    private static boolean newer(String newest, String app) {
        String[] a = newest.split("\\.");
        String[] b = app.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String format(long time) {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        out.setTimeZone(SERVER_TIME);
        return out.format(time);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
