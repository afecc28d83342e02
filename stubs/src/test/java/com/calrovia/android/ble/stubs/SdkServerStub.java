package com.calrovia.android.ble.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test stand-in for the SDK's HTTPS servers (sports.example, api.example, device-api.example,
 * api-r1.device-cloud.example, api-r1.device-service.example), which can't be had here. It is not the
 * real service: one JDK HttpsServer on 127.0.0.1:443 (stubs/hosts points those names here) with a
 * self-signed certificate for them, made by keytool at start and trusted through javax.net.ssl.trustStore.
 * It answers from its own small tables and records what the SDK sends. The licence check
 * (/rbac-web/auth/app) is always refused. Robolectric loads one copy of this class per sandbox; each
 * copy hands its calls to the system class loader's copy, so one server and one data set serve the JVM.
 */
public final class SdkServerStub {
    public static final String[] HOSTS = {"sports.example", "api.example", "device-api.example",
            "api-r1.device-cloud.example", "api-r1.device-service.example", "localhost"};
    /** The licence check's answer code; AuthorizationResult.valueOf must not map it to SUCCESS. */
    public static final int REFUSED_CODE = 403;
    private static final Class<?> HOME = homeClass();
    private static HttpsServer server;
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> authRequests = new CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> uploadedLogs = new CopyOnWriteArrayList<>();
    private static final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private static final AtomicLong lastDeviceId = new AtomicLong(0xC0DE00000000L);
    private static final Set<String> debugUsers = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> cteis = new ConcurrentHashMap<>();
    private static final Map<String, String> weather = new ConcurrentHashMap<>();
    private static volatile boolean deviceIdServiceDown;

