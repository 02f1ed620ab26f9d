/*
 * Stand-in for the live-chat server that the app talks to, which can't be had here. It needs only the JDK:
 *   java stubs/chatserver/ChatServer.java --keystore target/stub/server.p12 [--port 8443]
 *       [--accounts stubs/chatserver/accounts.txt] [--store DIR] [--poll-seconds 20]
 * It serves HTTPS on 127.0.0.1: the centre server at /center (give the app https://127.0.0.1:PORT/center as
 * its "centerServer" setting), the login server it hands out at /chat/, and a visitor side at /visitor/
 * for a person (curl) or a test playing a site's visitors. Accounts come from the data file; sessions,
 * visitors, chats and the operators' event queues are kept in memory. Packets are
 * \u0002cmd\u0005idx\u0005len\u0005body\u0003 with body fields split by \u0006, as the app parses them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {
    static final String SEP = "\u0006";

    record Account(String site, String login, String password, String name, boolean admin, String userid) {}

    record Event(long seq, long time, String packet) {}

    static class Session {
        final Account account;
        String status;
        final List<Event> events = new ArrayList<>();

        Session(Account account, String status) {
            this.account = account;
            this.status = status;
        }
    }

    static class Visitor {
        final String vid, site, ip, address;
        String title, url, guestId = "", guestName = "";
        final String refer, keyname, keyvalue;
        String rid = "";          // the current chat's request id, "" when not chatting
        Account operator;         // who the current chat is with
        boolean left;
        final List<String> replies = new ArrayList<>();

        Visitor(String vid, Map<String, String> q) {
            this.vid = vid;
            site = q.getOrDefault("site", "");
            ip = q.getOrDefault("ip", "127.0.0.1");
            address = q.getOrDefault("address", "Local");
            title = q.getOrDefault("title", "");
            url = q.getOrDefault("url", "");
            refer = q.getOrDefault("refer", "");
            keyname = q.getOrDefault("keyname", "");
            keyvalue = q.getOrDefault("keyvalue", "");
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();   // site:login -> account
    final Map<String, Session> sessions = new LinkedHashMap<>();   // session key -> session
    final Map<String, Visitor> visitors = new LinkedHashMap<>();
    final Map<String, Integer> leaveMessages = new HashMap<>();    // site -> count
    final SecureRandom random = new SecureRandom();
    final Path store;
    final long pollMillis;
    int port;
    long seq, nextVisitor, nextRequest;

    ChatServer(Path accountsFile, Path store, long pollMillis) throws IOException {
        this.store = store;
        this.pollMillis = pollMillis;
        int n = 0;
        for (String line : Files.readAllLines(accountsFile)) {
            String[] f = line.trim().split("\\s+");
            if (line.isBlank() || line.startsWith("#") || f.length < 5) continue;
            accounts.put(f[0] + ":" + f[1], new Account(f[0], f[1], f[2], f[3], f[4].equals("1"), "u" + (++n)));
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path accountsFile = Paths.get(opt.getOrDefault("accounts", "stubs/chatserver/accounts.txt"));
        Path store = Files.createDirectories(Paths.get(opt.getOrDefault("store", "target/stub/store")));
        ChatServer server = new ChatServer(accountsFile, store,
                Long.parseLong(opt.getOrDefault("poll-seconds", "20")) * 1000);
        server.start(Integer.parseInt(opt.getOrDefault("port", "8443")), opt.getOrDefault("keystore", "target/stub/server.p12"));
        System.out.println("centre server: https://127.0.0.1:" + server.port + "/center");
        System.out.flush();
    }

    void start(int wantedPort, String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- requests

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/"); // the app appends "/c/..." to ".../"
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/center")) {
            reply(ex, 200, packet(103, knownSite(q.get("site")) ? "https://127.0.0.1:" + port + "/chat/" : ""));
        } else if (path.startsWith("/visitor/")) {
            reply(ex, 200, visitorSide(path.substring(9), q));
        } else if (path.equals("/chat/c/a.php")) {
            reply(ex, 200, knownSite(q.get("l")) ? "ibok" : "6");
        } else if (path.equals("/chat/sub.php")) {
            poll(ex, q.getOrDefault("id", ""));
        } else if (post && path.equals("/chat/") && q.containsKey("site")) {
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            reply(ex, 200, login(ex, q, form.getOrDefault("pass", "")));
        } else if (post) {
            Session s = session(ex);
            if (s == null) {
                reply(ex, 403, "not logged in");
            } else if (path.equals("/chat/c/asendfile.php") || path.equals("/chat/c/aphonelog.php")) {
                reply(ex, 200, upload(s, path, multipart(ex, body)));
            } else {
                reply(ex, 200, operatorPost(s, formPairs(new String(body, StandardCharsets.UTF_8))));
            }
        } else if (path.equals("/chat/")) {
            Session s = session(ex);
            reply(ex, s == null ? 403 : 200, s == null ? "-1" : packet(119, visitorsXml(s.account.site)));
        } else if (path.startsWith("/chat/")) {
            Session s = session(ex);
            reply(ex, s == null ? 403 : 200, s == null ? "not logged in" : operatorGet(s, path.substring(6)));
        } else {
            reply(ex, 404, "not found");
        }
    }

    synchronized String login(HttpExchange ex, Map<String, String> q, String password) {
        Account a = accounts.get(q.get("site") + ":" + q.get("user"));
        if (a == null) return packet(104, "0" + SEP + "No such operator");
        if (!a.password.equals(password)) return packet(104, "0" + SEP + "Wrong password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b) key.append(String.format("%02x", x));
        long now = System.currentTimeMillis() / 1000;
        for (Session earlier : sessions.values()) {
            if (earlier.account == a) queue(earlier, packet(125, a.userid + SEP + key + SEP + now));
        }
        sessions.put(key.toString(), new Session(a, q.getOrDefault("status", "online")));
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + key + "; Path=/");
        return packet(104, String.join(SEP, "1", key, siteId(a.site), a.site, a.userid, a.login, a.name,
                a.admin ? "1" : "0", "", String.valueOf(leaveMessages.getOrDefault(a.site, 0)), "1"));
    }

    /** The GETs of a logged-in operator: L + status, L + session key, L + vid, L + vid + request id. */
    synchronized String operatorGet(Session s, String rest) {
        if (rest.equals("online") || rest.equals("away") || rest.equals("offline")) {
            s.status = rest;
            return "ibok";
        }
        if (sessions.containsKey(rest)) return recordsPage(sessions.get(rest));
        Visitor v = visitors.get(rest);
        if (v != null && v.site.equals(s.account.site)) {
            startChat(v, s.account);
            return "ibok";
        }
        for (Visitor w : visitors.values()) {
            if (!w.rid.isEmpty() && rest.equals(w.vid + w.rid) && w.site.equals(s.account.site)) {
                endChat(w);
                return "ibok";
            }
        }
        return "-1";
    }

    /** The form POSTs to L: an operator's message (vid, request id, msg) or a guest's name. */
    synchronized String operatorPost(Session s, List<Map.Entry<String, String>> form) {
        Map<String, String> named = new HashMap<>();
        List<String> unnamed = new ArrayList<>();
        for (Map.Entry<String, String> e : form) {
            if (e.getKey().isEmpty()) unnamed.add(e.getValue());
            else named.put(e.getKey(), e.getValue());
        }
        if (named.containsKey("guestid")) {
            for (Visitor v : visitors.values()) {
                if (v.vid.equals(named.get("guestid")) || v.guestId.equals(named.get("guestid"))) {
                    v.guestName = named.getOrDefault("name", "");
                }
            }
            toSite(s.account.site, packet(127, named.get("guestid") + SEP + named.getOrDefault("name", "")));
            return "ibok";
        }
        Visitor v = unnamed.isEmpty() ? null : visitors.get(unnamed.get(0));
        if (v == null || !named.containsKey("msg")) return "-1";
        v.replies.add(s.account.login + " text " + named.get("msg"));
        return "ibok";
    }

    synchronized String upload(Session s, String path, Map<String, Part> parts) throws IOException {
        Part file = parts.get("file");
        if (file == null) return "-1";
        if (path.endsWith("aphonelog.php")) {
            Files.write(store.resolve("log-" + s.account.site + "-" + s.account.login + ".zip"), file.data);
            return "ibok";
        }
        Part vid = parts.get("");
        Visitor v = vid == null ? null : visitors.get(new String(vid.data, StandardCharsets.UTF_8));
        if (v == null) return "-1";
        v.replies.add(s.account.login + " picture " + file.filename + " " + file.data.length);
        return "ibok";
    }

    String recordsPage(Session s) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + s.account.name + "</h1><ul>");
        for (Visitor v : visitors.values()) {
            if (v.operator == s.account) {
                html.append("<li>").append(v.address).append(" ").append(v.ip).append(": ")
                        .append(v.replies.size()).append(" replies</li>");
            }
        }
        return html.append("</ul><p>Leave messages: ").append(leaveMessages.getOrDefault(s.account.site, 0))
                .append("</p></body></html>").toString();
    }

    String visitorsXml(String site) {
        StringBuilder xml = new StringBuilder("<visitors>");
        for (Visitor v : visitors.values()) {
            if (v.site.equals(site) && !v.left) {
                xml.append("<visitor vid=\"").append(v.vid).append("\" ip=\"").append(v.ip).append("\"/>");
            }
        }
        return xml.append("</visitors>").toString();
    }

    // ---------------------------------------------------------------- the visitor side

    synchronized String visitorSide(String action, Map<String, String> q) {
        long now = System.currentTimeMillis() / 1000;
        if (action.equals("arrive")) {
            Visitor v = new Visitor("v" + (++nextVisitor), q);
            if (!knownSite(v.site)) return "error: no such site";
            visitors.put(v.vid, v);
            toSite(v.site, packet(106, String.join(SEP, v.vid, v.ip, String.valueOf(now), v.guestId,
                    v.guestName, v.address, v.title, v.url, v.refer, v.keyname, v.keyvalue)));
            return v.vid;
        }
        if (action.equals("operators")) {  // the status of each operator's latest session
            Map<String, String> status = new LinkedHashMap<>();
            for (Session s : sessions.values()) {
                if (s.account.site.equals(q.get("site"))) status.put(s.account.login, s.status);
            }
            return status.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining("\n"));
        }
        if (action.equals("leavemsg")) {
            String site = q.getOrDefault("site", "");
            int count = leaveMessages.merge(site, 1, Integer::sum);
            toSite(site, packet(132, String.valueOf(count)));
            return String.valueOf(count);
        }
        Visitor v = visitors.get(q.getOrDefault("vid", ""));
        if (v == null) return "error: no such visitor";
        switch (action) {
            case "page":
                v.title = q.getOrDefault("title", "");
                v.url = q.getOrDefault("url", "");
                toSite(v.site, packet(107, String.join(SEP, v.vid, String.valueOf(now), v.url, v.title)));
                return "ok";
            case "chat": {
                Account op = q.containsKey("op") ? accounts.get(v.site + ":" + q.get("op")) : sessions.values()
                        .stream().filter(s -> s.account.site.equals(v.site) && s.status.equals("online"))
                        .map(s -> s.account).findFirst().orElse(null);
                if (op == null) return "error: no operator online";
                startChat(v, op);
                return v.rid;
            }
            case "say":
                return toOperator(v, packet(112, String.join(SEP, v.vid, String.valueOf(now),
                        q.getOrDefault("html", "0"), q.getOrDefault("msg", ""))));
            case "picture":
                return toOperator(v, packet(114, String.join(SEP, v.vid, String.valueOf(now),
                        q.getOrDefault("url", ""))));
            case "file":
                return toOperator(v, packet(113, String.join(SEP, v.vid, String.valueOf(now),
                        q.getOrDefault("url", ""), q.getOrDefault("name", ""))));
            case "end":
                if (v.rid.isEmpty()) return "error: not chatting";
                endChat(v);
                return "ok";
            case "leave":
                v.left = true;
                toSite(v.site, packet(110, v.vid + SEP + now));
                return "ok";
            case "transfer": {
                Account to = accounts.get(v.site + ":" + q.getOrDefault("to", ""));
                if (to == null || v.rid.isEmpty()) return "error: no such operator or chat";
                v.operator = to;
                v.rid = "r" + (++nextRequest);
                toSite(v.site, packet(133, String.join(SEP, v.vid, v.rid, to.userid, to.login, to.name,
                        String.valueOf(now), "")));
                return v.rid;
            }
            case "replies":
                return String.join("\n", v.replies);
            default:
                return "error: unknown action";
        }
    }

    void startChat(Visitor v, Account op) {
        v.operator = op;
        v.rid = "r" + (++nextRequest);
        toSite(v.site, packet(109, String.join(SEP, v.vid, String.valueOf(System.currentTimeMillis() / 1000),
                v.rid, op.userid, op.login, op.name, v.ip, v.address, v.url, v.refer, v.keyname, v.keyvalue,
                v.guestId, v.guestName, v.title)));
    }

    void endChat(Visitor v) {
        v.rid = "";
        toSite(v.site, packet(115, v.vid + SEP + System.currentTimeMillis() / 1000));
    }

    String toOperator(Visitor v, String packet) {
        if (v.rid.isEmpty()) return "error: not chatting";
        queueWhere(s -> s.account == v.operator, packet);
        return "ok";
    }

    void toSite(String site, String packet) {
        queueWhere(s -> s.account.site.equals(site), packet);
    }

    void queueWhere(Predicate<Session> who, String packet) {
        for (Session s : sessions.values()) {
            if (who.test(s)) queue(s, packet);
        }
    }

    void queue(Session s, String packet) {
        s.events.add(new Event(++seq, System.currentTimeMillis() / 1000, packet));
        notifyAll();
    }

    // ---------------------------------------------------------------- the long-poll

    /** Hands out the session's events after the tag (If-None-Match), waiting a bounded time for one. */
    void poll(HttpExchange ex, String key) throws IOException, InterruptedException {
        long after;
        try {
            after = Long.parseLong(ex.getRequestHeaders().getFirst("If-None-Match"));
        } catch (RuntimeException e) {
            after = 0;
        }
        List<Event> ready;
        synchronized (this) {
            Session s = sessions.get(key);
            if (s == null) {
                reply(ex, 404, "no such channel");
                return;
            }
            long deadline = System.currentTimeMillis() + pollMillis;
            final long tag = after;
            while ((ready = s.events.stream().filter(e -> e.seq > tag).collect(Collectors.toList())).isEmpty()
                    && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        if (ready.isEmpty()) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        Event last = ready.get(ready.size() - 1);
        ex.getResponseHeaders().add("Last-Modified", String.valueOf(last.time));
        ex.getResponseHeaders().add("Etag", String.valueOf(last.seq));
        reply(ex, 200, ready.stream().map(Event::packet).collect(Collectors.joining()));
    }

    // ---------------------------------------------------------------- helpers

    synchronized Session session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith("SID=")) return sessions.get(cookie.substring(4));
            }
        }
        return null;
    }

    long packetIndex;

    synchronized String packet(int cmd, String body) {
        return "\u0002" + cmd + "\u0005" + (++packetIndex) + "\u0005" + body.length() + "\u0005" + body + "\u0003";
    }

    boolean knownSite(String site) {
        return accounts.values().stream().anyMatch(a -> a.site.equals(site));
    }

    static String siteId(String site) {
        return String.valueOf(1000 + Math.abs(site.hashCode() % 9000));
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static List<Map.Entry<String, String>> formPairs(String raw) {
        List<Map.Entry<String, String>> pairs = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return pairs;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.add(new SimpleEntry<>(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)));
        }
        return pairs;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> e : formPairs(raw)) map.putIfAbsent(e.getKey(), e.getValue());
        return map;
    }

    record Part(String filename, byte[] data) {}

    /** multipart/form-data: part name -> part (the first of a name). */
    static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.putIfAbsent(name, new Part(attribute(headers, "filename"), Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            start = next;
        }
        return parts;
    }

    static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
