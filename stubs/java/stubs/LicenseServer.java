/*
 * Stand-in for the licence service (license.example/api/license/): an HttpServer on 127.0.0.1
 * that records the endpoint of every POST to /api/license/<endpoint> and refuses it with HTTP 403
 * and {"error":"invalid_license_key"}, so no licence ever becomes active here. The app finds it
 * through the system property solo.license.url set to baseUrl.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseServer {
    static final String PATH = "/api/license/";

    public final HttpServer server;
    public final String baseUrl;
    /** Endpoint names received, in order, e.g. "activate", "recover", "deactivate". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private LicenseServer(HttpServer server) {
        this.server = server;
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public static LicenseServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        LicenseServer license = new LicenseServer(server);
        server.createContext(PATH, license::handle);
        server.start();
        return license;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
            String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!"POST".equals(exchange.getRequestMethod()) || endpoint.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            requests.add(endpoint);
            byte[] answer = "{\"error\":\"invalid_license_key\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
