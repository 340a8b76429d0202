/*
 * Stand-in for the app's backend, which can't be had here. One in-memory server on the JDK's
 * com.sun.net.httpserver: 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with the key in
 * stubs/server.jks, which the tests also trust). stubs/hosts points every host name of the app at
 * 127.0.0.1, so the app's URLs stay as written. Api.java answers the calls, by path whatever the host.
 *
 * Tests call start() and reset(), read an SMS code with smsCode(), mark a payment paid with
 * markPaid(), make a path fail with down() or answer no JSON with garble(), list the calls heard
 * over plain http with cleartext() and look at the data with state(). Robolectric loads this class
 * once per sandbox; the first copy binds the ports and registers its Api in the JVM's platform
 * MBean server, and every copy reaches that one through it.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend implements HttpHandler {

    /** How every copy of this class talks to the one that serves (Api): java types only. */
    public interface Control {
        String call(String op, String arg);
    }

    private static final String NAME = "backend:type=StandIn";

    private final Api api;
    private final byte[] placeholder;

    private Backend(File dir) throws Exception {
        api = new Api(new File(dir, "backend-data.json"));
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x9FB6CD));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholder = png.toByteArray();
    }

    // ---- for tests ----

    /** Starts the server once per JVM; later calls, from any sandbox, find it running. */
    public static void start() {
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        synchronized (beans) {
            try {
                ObjectName name = new ObjectName(NAME);
                if (beans.isRegistered(name)) return;
                String store = System.getProperty("javax.net.ssl.trustStore", "stubs/server.jks");
                Backend backend = new Backend(new File(store).getAbsoluteFile().getParentFile());
                backend.listen(store, System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
                beans.registerMBean(new StandardMBean(backend.api, Control.class), name);
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in failed to start", e);
            }
        }
    }

    /** Puts the seed data back (stubs/backend-data.json, read anew). */
    public static void reset() {
        control("reset", null);
    }

    /** The last SMS code sent to a mobile and not yet used, or null: what the phone would show. */
    public static String smsCode(String mobile) {
        return control("sms", mobile);
    }

    /** Marks a charge of /api/pingpp/pay paid (false if there is no such unpaid charge). */
    public static boolean markPaid(String chargeId) {
        return Boolean.parseBoolean(control("paid", chargeId));
    }

    /** Makes an /api path answer 404, as a failed request, until the next reset(). */
    public static void down(String path) {
        control("down", path);
    }

    /** Makes an /api path answer an HTML page instead of its JSON, as a broken gateway would, until the next reset(). */
    public static void garble(String path) {
        control("garble", path);
    }

    /** The /api paths that the app called over plain http since the last reset(). */
    public static JSONArray cleartext() {
        return JSON.parseArray(control("cleartext", null));
    }

    /**
     * A copy of all the data: users, companies, managers, comments (topics, comments, replies),
     * ops, favorites, scores, invitations, charges, exchanges, smsCodes, adv, banners, inner.
     */
    public static JSONObject state() {
        return JSON.parseObject(control("state", null));
    }

    /** A copy of the first item of a list of state() whose field has that value, e.g. ("comments", "commentId", "102"), or null. */
    public static JSONObject find(String list, String field, String value) {
        for (Object item : state().getJSONArray(list)) {
            if (value.equals(((JSONObject) item).getString(field))) return (JSONObject) item;
        }
        return null;
    }

    /** A copy of one user, found by userId, username or mobile, or null. */
    public static JSONObject user(String key) {
        JSONObject u = find("users", "userId", key);
        if (u == null) u = find("users", "username", key);
        return u != null ? u : find("users", "mobile", key);
    }

    private static String control(String op, String arg) {
        start();
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), "call",
                    new Object[] {op, arg}, new String[] {String.class.getName(), String.class.getName()});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void listen(String store, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's providers, and SunJSSE's first engine sets
        // its EC groups up through them, which fails on curves Conscrypt lacks: set it up without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", this);
            server.setExecutor(threads);
            server.start();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = "text/html; charset=utf-8";
            if (path.startsWith("/api/")) {
                Map<String, String> params = params(exchange);
                JSONObject answer;
                synchronized (api) {
                    if (!(exchange instanceof HttpsExchange)) api.cleartext.add(path);
                    answer = api.answer(path, params);
                }
                if (answer != null) body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                if (api.garbled.contains(path)) body = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/img/")) {
                body = placeholder;
                type = "image/png";
            } else {
                String html;
                synchronized (api) {
                    html = api.page(path);
                }
                if (html != null) body = html.getBytes(StandardCharsets.UTF_8);
            }
            int code = 200;
            if (body == null) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /**
     * The query's and the form's fields (application/x-www-form-urlencoded, UTF-8): the app posts
     * forms, and ConnectionHelper.httpGetClient sends a query.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) text = query + "&" + text;
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
