/*
 * Stand-in for the release server (updates.example/downloads/): an HttpServer on 127.0.0.1 that
 * answers GET with the file under root at the request path (/downloads/wallpaper-android.json is
 * root/downloads/wallpaper-android.json, /downloads/android/<sha256> likewise) and 404 for
 * anything else, paths leaving root included. stubs/releases is the shipped root. The app finds it
 * through the system property solo.release.url set to baseUrl.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ReleaseServer {
    public final HttpServer server;
    public final Path root;
    public final String baseUrl;

    private ReleaseServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/";
    }

    public static ReleaseServer start(Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ReleaseServer release = new ReleaseServer(server, root.toAbsolutePath().normalize());
        server.createContext("/", release::handle);
        server.start();
        return release;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
