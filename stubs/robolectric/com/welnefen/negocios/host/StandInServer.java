// Stand-ins for the servers the app names by host, served over HTTPS on 127.0.0.1:443 from inside
// the test JVM. The JVM reaches them through settings, not code: -Djdk.net.hosts.file maps the three
// names to 127.0.0.1 (stubs/robolectric/hosts) and -Djavax.net.ssl.trustStore holds the certificate
// made for them at build time (target/standin.p12).
// - licencias.example: the licence server; it always refuses (HTTP 403).
// - vendor.example: the update channel; it serves the manifest file that the system property
//   "stubs.updates.manifest" names (404 while none is named), as JSON when its name ends in .json.
// - www.googleapis.com: a small Drive: userinfo for the account that the sign-in stand-in's token
//   names, and that account's appDataFolder (list, resumable upload, download with alt=media,
//   delete), kept in memory with modifiedTime set when stored.
package com.welnefen.negocios.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static boolean started;
    /** Drive files by id: account, name, modifiedTime and content. */
    private static final Map<String, Object[]> files = new LinkedHashMap<>();
    private static final Map<String, String[]> sessions = new LinkedHashMap<>();
    private static long lastModified;

    private StandInServer() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in"); t.setDaemon(true); return t; }));
            server.start();
        } catch (BindException alreadyServed) {
            // Another sandbox of this JVM serves them already.
        }
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            if (host.equals("licencias.example")) reply(exchange, 403, "application/json", "{\"error\":\"Equipo no autorizado\"}".getBytes(StandardCharsets.UTF_8));
            else if (host.equals("vendor.example")) vendor(exchange);
            else if (host.equals("www.googleapis.com")) drive(exchange);
            else reply(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception error) {
            reply(exchange, 500, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void vendor(HttpExchange exchange) throws IOException {
        String named = System.getProperty("stubs.updates.manifest", "");
        Path manifest = Paths.get(named);
        if (named.isEmpty() || !Files.isRegularFile(manifest)) { reply(exchange, 404, "text/plain", new byte[0]); return; }
        reply(exchange, 200, named.endsWith(".json") ? "application/json; charset=UTF-8" : "text/plain", Files.readAllBytes(manifest));
    }

    private static synchronized void drive(HttpExchange exchange) throws Exception {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer stub-token.")) { reply(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8)); return; }
        String account = auth.substring("Bearer stub-token.".length());
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
        // Returns only the email, which is the text after "stub-token." in the bearer token;
        // Google's endpoint also gives sub and other claims.
        if (path.equals("/oauth2/v3/userinfo")) { json(exchange, new JSONObject().put("email", account)); return; }
        if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, new String[]{account, new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name")});
            exchange.getResponseHeaders().add("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            json(exchange, new JSONObject());
            return;
        }
        // The whole content comes from this one PUT; Drive's Content-Range chunks and status
        // queries are not handled, and the session id is whatever follows "upload_id=" in the
        // query.
        if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
            String[] session = sessions.remove(query.replaceAll(".*upload_id=", ""));
            if (session == null || !session[0].equals(account)) { reply(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8)); return; }
            String id = UUID.randomUUID().toString().replace("-", "");
            // Times strictly rise: two uploads in the same millisecond get times 1 ms apart, so
            // modifiedTime never ties here.
            lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
            files.put(id, new Object[]{account, session[1], Instant.ofEpochMilli(lastModified).toString(), body});
            json(exchange, new JSONObject().put("id", id));
            return;
        }
        // Query parameters such as q, spaces, fields and pageSize are ignored, so every file of
        // the account comes back in one list with no nextPageToken, whereas Drive filters and
        // pages.
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Object[]> file : files.entrySet())
                if (file.getValue()[0].equals(account))
                    list.put(new JSONObject().put("id", file.getKey()).put("name", file.getValue()[1]).put("modifiedTime", file.getValue()[2]));
            json(exchange, new JSONObject().put("files", list));
            return;
        }
        Object[] file = path.startsWith("/drive/v3/files/") ? files.get(path.substring("/drive/v3/files/".length())) : null;
        if (file == null || !file[0].equals(account)) { reply(exchange, 404, "application/json", "{\"error\":\"notFound\"}".getBytes(StandardCharsets.UTF_8)); return; }
        if (method.equals("DELETE")) {
            files.remove(path.substring("/drive/v3/files/".length()));
            reply(exchange, 204, null, null);
        } else if (query.contains("alt=media")) {
            // Always labelled application/zip, whatever was uploaded, whereas Drive answers with
            // the file's stored type.
            reply(exchange, 200, "application/zip", (byte[]) file[3]);
        } else {
            json(exchange, new JSONObject().put("id", path.substring("/drive/v3/files/".length())).put("name", file[1]).put("modifiedTime", file[2]));
        }
    }

    private static void json(HttpExchange exchange, JSONObject value) throws IOException {
        reply(exchange, 200, "application/json; charset=UTF-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        exchange.close();
    }
}