    static {
        if (HOME == SdkServerStub.class) defaultWeather();
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (HOME != SdkServerStub.class) { home("start"); return; }
        if (server != null) return;
        try {
            String pass = "sdk-server-stub";
            char[] pw = pass.toCharArray();
            Path dir = Files.createTempDirectory("sdk-server-stub");
            Path keys = dir.resolve("server.p12"), trust = dir.resolve("trust.p12");
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                    "-dname", "CN=" + HOSTS[0] + ", O=SDK test stand-in", "-ext", san.toString(),
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
            KeyStore keyStore = KeyStore.getInstance("PKCS12"), trustStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) { keyStore.load(in, pw); }
            trustStore.load(null, pw);
            trustStore.setCertificateEntry("stub", keyStore.getCertificate("stub"));
            try (OutputStream o = Files.newOutputStream(trust)) { trustStore.store(o, pw); }
            keys.toFile().deleteOnExit(); trust.toFile().deleteOnExit(); dir.toFile().deleteOnExit();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pw);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext serverContext = SSLContext.getInstance("TLS"), clientContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
            clientContext.init(null, tmf.getTrustManagers(), null);
            // HttpsUtils makes its own SSLContext with the default trust managers, which read these properties.
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", pass);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(clientContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            s.createContext("/", SdkServerStub::handle);
            s.setExecutor(Executors.newCachedThreadPool(SdkServerStub::daemon));
            Thread starter = daemon(s::start); // so the dispatcher thread it makes is a daemon too
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("SdkServerStub could not start on 127.0.0.1:443 (another test JVM may hold it:"
                    + " run one at a time, or each in its own network namespace: unshare --net)", e);
        }
    }

    /** Clears what was recorded and what tests set; the weather table goes back to its defaults. */
    public static void reset() {
        if (HOME != SdkServerStub.class) { home("reset"); return; }
        requests.clear(); authRequests.clear(); uploadedLogs.clear(); deviceIds.clear();
        debugUsers.clear(); cteis.clear(); weather.clear(); deviceIdServiceDown = false;
        defaultWeather();
    }

    /** queryUserDebugState answers true for this user (and false for every other). */
    public static void debugUser(String userIdent) {
        if (HOME != SdkServerStub.class) { home("debugUser", userIdent); return; }
        debugUsers.add(userIdent);
    }

    /** getCteiByMac answers this ctei for this MAC (colons optional). */
    public static void putCtei(String mac, String ctei) {
        if (HOME != SdkServerStub.class) { home("putCtei", mac, ctei); return; }
        cteis.put(normMac(mac), ctei);
    }

    /** Each day is {weatherIconCode, tempMin, tempMax, aqi}; the first day's aqi is also the top-level aqi. */
    public static void putWeather(String adCode, long updateTimeMillis, int[]... days) {
        if (HOME != SdkServerStub.class) { home("putWeather", adCode, updateTimeMillis, days); return; }
        StringBuilder b = new StringBuilder("{\"updateTime\":").append(updateTimeMillis)
                .append(",\"aqi\":").append(days.length > 0 ? days[0][3] : 0).append(",\"weatherList\":[");
        for (int d = 0; d < days.length; d++) {
            b.append(d > 0 ? "," : "").append("{\"weatherIconCode\":").append(days[d][0])
                    .append(",\"tempMin\":").append(days[d][1]).append(",\"tempMax\":").append(days[d][2])
                    .append(",\"aqi\":").append(days[d][3]).append('}');
        }
        weather.put(adCode, b.append("]}").toString());
    }

    /** While down, applyDeviceIdForBTSDK drops the connection unanswered, as a server that can't be reached. */
    public static void setDeviceIdServiceDown(boolean down) {
        if (HOME != SdkServerStub.class) { home("setDeviceIdServiceDown", down); return; }
        deviceIdServiceDown = down;
    }

    /** The 12-hex-digit id handed out for this MAC (colons optional), or null if none was asked for. */
    public static String deviceIdOf(String mac) {
        if (HOME != SdkServerStub.class) return (String) home("deviceIdOf", mac);
        return deviceIds.get(normMac(mac));
    }

    /** Bodies of the licence-check requests, parsed (numbers as Long or Double). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> authRequests() {
        return HOME != SdkServerStub.class ? (List<Map<String, Object>>) home("authRequests") : new ArrayList<>(authRequests);
    }

    /** Every uploaded debug-log record, parsed, in arrival order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> uploadedLogs() {
        return HOME != SdkServerStub.class ? (List<Map<String, Object>>) home("uploadedLogs") : new ArrayList<>(uploadedLogs);
    }

    /** Every request as "METHOD host/path", in arrival order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return HOME != SdkServerStub.class ? (List<String>) home("requests") : new ArrayList<>(requests);
    }

    private static void defaultWeather() {
        putWeather("110000", 1700000000000L, new int[]{100, -3, 8, 75}, new int[]{101, -2, 6, 60}, new int[]{305, 0, 5, 40});
        putWeather("310000", 1700003600000L, new int[]{104, 5, 12, 50}, new int[]{306, 6, 11, 35}, new int[]{150, 4, 10, 45});
        putWeather("440300", 1700007200000L, new int[]{103, 18, 26, 30}, new int[]{302, 20, 27, 25});
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + ex.getRequestHeaders().getFirst("Host") + path);
        boolean post = "POST".equals(method);
        int status = 200;
        String reply;
        try {
            if (post && path.equals("/rbac-web/auth/app")) {
                Map<String, Object> request = new LinkedHashMap<>();
                try { request = (Map<String, Object>) Json.parse(body); } catch (RuntimeException e) { request.put("unparsed", body); }
                authRequests.add(request);
                reply = "{\"code\":" + REFUSED_CODE + ",\"msg\":\"refused\"}";
            } else if (post && path.equals("/device-rest/api/weather/v1.0/local/weather/get")) {
                String data = weather.get(String.valueOf(((Map<?, ?>) Json.parse(body)).get("adCode")));
                reply = data == null ? "{\"code\":404,\"msg\":\"no weather for this adCode\"}" // Band's consumer gets null
                        : "{\"code\":200,\"data\":{\"data\":" + data + "}}"; // Band hands on "data", Weathers reads its "data"
            } else if (post && path.equals("/device-rest/api/device/apply/v1.0/applyDeviceIdForBTSDK")) {
                Object mac = ((Map<?, ?>) Json.parse(body)).get("mac");
                if (deviceIdServiceDown) { ex.close(); return; } // dropped unanswered, as by a server that can't be reached
                else if (!(mac instanceof String) || normMac((String) mac).isEmpty()) { status = 400; reply = "{\"code\":400,\"msg\":\"no mac\"}"; }
                else reply = "{\"data\":{\"deviceId\":" + quote(deviceIds.computeIfAbsent(normMac((String) mac),
                        k -> String.format("%012X", lastDeviceId.incrementAndGet()))) + "}}";
            } else if (post && path.equals("/mobile-web/api/device/debug/v1.0/queryUserDebugState")) {
                Object user = ((Map<?, ?>) Json.parse(body)).get("userIdent");
                reply = "{\"data\":" + (user instanceof String && debugUsers.contains(user)) + "}";
            } else if (post && path.equals("/mobile-web/api/device/debug/v1.0/uploadDeviceDebugLog")) {
                List<Map<String, Object>> records = new ArrayList<>();
                for (Object o : (List<?>) Json.parse(body)) records.add((Map<String, Object>) o);
                uploadedLogs.addAll(records);
                reply = "{\"data\":true}";
            } else if ("GET".equals(method) && path.equals("/device-rest/api/thirdparty/chinatelecom/v1.0/getCteiByMac")) {
                String ctei = null;
                for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    if (kv.startsWith("mac=")) ctei = cteis.get(normMac(URLDecoder.decode(kv.substring(4), "UTF-8")));
                }
                reply = ctei == null ? "{\"data\":{}}" : "{\"data\":{\"ctei\":" + quote(ctei) + "}}";
            } else { status = 404; reply = "{\"code\":404,\"msg\":\"no such service\"}"; }
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"code\":400,\"msg\":" + quote("bad request: " + e) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "sdk-server-stub");
        t.setDaemon(true);
        return t;
    }

    private static String normMac(String mac) {
        return mac.replace(":", "").replace("-", "").trim().toUpperCase();
    }

    private static String quote(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static Class<?> homeClass() {
        try {
            return Class.forName(SdkServerStub.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return SdkServerStub.class; // not on the system class path: this copy is the home
        }
    }

    private static Object home(String name, Object... args) {
        for (Method m : HOME.getMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no " + name + " in " + HOME);
    }

    /** Just enough JSON for the SDK's request bodies: objects, arrays, strings, numbers, booleans, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (j.skip() != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private char next() {
            if (skip() >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            return s.charAt(i++);
        }

        private void expect(char want, char got) {
            if (got != want) throw new IllegalArgumentException("JSON: '" + want + "' expected at " + (i - 1));
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                char end = c == '{' ? '}' : ']', sep = ',';
                if (skip() < s.length() && s.charAt(i) == end) sep = s.charAt(i++);
                while (sep == ',') {
                    if (c == '[') l.add(value());
                    else {
                        expect('"', next());
                        String key = string();
                        expect(':', next());
                        m.put(key, value());
                    }
                    sep = next();
                }
                expect(end, sep);
                return c == '{' ? m : l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i - 1)) { i += w.length() - 1; return "null".equals(w) ? null : Boolean.valueOf(w); }
            }
            int start = --i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() { // after the opening quote
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "bfnrt".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
            }
            return b.toString();
        }
    }
}
