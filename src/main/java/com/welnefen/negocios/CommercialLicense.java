/*
 * Decides whether the app may be used: by a preserved-installation flag, by a signed permanent
 * license code, or by a 7-day trial whose timing comes from a licensing server. `refreshTrial`
 * posts the device id to the server, checks the reply and stores the server's time and expiry
 * together with the device's monotonic clock and boot count at the moment of the request. `status`
 * then counts the trial down from that stored snapshot using elapsed realtime rather than the wall
 * clock, and asks for a new validation after a reboot or device change. `activate` stores a
 * license code only after `verifyCode` accepts its signature and payload. `status` and the stored
 * snapshot update share the class lock.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class CommercialLicense {
    public static final int TRIAL_DAYS = 7;

    private static final String PREF = "cic_device_license_v1";
    private static final String TRIAL_URL = "https://licencias.example/v1/trial";
    /**
     * One day in milliseconds; expiry and remaining times are all in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1rljhLdBgdZ63Zvwlm+VXg5diyujmfrQbbS6EueVjsW4oxiaOo7z9L6wuJvh0BjWayE9OnZ2NKO+wrQVpr0vVQ==";

    /**
     * Used instead of the boot count when the boot count cannot be read. It is set only by a
     * successful `refreshTrial` in this process, so a restarted process must validate again.
     */
    private static boolean verifiedThisProcess;

    private CommercialLicense() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static final class Status {
        public boolean active;
        public boolean permanent;
        public boolean legacy;
        public boolean needsValidation;
        public boolean clockProblem;
        public int daysRemaining;
        public String description;
    }

    /**
     * Returns 64 lowercase hex characters from the SHA-256 of package name and ANDROID_ID. If
     * ANDROID_ID is missing, the id is still stable but shared by all such devices, which is why
     * `refreshTrial` refuses that case.
     */
    public static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "unavailable";
        return sha(context.getPackageName() + "|" + id);
    }

    /**
     * Shows the first 16 hex characters of the device id as two uppercase groups of eight, for the
     * user to read out.
     */
    public static String shortId(Context context) {
        String value = deviceId(context);
        return value.substring(0, 8).toUpperCase(Locale.ROOT) + "-" +
                value.substring(8, 16).toUpperCase(Locale.ROOT);
    }

    private static String sha(String value) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // The `& 0xff` masking keeps negative bytes from printing as sign-extended values, so
            // each byte gives exactly two hex digits.
            for (byte item : data) out.append(String.format(Locale.US, "%02x", item & 0xff));
            return out.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo calcular código de equipo", exception);
        }
    }

    /** Marca la configuración de licencia como inicializada. */
    public static synchronized void initialize(Context context, boolean databaseExisted) {
        SharedPreferences p = prefs(context);
        if (p.getBoolean("initialized", false)) return;
        p.edit().putBoolean("initialized", true).commit();
    }

    /**
     * A value of −1 means the boot counter is unavailable, and `status` then switches to the
     * per-process flag.
     */
    private static int bootCount(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Devuelve el estado sin usar reloj del sistema. Si el tiempo de actividad disminuye, exige reconexión. */
    public static synchronized Status status(Context context) {
        SharedPreferences p = prefs(context);
        Status state = new Status();
        // Checks run in priority order: preserved installation, then a valid stored license code,
        // then the server-backed trial.
        if (p.getBoolean("existing_installation", false)) {
            state.legacy = state.permanent = state.active = true;
            state.description = "Instalación existente conservada";
            return state;
        }
        if (verifyCode(context, p.getString("license_code", ""))) {
            state.permanent = state.active = true;
            state.description = "Licencia permanente activada";
            return state;
        }

        long serverNow = p.getLong("server_now", 0L);
        long serverExpiry = p.getLong("server_expiry", 0L);
        long syncedAt = p.getLong("server_elapsed", -1L);
        long elapsed = SystemClock.elapsedRealtime();
        int currentBoot = bootCount(context);
        // The default of −2 can never equal a real boot count or the −1 sentinel, so a device with
        // a readable boot count and no stored snapshot is never treated as the same boot.
        int savedBoot = p.getInt("server_boot", -2);
        boolean sameBoot = currentBoot >= 0
                ? currentBoot == savedBoot
                : verifiedThisProcess;
        // A snapshot counts only when it exists, was taken in this boot, the monotonic clock has
        // not gone backwards, and it belongs to this device id.
        if (serverNow > 0L && syncedAt >= 0L && sameBoot && elapsed >= syncedAt &&
                deviceId(context).equals(p.getString("server_device", ""))) {
            // Time left at the server, minus the time passed since the sync. For example, expiry 3
            // days after serverNow with 1.5 days elapsed leaves 1.5 days, which displays as 2
            // after the ceiling division below.
            long remaining = serverExpiry - serverNow - (elapsed - syncedAt);
            state.active = remaining > 0L;
            state.daysRemaining = (int) Math.min(TRIAL_DAYS,
                    Math.max(0L, (remaining + DAY - 1L) / DAY));
            state.description = state.active
                    ? "Prueba gratuita: " + state.daysRemaining + " día(s) restantes"
                    : "Prueba de 7 días finalizada";
            return state;
        }

        // In this case `active` stays false, so `requireActive` blocks use until `refreshTrial`
        // succeeds.
        state.needsValidation = true;
        state.description = "Conectate a internet para verificar la prueba de 7 días.";
        return state;
    }

    /**
     * Throws IllegalStateException carrying the status description, so callers can show the reason
     * directly.
     */
    public static void requireActive(Context context) {
        Status current = status(context);
        if (!current.active)
            throw new IllegalStateException(current.description);
    }

    /** Consulta el inicio de la prueba en el servidor de licencias. */
    public static void refreshTrial(Context ctx) throws Exception {
        // Uses the application context so a long network call does not hold on to an Activity.
        Context context = ctx.getApplicationContext();
        if (status(context).permanent) return;
        String device = deviceId(context);
        SharedPreferences p = prefs(context);
        // Fails here rather than sending the shared "unavailable" hash from `deviceId`.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            throw new IOException("No se pudo identificar el equipo.");

        JSONObject request = new JSONObject();
        request.put("device", device);
        // Sends an earlier locally stored trial start, if one exists, so the server can take it
        // into account.
        long legacyStart = p.getLong("trial_started", 0L);
        if (legacyStart > 0L) request.put("legacyStart", legacyStart);

        // Captured before the request, so network delay is counted against the trial instead of
        // giving extra time.
        long monotonicBase = SystemClock.elapsedRealtime();
        int currentBoot = bootCount(context);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(TRIAL_URL)
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so any 3xx reply fails the status-200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != 200)
                throw new IOException("Servicio de prueba no disponible (HTTP " +
                        connection.getResponseCode() + ").");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Stops reading once the body would pass 4096 bytes.
                    if (raw.size() + count > 4096) throw new IOException("Respuesta inválida");
                    raw.write(buffer, 0, count);
                }
            }
            JSONObject json = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
            long serverNow = json.getLong("serverNow");
            long start = json.getLong("startedAt");
            long expiry = json.getLong("expiresAt");
            // The reply is rejected unless it matches this device, has a start that is not after
            // serverNow, covers exactly seven days, and the device did not reboot during the
            // request. A reboot would make monotonicBase meaningless.
            if (json.getInt("version") != 1 || !device.equals(json.getString("device")) ||
                    start <= 0L || serverNow < start ||
                    expiry - start != TRIAL_DAYS * DAY ||
                    bootCount(context) != currentBoot) {
                throw new IOException("Respuesta de licencia inválida.");
            }
            // The snapshot is written with commit, which saves synchronously, while holding the
            // same lock as the synchronized `status`, so a concurrent `status` call never sees a
            // partly updated state.
            synchronized (CommercialLicense.class) {
                if (!p.edit()
                        .putLong("server_now", serverNow)
                        .putLong("server_expiry", expiry)
                        .putLong("server_elapsed", monotonicBase)
                        .putInt("server_boot", currentBoot)
                        .putString("server_device", device)
                        .commit()) {
                    throw new IOException("No se pudo guardar la verificación.");
                }
                verifiedThisProcess = true;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Accepts only "CIC1.<payload>.<signature>" in unpadded URL-safe Base64, with size limits on
     * both parts. Any parsing or crypto exception counts as invalid.
     */
    private static boolean verifyCode(Context context, String code) {
        // The prefix check runs before trimming, so a code with leading whitespace is rejected,
        // while trailing whitespace is removed by the trim below.
        if (code == null || !code.startsWith("CIC1.")) return false;
        try {
            String[] parts = code.trim().split("\\.");
            if (parts.length != 3 || parts[1].length() > 2048 || parts[2].length() > 1024) return false;
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] signature = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] publicKey = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(publicKey));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            // The signature covers the ASCII text "CIC1." plus the encoded payload segment, not
            // the decoded bytes.
            verifier.update(("CIC1." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(signature)) return false;

            JSONObject value = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // The signed payload must also say version 1 and type PERMANENT, name this device id
            // (ignoring case), and carry a serial longer than three characters.
            return value.optInt("version", 0) == 1 &&
                    "PERMANENT".equals(value.optString("type")) &&
                    deviceId(context).equalsIgnoreCase(value.optString("device")) &&
                    value.optString("serial").length() > 3;
        } catch (Exception exception) { return false; }
    }

    public static boolean activate(Context context, String code) {
        if (!verifyCode(context, code)) return false;
        // Stores the trimmed code and returns whether the commit succeeded. `status` verifies it
        // again on every call.
        return prefs(context).edit().putString("license_code", code.trim()).commit();
    }
}
