/*
 * Stand-in for the agent server the Android app talks to (/sim-gateway/agent/...), which is not in
 * this repository. JDK HTTP server only; run with `java stubs/agent/AgentServer.java 8080` (0 = any free
 * port). It listens on the loopback address and prints a pairing code; the code stays valid for the
 * whole run, so each line (SIM slot) pairs with it and every registration gets its own random
 * device secret. Authenticated paths check X-Device-Key against those secrets (unknown -> 401).
 * The config it returns holds what /settings saved for that device; it never hands out a licence
 * token. Operator-only, on this stand-in alone: POST /operator/queue {"to","body","device"?} queues
 * a message for device number "device" (as printed at registration; default the latest one) and
 * replies {"job_id"}; /poll hands each job out once, /report records it and /history pages it.
 * Tests in the same JVM use start(port) and the accessors below.
 */
package agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentServer {
    static final String BASE = "/sim-gateway/agent";
    static final int POLL_INTERVAL_S = 60;
    static final long JOB_TTL_MS = 10 * 60 * 1000L;

    /** One registered line. */
    static final class Device {
        final int number; final String secret; final String name; final String appVersion;
        final Map<String, Object> config = new LinkedHashMap<>();
        final List<JobRec> jobs = new ArrayList<>();
        Device(int number, String secret, String name, String appVersion) {
            this.number = number; this.secret = secret; this.name = name; this.appVersion = appVersion;
            config.put("enabled", true);
        }
    }

    /** One queued message and what the line reported for it. */
    static final class JobRec {
        String id, to, body, by, status = "queued", error = "", createdAt;
        long created, expires; Long claimed, sent, delivered;
    }

    private final SecureRandom random = new SecureRandom();
    private final String code;
    private final HttpServer server;
    private final List<Device> devices = new ArrayList<>();
    private final List<Map<String, Object>> heartbeats = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Map<String, Object>> settingsBodies = new ArrayList<>();
    private String lastPushToken;
    private int jobCounter;

    private AgentServer(int port) throws IOException {
        code = randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AgentServer s = start(Integer.parseInt(args.length > 0 ? args[0] : "0"));
        System.out.println("listening on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port());
        System.out.println("pairing code: " + s.pairingCode());
    }

    public static AgentServer start(int port) {
        try {
            return new AgentServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    public String pairingCode() { return code; }
    public void stop() { server.stop(0); }
    public synchronized List<Map<String, Object>> heartbeats() { return new ArrayList<>(heartbeats); }
    public synchronized List<Map<String, Object>> reports() { return new ArrayList<>(reports); }
    public synchronized List<Map<String, Object>> settings() { return new ArrayList<>(settingsBodies); }
    public synchronized String lastPushToken() { return lastPushToken; }
    public synchronized List<String> deviceSecrets() {
        List<String> out = new ArrayList<>();
        for (Device d : devices) out.add(d.secret);
        return out;
    }
    /** The live config map of a device (tests may add e.g. "update" or "plan" to it); null if unknown. */
    public synchronized Map<String, Object> config(String secret) {
        Device d = bySecret(secret);
        return d == null ? null : d.config;
    }
    /** Queues a message for the latest registered device; returns the job id. */
    public synchronized String queue(String to, String body) {
        if (devices.isEmpty()) throw new IllegalStateException("No device registered");
        return addJob(devices.get(devices.size() - 1), to, body);
    }

    private String addJob(Device d, String to, String body) {
        JobRec j = new JobRec();
        j.id = "job-" + (++jobCounter); j.to = to; j.body = body; j.by = "operator";
        j.created = System.currentTimeMillis(); j.expires = j.created + JOB_TTL_MS;
        j.createdAt = OffsetDateTime.now().toString();
        d.jobs.add(j);
        System.out.println("queued " + j.id + " for device " + d.number + " to " + to);
        return j.id;
    }

    private Device bySecret(String secret) {
        for (Device d : devices) if (d.secret.equals(secret)) return d;
        return null;
    }

    private String randomString(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", Map.of("message", message));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> in = body.isBlank() ? new LinkedHashMap<>() : Json.object(body);
            Object[] out;
            synchronized (this) {
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("X-Device-Key"), in);
            }
            status = (Integer) out[0];
            reply = out[1];
        } catch (RuntimeException e) {
            status = 400;
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Returns {status, reply}. Called under the server's lock. */
    private Object[] route(String method, String path, String query, String key, Map<String, Object> in) {
        boolean post = method.equals("POST");
        if (path.equals("/operator/queue") && post) {
            Device d = devices.isEmpty() ? null : devices.get(devices.size() - 1);
            Object dv = in.get("device");
            if (dv != null) {
                int n = dv instanceof Number num ? num.intValue() : Integer.parseInt(String.valueOf(dv));
                d = n >= 1 && n <= devices.size() ? devices.get(n - 1) : null;
            }
            if (d == null) return new Object[] {404, error("No such device")};
            if (!(in.get("to") instanceof String) || !(in.get("body") instanceof String)) {
                return new Object[] {400, error("to and body are required")};
            }
            return new Object[] {200, Map.of("job_id", addJob(d, (String) in.get("to"), (String) in.get("body")))};
        }
        if (!path.startsWith(BASE + "/")) return new Object[] {404, error("Not found")};
        String p = path.substring(BASE.length());
        if (p.equals("/register") && post) {
            if (!code.equals(in.get("link_code"))) return new Object[] {400, error("Wrong pairing code")};
            Device d = new Device(devices.size() + 1, randomString("abcdefghijklmnopqrstuvwxyz0123456789", 32),
                    String.valueOf(in.get("name")), String.valueOf(in.get("app_version")));
            devices.add(d);
            System.out.println("registered device " + d.number + ": " + d.name + " (app " + d.appVersion + ")");
            return new Object[] {200, Map.of("device_secret", d.secret)};
        }
        Device d = key == null ? null : bySecret(key);
        if (d == null) return new Object[] {401, error("Unknown device key")};
        Map<String, Object> out = new LinkedHashMap<>();
        if (p.equals("/heartbeat") && post) {
            heartbeats.add(in);
            System.out.println("heartbeat device " + d.number + ": battery=" + in.get("battery") + " version="
                    + in.get("app_version") + " asleep=" + in.get("asleep") + " airtime=" + in.get("airtime"));
            out.put("config", d.config);
        } else if (p.equals("/poll") && !post) {
            List<Object> jobs = new ArrayList<>();
            for (JobRec j : d.jobs) {
                if (!j.status.equals("queued")) continue;
                j.status = "claimed";
                j.claimed = System.currentTimeMillis();
                jobs.add(Map.of("id", j.id, "to", j.to, "body", j.body,
                        "expires_at", OffsetDateTime.ofInstant(Instant.ofEpochMilli(j.expires), ZoneId.systemDefault()).toString()));
            }
            out.put("jobs", jobs);
            out.put("config", d.config);
            out.put("poll_interval", POLL_INTERVAL_S);
        } else if (p.equals("/report") && post) {
            JobRec j = null;
            for (JobRec r : d.jobs) if (r.id.equals(in.get("job_id"))) j = r;
            if (j == null) return new Object[] {404, error("No such job")};
            reports.add(in);
            j.status = String.valueOf(in.get("state"));
            j.error = in.get("error") == null ? "" : String.valueOf(in.get("error"));
            long now = System.currentTimeMillis();
            if (j.status.equals("sent")) j.sent = now;
            if (j.status.equals("delivered")) j.delivered = now;
            System.out.println("report device " + d.number + ": " + j.id + " " + j.status
                    + (j.error.isEmpty() ? "" : " error=" + j.error));
        } else if (p.equals("/settings") && post) {
            settingsBodies.add(in);
            for (String k : new String[] {"sim_slot", "sender_label", "network"}) {
                if (in.containsKey(k)) d.config.put(k, in.get(k));
            }
            System.out.println("settings device " + d.number + ": " + Json.write(in));
            out.put("config", d.config);
        } else if (p.equals("/history") && !post) {
            Map<String, String> q = query(query);
            int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "20")));
            String filter = q.getOrDefault("status", "");
            List<JobRec> all = new ArrayList<>();
            for (int i = d.jobs.size() - 1; i >= 0; i--) {
                if (filter.isEmpty() || d.jobs.get(i).status.equals(filter)) all.add(d.jobs.get(i));
            }
            List<Object> items = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                JobRec j = all.get(i);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", j.id); m.put("kind", "sms"); m.put("to", j.to); m.put("by", j.by);
                m.put("status", j.status); m.put("error", j.error); m.put("created_at", j.createdAt);
                m.put("pickup_s", seconds(j.created, j.claimed));
                m.put("send_s", seconds(j.claimed, j.sent));
                m.put("deliver_s", seconds(j.sent, j.delivered));
                items.add(m);
            }
            out.put("items", items);
            out.put("total", all.size());
            out.put("page", page);
            out.put("pages", Math.max(1, (all.size() + size - 1) / size));
        } else if (p.equals("/push-token") && post) {
            lastPushToken = (String) in.get("token");
            System.out.println("push token device " + d.number + ": " + lastPushToken + " project " + in.get("project_id"));
        } else {
            return new Object[] {404, error("Not found")};
        }
        return new Object[] {200, out};
    }

    private static Double seconds(Long from, Long to) {
        return from == null || to == null ? null : (to - from) / 1000.0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Minimal JSON reader and writer: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (!(v instanceof Map) || j.i != text.length()) throw new IllegalArgumentException("expected a JSON object");
            return (Map<String, Object>) v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected '}' at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ']' at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n'); case 't' -> sb.append('\t'); case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b'); case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String str) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            if (v instanceof Map<?, ?> m) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> e : m.entrySet()) parts.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return "{" + String.join(",", parts) + "}";
            }
            if (v instanceof List<?> l) {
                List<String> parts = new ArrayList<>();
                for (Object o : l) parts.add(write(o));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(v);
        }
    }
}
