/*
 * Fetches a small JSON version manifest and turns it into a Latest record, accepting it only when
 * both the manifest address and the download link it names pass the same scheme and host check.
 * fetch requires a 200 reply with a JSON content type and a body of at most 32768 bytes. It then
 * reads versionCode, versionName, apkUrl and optional notes and checks their ranges. The
 * connection is disconnected on every exit.
 */
package com.welnefen.negocios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Consulta el manifiesto oficial de versiones y valida que tanto la consulta
 * como la descarga usen HTTPS y pertenezcan al dominio oficial.
 */
public final class AppUpdates {
    private AppUpdates() {}

    /**
     * Immutable result of fetch; downloadUrl is the trimmed manifest string that has already
     * passed trusted and whose path ends in .apk.
     */
    public static final class Latest {
        public final int code;
        public final String name;
        public final String notes;
        public final String downloadUrl;
        Latest(int code, String name, String notes, String downloadUrl) {
            this.code = code;
            this.name = name;
            this.notes = notes;
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * True only for the https scheme and a host that equals the fixed domain or ends with a dot
     * followed by it, compared case-insensitively; a host that merely ends in the domain text
     * without the leading dot fails.
     */
    private static boolean trusted(URL url) {
        String host = url.getHost();
        return "https".equalsIgnoreCase(url.getProtocol())
                && host != null
                && ("vendor.example".equalsIgnoreCase(host)
                || host.toLowerCase(Locale.ROOT).endsWith(".vendor.example"));
    }

    public static Latest fetch(String endpoint) throws Exception {
        URL url = new URL(endpoint);
        if (!trusted(url)) throw new IOException("La dirección de actualización debe ser HTTPS y de Ejemplo Soft.");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        // With redirects off, a 3xx reply cannot move the request to a host that trusted never
        // saw; it reaches the status check below and fails as a non-200 status.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int status = conn.getResponseCode();
            // A 404 gets its own message; every other non-200 status gets the generic message that
            // includes the code.
            if (status == 404) throw new IOException("El canal de actualizaciones todavía no está publicado. Se habilitará al publicar la página oficial.");
            if (status != 200) throw new IOException("El servidor respondió " + status + ". Intentá de nuevo más tarde.");
            String type = conn.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("json")) throw new IOException("El servidor no entregó información de versiones válida.");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream stream = conn.getInputStream()) {
                byte[] block = new byte[4096];
                int n;
                while ((n = stream.read(block)) != -1) {
                    // The limit is checked before writing, so the buffer never holds more than
                    // 32768 bytes; e.g. 30720 bytes already read plus a full 4096 block gives
                    // 34816 and aborts.
                    if (content.size() + n > 32768) throw new IOException("Respuesta de actualización demasiado grande.");
                    content.write(block, 0, n);
                }
            }
            JSONObject data = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
            // getInt and getString throw when a key is missing or has the wrong type, and that
            // exception leaves fetch unchanged.
            int code = data.getInt("versionCode");
            String version = data.getString("versionName").trim();
            String download = data.getString("apkUrl").trim();
            String notes = data.optString("notes", "Correcciones y mejoras de estabilidad.").trim();
            // After trimming: code must be positive, the name 1 to 40 characters, and the notes at
            // most 2000 characters; the default text applies only when notes is absent.
            if (code <= 0 || version.isEmpty() || version.length() > 40 || notes.length() > 2000) throw new IOException("Datos de versión inválidos.");
            URL link = new URL(download);
            if (!trusted(link)) throw new IOException("La dirección de descarga no pertenece al dominio oficial.");
            // Only the URL path is tested, so a query string after the file name does not affect
            // the check.
            if (!link.getPath().toLowerCase(Locale.ROOT).endsWith(".apk")) throw new IOException("La dirección indicada no es una APK.");
            return new Latest(code, version, notes, download);
        } finally {
            conn.disconnect();
        }
    }
}
