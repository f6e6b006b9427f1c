// Stand-in for Dropbox (API v2, content and OAuth), for runs and tests on this machine only.
// Not Dropbox: a small loopback server that keeps the files it is sent in DIR and serves them back
// (users/get_current_account, files/get_metadata, files/create_folder_v2, files/upload, files/download,
// with rev and server_modified), and issues and checks its own tokens (oauth2/token: authorization_code
// with PKCE S256, refresh_token). oauth2/authorize is the plain sign-in stand-in: it sends the browser
// straight back to the given redirect_uri with a code. At start it prints one ready access token, the
// stand-in for a token generated in the developer console ("own app key" with a pasted token).
// Run: java stubs/DropboxServer.java PORT DIR   then start the app with -Dalsafen.dropbox.url=http://127.0.0.1:PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {
    static Path root;
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    /** code -> code_challenge given on authorize */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        root = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DropboxServer::handle);
        server.start();
        String token = newToken("sl.stub-");
        accessTokens.add(token);
        System.out.println("DropboxServer on http://127.0.0.1:" + port + " keeping files in " + root);
        System.out.println("Ready access token: " + token);
    }

    static String newToken(String prefix) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/oauth2/authorize" -> authorize(ex);
                case "/oauth2/token" -> token(ex);
                default -> {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                        send(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                        return;
                    }
                    switch (path) {
                        // Every token gets the same fixed account, unlike Dropbox, which answers
                        // with the account the token belongs to.
                        case "/2/users/get_current_account" -> send(ex, 200,
                            "{\"account_id\":\"dbid:stand-in\",\"name\":{\"display_name\":\"Stand-in user\"},\"email\":\"user@127.0.0.1\"}");
                        case "/2/files/get_metadata" -> metadata(ex, argPath(body(ex)));
                        case "/2/files/create_folder_v2" -> createFolder(ex, argPath(body(ex)));
                        case "/2/files/upload" -> upload(ex);
                        case "/2/files/download" -> download(ex);
                        default -> send(ex, 404, "{\"error_summary\":\"unknown endpoint\"}");
                    }
                }
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error_summary\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.get("client_id") == null) {
            send(ex, 400, "{\"error_summary\":\"redirect_uri and client_id are required\"}");
            return;
        }
        String code = newToken("code-");
        codes.put(code, q.getOrDefault("code_challenge", ""));
        String location = redirect + "?code=" + code
            + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    static void token(HttpExchange ex) throws Exception {
        Map<String, String> f = form(body(ex));
        String refresh = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            String challenge = codes.remove(String.valueOf(f.get("code")));
            String verifier = f.getOrDefault("code_verifier", "");
            String computed = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // A code issued without code_challenge passes with any verifier, and client_id and
            // client_secret are never checked. Dropbox, by contrast, needs the app secret or a
            // matching PKCE verifier.
            if (challenge == null || (!challenge.isEmpty() && !challenge.equals(computed))) {
                send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"code doesn't exist or has expired\"}");
                return;
            }
            refresh = newToken("refresh-");
            refreshTokens.add(refresh);
        } else if (!"refresh_token".equals(f.get("grant_type")) || !refreshTokens.contains(f.get("refresh_token"))) {
            send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid or revoked\"}");
            return;
        }
        String access = newToken("sl.stub-");
        accessTokens.add(access);
        // expires_in claims four hours, but tokens here never expire and stay valid until the
        // process ends, unlike Dropbox's short-lived access tokens.
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":14400"
            + (refresh != null ? ",\"refresh_token\":\"" + refresh + "\"" : "") + "}");
    }

    static Path file(String dropboxPath) {
        // Paths match the way the local file system matches them, so on a case-sensitive disk /A
        // and /a are different files. Dropbox paths are case-insensitive.
        Path p = root.resolve(dropboxPath.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) throw new IllegalArgumentException("path outside the folder");
        return p;
    }

    static String meta(String dropboxPath, Path p) throws Exception {
        byte[] bytes = Files.readAllBytes(p);
        // Both rev and id come from the content hash, so the id changes with every edit. Dropbox
        // keeps a file's id across edits.
        String rev = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16);
        String modified = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\".tag\":\"file\",\"name\":\"" + json(p.getFileName().toString()) + "\",\"path_display\":\""
            + json(dropboxPath) + "\",\"id\":\"id:" + rev + "\",\"rev\":\"" + rev + "\",\"server_modified\":\""
            + modified + "\",\"client_modified\":\"" + modified + "\",\"size\":" + bytes.length + "}";
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    static void metadata(HttpExchange ex, String path) throws Exception {
        Path p = file(path);
        if (Files.isDirectory(p)) {
            send(ex, 200, "{\".tag\":\"folder\",\"name\":\"" + json(p.getFileName().toString()) + "\",\"path_display\":\"" + json(path) + "\"}");
        } else if (Files.isRegularFile(p)) {
            send(ex, 200, meta(path, p));
        } else {
            notFound(ex);
        }
    }

    static void createFolder(HttpExchange ex, String path) throws IOException {
        Path p = file(path);
        if (Files.exists(p)) {
            send(ex, 409, "{\"error_summary\":\"path/conflict/folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\"}}}");
            return;
        }
        Files.createDirectories(p);
        send(ex, 200, "{\"metadata\":{\"name\":\"" + json(p.getFileName().toString()) + "\",\"path_display\":\"" + json(path) + "\"}}");
    }

    static void upload(HttpExchange ex) throws Exception {
        String path = argPath(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        byte[] bytes = ex.getRequestBody().readAllBytes();
        Path p = file(path);
        Files.createDirectories(p.getParent());
        Path tmp = Files.createTempFile(p.getParent(), ".upload", ".tmp");
        Files.write(tmp, bytes);
        // The mode in Dropbox-API-Arg is ignored and an existing file is always replaced, unlike
        // Dropbox, whose default add mode does not overwrite.
        Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.from(Instant.now()));
        send(ex, 200, meta(path, p));
    }

    static void download(HttpExchange ex) throws Exception {
        String path = argPath(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        Path p = file(path);
        if (!Files.isRegularFile(p)) {
            notFound(ex);
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        ex.getResponseHeaders().add("Dropbox-API-Result", meta(path, p));
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The "path" member of a JSON argument (the only member the calls need). */
    static String argPath(String json) {
        Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
        if (!m.find()) throw new IllegalArgumentException("no path");
        return m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (var out = ex.getResponseBody()) { out.write(b); }
    }
}
