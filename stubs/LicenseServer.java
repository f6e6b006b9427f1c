// Stand-in for the licence server (DesktopKeyLicense and DesktopHeartbeat). It holds no keys and no passes, so it
// always refuses: key activation (POST .../desktop_key_pass.php) answers {"ok":false,"error":"NOT_FOUND"}, the
// heartbeat (POST .../desktop_heartbeat.php) answers {"status":"revoked","alive":false}, which ends the pass.
// Run: java stubs/LicenseServer.java [port]   (port 0 or none: any free port). It prints the API base to give the
// app as -Dalsafen.license.url=<base>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/license/", LicenseServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/api/license");
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String body;
        int code = 200;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            body = "{\"ok\":false,\"error\":\"METHOD\"}";
        } else if (path.endsWith("/desktop_key_pass.php")) {
            body = "{\"ok\":false,\"error\":\"NOT_FOUND\"}";
        } else if (path.endsWith("/desktop_heartbeat.php")) {
            body = "{\"status\":\"revoked\",\"alive\":false}";
        } else {
            code = 404;
            body = "{\"ok\":false,\"error\":\"NOT_FOUND\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
