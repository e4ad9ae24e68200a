// Stand-in server for the app's backend (server replacement, not app code): HTTP on the JDK's
// com.sun.net.httpserver, request decoding (double URL-encoded forms, multipart), the response
// envelope, routing of /rpc/* on the path suffix, file downloads, talk backgrounds, the
// maintenance probe, the policy pages and the push queues. Run: java -cp <classes> stubserver.StubServer [port]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StubServer {

    static final int E_LOGIN_REQUIRED = 6201, E_NO_USER = 6202, E_NO_SUCH_USER = 6301, E_INVALID_NAME = 6309,
            E_MAINTENANCE = 6401, E_FORCE_UPDATE = 6402, E_BAD_REQUEST = 9000, E_DUP_MAIL = 10103;

    /** Custom URI scheme of the app (R.string.app_custom_shceme); invite pages redirect to it. */
    static final String APP_SCHEME = "coco";

    interface Handler {
        void handle(Call c) throws Fail;
    }

    /** A failed call: success:false with this ecode and message. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int ecode;

        Fail(int ecode, String message) {
            super(message);
            this.ecode = ecode;
        }
    }

    /** One RPC: decoded parameters and files, the caller, and the payload fields of the answer. */
    static final class Call {
        final String module;
        final Map<String, String> params;
        final Map<String, byte[]> files;
        final Map<String, Object> out = new LinkedHashMap<>();
        State.User user;
        String token;

        Call(String module, Map<String, String> params, Map<String, byte[]> files) {
            this.module = module;
            this.params = params;
            this.files = files;
        }

        /** The parameter, or null when missing, empty or "null". */
        String p(String k) {
            String v = params.get(k);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        long l(String k, long def) {
            try {
                return p(k) == null ? def : Long.parseLong(p(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k) throws Fail {
            try {
                return Double.parseDouble(p(k));
            } catch (RuntimeException e) {
                throw new Fail(E_BAD_REQUEST, "bad " + k);
            }
        }

        boolean b(String k, boolean def) {
            return p(k) == null ? def : Boolean.parseBoolean(p(k));
        }

        /** A JSON array parameter; missing or unreadable gives an empty list. */
        @SuppressWarnings("unchecked")
        List<Object> list(String k) {
            try {
                Object o = p(k) == null ? null : Json.parse(p(k));
                if (o instanceof List) return (List<Object>) o;
            } catch (RuntimeException e) {
                // unreadable: treated as empty
            }
            return new ArrayList<>();
        }

        State.User me() throws Fail {
            if (user == null) throw new Fail(E_LOGIN_REQUIRED, "login required");
            return user;
        }

        void loggedIn(State.User u, String t) {
            user = u;
            token = t;
        }
    }

    private final State st;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Integer, byte[]> backgrounds = new HashMap<>();
    private volatile boolean log;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        st = new State("http://localhost:" + http.getAddress().getPort());
        new Accounts(st).register(routes);
        new Friends(st).register(routes);
        new Talk(st).register(routes);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    // ---------------------------------------------------------------- public API

    public static StubServer start(int port) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return st.baseUrl;
    }

    /** Maintenance: the probe answers 200 and every RPC answers ecode 6401. */
    public void setMaintenance(boolean on) {
        synchronized (st) {
            st.maintenance = on;
        }
    }

    /** Forced update: version info and auto-login demand a version above the client's. */
    public void setForceUpdate(boolean on) {
        synchronized (st) {
            st.forceUpdate = on;
        }
    }

    /** The GCM payloads queued for a device token since the last call (and clears them). */
    public List<Map<String, String>> takePushes(String deviceToken) {
        synchronized (st) {
            List<Map<String, String>> l = st.pushes.remove(deviceToken);
            return l == null ? new ArrayList<>() : l;
        }
    }

    /** The push token the user's device handed over (resetdtoken), or null. */
    public String deviceToken(String userkey) {
        synchronized (st) {
            State.User u = st.users.get(userkey);
            return u == null || u.uuid == null ? null : st.deviceTokens.get(u.uuid);
        }
    }

    /** The address of the file stored last (an upload), or null. */
    public String lastFile() {
        synchronized (st) {
            return st.lastFile;
        }
    }

    /** The event entries the users registered (event/registration), each with its "userkey". */
    public List<Map<String, Object>> eventEntries() {
        synchronized (st) {
            return new ArrayList<>(st.eventEntries);
        }
    }

    /** The last mail the server sent to the address (password reset), or null. */
    public String lastMail(String address) {
        synchronized (st) {
            return st.mails.get(address.toLowerCase());
        }
    }

    /** Adds a news item (type, action 2 = pop-up; contents starting with http are shown as a page). */
    public void addNotice(int type, int action, String title, String contents) {
        synchronized (st) {
            Map<String, Object> n = new LinkedHashMap<>();
            long now = st.now();
            n.put("seq", st.notices.size() + 1);
            n.put("type", type);
            n.put("action", action);
            n.put("title", title);
            n.put("contents", contents);
            n.put("starttime", now);
            n.put("endtime", now + 365L * 24 * 3600 * 1000);
            st.notices.add(0, n);
        }
    }

    public void addFaq(String category, String title, String content) {
        synchronized (st) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("faqid", (long) st.faqs.size() + 1);
            f.put("category", category);
            f.put("title", title);
            f.put("content", content);
            st.faqs.add(f);
        }
    }

    /** Runs the friend-invite campaign between the two times (ms). */
    public void startFriendInviteEvent(long start, long end) {
        synchronized (st) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("eventKey", "vjZCllVEy-46weV8vCtSnQ==");
            e.put("startTime", start);
            e.put("endTime", end);
            st.event = e;
        }
    }

    /** Publishes a stamp recommendation of the day and pushes "c.r" to every device. */
    public void addStampRecommendation(String title, String subject, String info) {
        synchronized (st) {
            Map<String, Object> r = new LinkedHashMap<>();
            long now = st.now();
            r.put("recoId", st.recommendations.size() + 1);
            r.put("title", title);
            r.put("subject", subject);
            r.put("info", info);
            r.put("startTime", now);
            r.put("endTime", now + 24L * 3600 * 1000);
            r.put("slist", new ArrayList<>());
            r.put("alreadysRead", 0);
            st.recommendations.add(0, r);
            for (State.User u : st.users.values()) {
                if (!u.retired) st.push(u, State.meta("c.r", null, 0, null), null, null, title, null);
            }
        }
    }

    /** The stamp catalogue changed: pushes "s.cl" to every device, which reloads stamp/cachedmylist. */
    public void changeStampList() {
        synchronized (st) {
            for (State.User u : st.users.values()) {
                if (!u.retired) st.push(u, State.meta("s.cl", null, 0, null), "P_7401", null, "Your stamps were updated", null);
            }
        }
    }

    /** An announcement: a push with an empty "m" object to every device, shown as a general notification. */
    public void pushNotice(String text) {
        synchronized (st) {
            for (State.User u : st.users.values()) {
                if (!u.retired) st.push(u, new LinkedHashMap<>(), null, null, text, null);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer s = start(port);
        s.log = true;
        System.out.println("stub server listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int rpc = path.indexOf("/rpc/");
            if (rpc >= 0) {
                byte[] body = rpc(path.substring(rpc), ex);
                send(ex, 200, "application/json; charset=utf-8", body);
            } else if (path.equals("/monitor/maintenance.txt")) {
                maintenance(ex);
            } else if (path.startsWith("/files/")) {
                State.Blob b = st.files.get(path.substring("/files/".length()));
                if (b == null) send(ex, 404, null, null);
                else send(ex, 200, b.type, b.data);
            } else if (path.matches("/common/img/bg/bg_\\d{1,4}\\.png")) {
                send(ex, 200, "image/png", background(Integer.parseInt(path.replaceAll("\\D", ""))));
            } else if (path.matches("/policy/(service|privacy)\\.html")) {
                String title = path.contains("service") ? "Terms of Service" : "Privacy Policy";
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>The rules of this service.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/invite") && ex.getRequestURI().getRawQuery() != null) {
                ex.getResponseHeaders().set("Location", APP_SCHEME + "://invite?" + ex.getRequestURI().getRawQuery());
                send(ex, 302, null, null);
            } else {
                send(ex, 404, null, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private void maintenance(HttpExchange ex) throws IOException {
        boolean on;
        synchronized (st) {
            on = st.maintenance;
        }
        if (!on) {
            send(ex, 404, null, null);
            return;
        }
        String text = "The service is under maintenance. Please try again later.";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("maintenanceYn", true);
        m.put("message", text);
        for (String lang : new String[] {"en", "ja", "ko", "zh"}) {
            m.put(lang, Map.of("txt", text));
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    /** A talk-room background: a plain PNG in a colour of its own per id. */
    private synchronized byte[] background(int id) throws IOException {
        byte[] png = backgrounds.get(id);
        if (png == null) {
            BufferedImage img = new BufferedImage(240, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((id * 0.137f) % 1f, 0.3f, 0.95f));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            backgrounds.put(id, png);
        }
        return png;
    }

    private byte[] rpc(String module, HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype == null ? "" : ctype);
        if (ctype != null && ctype.toLowerCase().startsWith("multipart/") && bm.find()) {
            multipart(body, bm.group(1), params, files);
        } else {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        Call c = new Call(module, params, files);
        Map<String, Object> env = new LinkedHashMap<>();
        synchronized (st) {
            for (String k : new String[] {"cheader", "mid", "userphonekey"}) {
                String t = c.p(k);
                State.User u = t == null ? null : st.liveUser(st.sessions.get(t));
                if (u != null) {
                    c.loggedIn(u, t);
                    break;
                }
            }
            if (c.user != null && c.p("clientVersionCode") != null) c.user.versionCode = (int) c.l("clientVersionCode", 0);
            int ecode = 0;
            String message = "";
            try {
                if (st.maintenance) throw new Fail(E_MAINTENANCE, "maintenance");
                Handler h = routes.get(module);
                if (h == null) throw new Fail(E_BAD_REQUEST, "unknown module " + module);
                h.handle(c);
            } catch (Fail f) {
                ecode = f.ecode;
                message = f.getMessage();
                c.out.clear();
            } catch (RuntimeException e) {
                e.printStackTrace();
                ecode = E_BAD_REQUEST;
                message = e.toString();
                c.out.clear();
            }
            long time = st.now();
            env.put("success", ecode == 0);
            env.put("ecode", ecode);
            env.put("message", message);
            env.put("time", time);
            env.put("moduleName", module);
            if (c.user != null && !c.user.retired) {
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("encryptMid", c.token);
                h.put("encryptKtime", String.valueOf(time));
                h.put("encryptCheader", c.token);
                h.put("userkey", c.user.key);
                env.put("header", h);
                env.put("userphonekey", c.token);
            }
            env.putAll(c.out);
            if (log) System.out.println(module + " " + (c.user == null ? "-" : c.user.key) + " -> " + ecode + " " + message);
        }
        return Json.write(env).getBytes(StandardCharsets.UTF_8);
    }

    /** Form body: form-decode, then URL-decode each value a second time (the client encodes twice). */
    private static void form(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(k, decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: parts with a filename are files, the others text URL-encoded once. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (headers.toLowerCase().contains("filename=")) files.put(m.group(1), data);
                else params.put(m.group(1), decode(new String(data, StandardCharsets.UTF_8)));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
