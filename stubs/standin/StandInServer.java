// Stand-in for the servers that the app talks to, which can't be had here: one HTTPS server on
// 127.0.0.1:443 that tells the app's hosts apart by the Host header. The build points the
// hostnames at this machine (build/standin.sh: a hosts file and this server's key, which the JVM
// trusts). Tests and the start example start it once per JVM through start().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static boolean started;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    private static ApiHost api;

    private StandInServer() {
    }

    /**
     * Starts the server unless it runs already. salt is the app's request salt (the mmm_cC
     * string), with which the API checks each request's v.
     */
    public static synchronized void start(String salt) throws Exception {
        if (started) {
            return;
        }
        File dir = new File(System.getProperty("standin.dir", "target/standin"));
        File data = new File(System.getProperty("standin.data", "stubs/standin"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        byte[] image = Files.readAllBytes(new File(data, "placeholder.png").toPath());
        api = new ApiHost(new File(data, "api.json"), salt, image);
        HOSTS.put("forum.blog.example", api);
        BlogHost blog = new BlogHost(new File(data, "api.json"), image);
        HOSTS.put("www.blog.example", blog);
        HOSTS.put("forum.example", blog);
        HOSTS.put("forum.budgetblog.example", new ForumHost(new File(data, "forum.json")));
        GeoHost geo = new GeoHost(new File(data, "geo.json"));
        HOSTS.put("secure.geonames.org", geo);
        HOSTS.put("api.ipstack.com", geo);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServer::route);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        } catch (BindException e) {
            // Another class loader of this JVM (a second Robolectric sandbox) serves already.
        }
        started = true;
    }

    /** What the API server holds of a user, as its user sync answers it. */
    public static JSONObject apiRecord(String id) throws JSONException {
        return api.record(id);
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("unknown host " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The form fields of a urlencoded body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        return fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The fields of urlencoded text, a form body or a query; null gives none. */
    static Map<String, String> fields(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is dropped here, and a repeated name keeps
            // only its last value. The urlencoded parser of the URL standard instead keeps a pair
            // without '=' as a name with an empty value, keeps a pair with an empty name, and
            // keeps every repeat in order.
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
