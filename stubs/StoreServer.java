package com.obsadex.gpabiz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN: the store server (GpayClient's peer) and the photo-upload / intro web server, which can't be
 * had here. It runs inside the test JVM on this machine, at the address the app's setting names
 * (res/values store_server_host, store_server_port), and keeps its stores in memory.
 *
 * - Store server: one line a connection, "command</>Idx</>Devkey</>arg…", each field URL-encoded;
 *   the answer is one line "OK</>payload" or "ERR</>message", the payload URL-encoded.
 * - Web server (HTTP, a free port on the same host): serves saved intro pages and uploaded photos,
 *   and takes the multipart photo upload.
 * - The app posts photos to an https address on its own host; this class routes https requests for
 *   that host to the web server above, inside this JVM only, with a URLStreamHandlerFactory.
 */
public final class StoreServer implements AutoCloseable {
    static final String APP_HOST = "ai.bizstore.example";
    static final List<String> PHOTO_FIELDS = Arrays.asList("insidephoto", "insidephoto2", "photopath");
    static final String[] STORE_FIELDS = {"tel", "shopname", "introduce", "address", "lat", "lng", "insidephoto", "insidephoto2", "photopath"};

    private final Map<Integer, JSONObject> stores = new TreeMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final ServerSocket lines;
    private final HttpServer web;
    private final String base;
    private int nextIdx = 1;
    /** While set, each connection is closed unanswered, as by a server that is down; the port stays held. */
    volatile boolean down;

    public StoreServer(String host, int port) throws IOException {
        lines = new ServerSocket();
        lines.setReuseAddress(true);
        // Another test run on this machine may hold the fixed port for a while: wait for it, up to a minute.
        for (int tries = 0; ; tries++) {
            try { lines.bind(new InetSocketAddress(host, port)); break; }
            catch (BindException e) { if (tries >= 3000) throw e; }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IOException(e); }
        }
        web = HttpServer.create(new InetSocketAddress(host, 0), 0);
        web.createContext("/", this::http);
        web.start();
        base = "http://" + host + ":" + web.getAddress().getPort();
        System.setProperty("gpabiz.stub.web", base);
        routeAppHost();
        Thread t = new Thread(this::acceptLines, "store-server");
        t.setDaemon(true);
        t.start();
    }

    @Override public void close() throws IOException {
        System.clearProperty("gpabiz.stub.web");
        web.stop(0);
        lines.close();
    }

    private void acceptLines() {
        while (!lines.isClosed()) {
            try (Socket s = lines.accept()) {
                if (down) continue;
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String reply;
                try { reply = "OK</>" + encode(answer(line == null ? new String[]{""} : line.split("</>", -1))); }
                catch (IllegalArgumentException e) { reply = "ERR</>" + encode(e.getMessage()); }
                OutputStream out = s.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) { }
        }
    }

    /** One request: fields are command, Idx, Devkey, then the command's arguments. */
    synchronized String answer(String[] f) {
        for (int i = 0; i < f.length; i++) f[i] = decode(f[i]);
        switch (f[0]) {
            case "seektelstore":
                for (JSONObject s : stores.values()) if (s.optString("tel").equals(arg(f, 3))) return s.toString();
                throw new IllegalArgumentException("등록된 상점이 없습니다.");
            case "aicreatestore": {
                String tel = arg(f, 3), name = arg(f, 4);
                if (tel.isEmpty() || name.isEmpty()) throw new IllegalArgumentException("전화번호와 상점명을 입력해 주세요.");
                for (JSONObject s : stores.values()) if (s.optString("tel").equals(tel)) throw new IllegalArgumentException("이미 등록된 전화번호입니다.");
                JSONObject s = new JSONObject();
                put(s, "idx", String.valueOf(nextIdx));
                for (String k : STORE_FIELDS) put(s, k, "");
                put(s, "tel", tel);
                put(s, "shopname", name);
                stores.put(nextIdx++, s);
                return s.toString();
            }
            case "aimodifyshopname":
                if (arg(f, 4).isEmpty()) throw new IllegalArgumentException("상점명을 입력해 주세요.");
                return put(store(f), "shopname", arg(f, 4)).toString();
            case "aimodifyintroduce":
                return put(store(f), "introduce", arg(f, 4)).toString();
            case "aimodifyaddress": {
                JSONObject s = store(f);
                put(s, "address", arg(f, 4));
                put(s, "lat", arg(f, 5));
                return put(s, "lng", arg(f, 6)).toString();
            }
            case "aimodifyphoto":
                if (!PHOTO_FIELDS.contains(arg(f, 4))) throw new IllegalArgumentException("사진 항목 오류: " + arg(f, 4));
                return put(store(f), arg(f, 4), arg(f, 5)).toString();
            case "storeinfo":
                return intro(store(f));
            case "saveintro": {
                int idx = store(f).optInt("idx");
                files.put(introPath(idx), arg(f, 4).getBytes(StandardCharsets.UTF_8));
                return introUrl(idx);
            }
            case "resetintro": {
                JSONObject s = store(f);
                files.remove(introPath(s.optInt("idx")));
                return intro(s);
            }
            default:
                throw new IllegalArgumentException("알 수 없는 명령: " + f[0]);
        }
    }

    private String intro(JSONObject s) {
        int idx = s.optInt("idx");
        byte[] html = files.get(introPath(idx));
        try {
            return put(new JSONObject(s.toString()), "introhtml", html == null ? "" : new String(html, StandardCharsets.UTF_8))
                    .put("introurl", html == null ? "" : introUrl(idx)).toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String introPath(int idx) { return "/intro/" + idx + ".html"; }
    private String introUrl(int idx) { return base + introPath(idx); }

    private JSONObject store(String[] f) {
        JSONObject s = null;
        try { s = stores.get(Integer.parseInt(arg(f, 3))); } catch (NumberFormatException ignored) { }
        if (s == null) throw new IllegalArgumentException("상점을 찾을 수 없습니다: " + arg(f, 3));
        return s;
    }

    private static String arg(String[] f, int i) { return i < f.length ? f[i] : ""; }

    private static JSONObject put(JSONObject o, String k, String v) {
        try { return o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Web server: GET serves a saved page or photo; POST to the upload page stores the photo part under its prefix. */
    private void http(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if (x.getRequestMethod().equals("POST") && path.endsWith("/tempphotoupload.php")) {
            Map<String, String> parts = multipart(x);
            String photo = parts.get("photo");
            if (photo == null || photo.isEmpty()) { code = 400; body = "ERR no photo".getBytes(StandardCharsets.UTF_8); }
            else {
                String file = "/photo/" + parts.getOrDefault("prefix", "photo").replaceAll("[^A-Za-z0-9_]", "_") + ".jpg";
                files.put(file, photo.getBytes(StandardCharsets.ISO_8859_1));
                body = ("OK\nurl=" + base + file + "\n").getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = files.get(path);
            if (body == null) { code = 404; body = "not found".getBytes(StandardCharsets.UTF_8); }
            else x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "image/jpeg");
        }
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** Parts of a multipart/form-data body by name, each as ISO-8859-1 text so bytes map one to one. */
    private static Map<String, String> multipart(HttpExchange x) throws IOException {
        Map<String, String> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=(.+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return parts;
        String all = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find() && part.endsWith("\r\n")) parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
        }
        return parts;
    }

    /** Sends https requests for the app's host to the web server, in this JVM only. Set once a JVM. */
    private static void routeAppHost() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    String web = System.getProperty("gpabiz.stub.web");
                    if (web == null || !u.getHost().equals(APP_HOST)) throw new IOException("no network here: " + u);
                    return new URL(web + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { }
    }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
}
