// Stand-in for the update site, for runs and tests on this machine only: a loopback server that answers
// GET /content/app-meta.json with the JSON file given to it (read again on every request, so it can be
// edited while the server runs; fields the app reads: desktopVersion, desktopVersionCode, desktopFile).
// Run: java stubs/UpdateServer.java PORT META_FILE
// then start the app with -Dalsafen.update.meta.url=http://127.0.0.1:PORT/content/app-meta.json
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path meta = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/content/app-meta.json", ex -> {
            byte[] body = Files.readAllBytes(meta);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (var out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("UpdateServer on http://127.0.0.1:" + port + "/content/app-meta.json serving " + meta);
    }
}
