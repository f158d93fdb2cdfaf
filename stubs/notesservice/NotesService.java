/*
 * Stand-in for the notes service (apps.notes-service.example) and its export site
 * (export-site.example), which can't be had here. One HTTPS server answers for both names:
 * POST /noteserver/rest/import/import keeps the posted analysis JSON under a new code and answers
 * that code; GET /<code> serves the JSON kept under it. Its certificate (notes-service.p12 beside
 * this folder) names both hosts; hosts and truststore.p12 point the app's JVM at it.
 *
 * Start: java stubs/notesservice/NotesService.java [port]   (port 443 by default, as the app's
 * addresses name none; run from the project folder)
 */
package notesservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotesService {

    public static final String IMPORT_PATH = "/noteserver/rest/import/import";

    private final HttpsServer server;
    private final Map<String, String> analyses = new ConcurrentHashMap<>();
    private final AtomicInteger codes = new AtomicInteger();

    public NotesService(int port, String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals(IMPORT_PATH)) {
            String code = "n" + codes.incrementAndGet();
            analyses.put(code, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, code);
        } else if (exchange.getRequestMethod().equals("GET") && analyses.containsKey(path.substring(1))) {
            answer(exchange, 200, analyses.get(path.substring(1)));
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The analysis kept under a code, or null. */
    public String analysis(String code) {
        return analyses.get(code);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new NotesService(port, "stubs/notes-service.p12");
        System.out.println("Notes service stand-in on https://127.0.0.1:" + port);
    }
}
