/*
 * Starts the two stand-in servers on this machine, in place of the servers the app talks to and that
 * can't be had here: ApiServer (the app's own API, ApiConfig, system property api.host) and
 * ConversionServer (the file-conversion service, SdkApiConfig, system property sdk.host).
 * Also holds the few HTTP helpers both use (JSON in and out, query strings, a small multipart parser).
 *
 * One instance per JVM: the tests load this class through the system class loader. Should a copy of
 * it be loaded by another loader (e.g. Robolectric's sandbox), start() and the test accessors hand
 * the call on to the system loader's copy, so all callers share one pair of servers and one state.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandIns {
    static final String DEFAULT_API_HOST = "http://127.0.0.1:18081/";
    static final String DEFAULT_SDK_HOST = "http://127.0.0.1:18082/";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static HttpServer api;
    private static HttpServer sdk;

    private StandIns() {
    }

    /** Starts both servers once per JVM (binds 127.0.0.1 on the ports of api.host and sdk.host). */
    public static synchronized void start() {
        if (foreign(StandIns.class)) {
            callSystem(StandIns.class, "start", new Class<?>[0]);
            return;
        }
        if (api != null) return;
        String apiHost = host("api.host", DEFAULT_API_HOST);
        String sdkHost = host("sdk.host", DEFAULT_SDK_HOST);
        HttpServer a = serve(apiHost, "api/", ApiServer::handle);
        try {
            sdk = serve(sdkHost, "sdk/", ConversionServer::handle);
        } catch (RuntimeException e) {
            a.stop(0);
            throw e;
        }
        api = a;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-ins: app API on " + host("api.host", DEFAULT_API_HOST)
                + "api/, conversion service on " + host("sdk.host", DEFAULT_SDK_HOST) + "sdk/");
        new CountDownLatch(1).await();
    }

    /** The base URL of a server, from its system property, always ending in '/'. */
    static String host(String property, String fallback) {
        String h = System.getProperty(property);
        if (h == null || h.trim().isEmpty()) h = fallback;
        h = h.trim();
        return h.endsWith("/") ? h : h + "/";
    }

    private static HttpServer serve(String host, String prefix, HttpHandler handler) {
        URI uri = URI.create(host);
        // A URL without a port gets 80 here, even an https one, whose usual default is 443. The
        // server is a plain HttpServer, so it only ever speaks HTTP, whatever scheme the property
        // names.
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        String base = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        try {
            // Only the port and the path of the property are used. The host part is ignored, and
            // the server always listens on 127.0.0.1.
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.createContext(base + prefix, handler);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in " + prefix);
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            // the dispatcher thread inherits daemon-ness from the thread that starts the server:
            // started from a daemon thread, the servers never keep the JVM (e.g. the tests') alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port + " for " + host, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ---- one instance per JVM ----

    /** True when this copy of a class is not the system class loader's one and that one exists. */
    static boolean foreign(Class<?> c) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (c.getClassLoader() == system) return false;
        try {
            return Class.forName(c.getName(), false, system) != c;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Calls the static method of the system class loader's copy of the class. */
    static Object callSystem(Class<?> c, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> s = Class.forName(c.getName(), true, ClassLoader.getSystemClassLoader());
            return s.getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP helpers ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The request body as a JSON object (empty when there is none or it isn't an object). */
    static JsonObject jsonBody(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A member of a JSON object as text (numbers as written), null when absent or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- multipart/form-data ----

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename; // null for a text field
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static boolean isMultipart(HttpExchange ex) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        return ct != null && ct.toLowerCase().startsWith("multipart/form-data");
    }

    /** Parts by name; empty when the body is not multipart/form-data with a boundary. */
    static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (boundary == null || boundary.isEmpty()) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;                                   // the part ends with CRLF before the delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            addPart(parts, body, start, Math.max(start, end));
            pos = next;
        }
        return parts;
    }

    private static void addPart(Map<String, Part> parts, byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headerEnd + 2;
            if (headerEnd < 0 || headerEnd > end) return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        for (String line : headers.split("\r?\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = param(line, "name");
                filename = param(line, "filename");
            }
        }
        if (name == null) return;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        parts.put(name, new Part(name, filename, data));
    }

    /** A parameter (name=value or name="value") of a header value such as Content-Type. */
    static String param(String header, String key) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(key) + "\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        if (!m.find()) return null;
        String v = m.group(1) != null ? m.group(1) : m.group(2).trim();
        // OkHttp escapes these three in quoted names
        return v.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
    }

    private static int skipLineEnd(byte[] b, int i) {
        while (i < b.length && (b[i] == ' ' || b[i] == '\t')) i++;
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
