/*
 * Backs up the business data to the app's hidden Drive folder and restores it from there, either
 * on demand from an activity or periodically through WorkManager. User actions and the in-app
 * automatic trigger go through authorize, which requests the Drive appdata and email scopes and
 * may open a consent screen whose outcome comes back through onResult. The token then reaches
 * authorized, which checks the account by email and, on a background thread, records the account,
 * downloads and restores, or builds and uploads a zip. The background worker repeats the save path
 * without any UI in performBackgroundBackup. Both paths share one private preferences file and a
 * static flag that lets only one transfer run at a time, and a metadata signature lets them skip a
 * backup when nothing changed.
 */
package com.welnefen.negocios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Respaldo opcional en Google Drive usando su carpeta privada de aplicación (appDataFolder).
 * No toca la carpeta del usuario, no requiere permiso amplio de archivos y la cuenta se autoriza
 * en cada operación dentro de Google Play Services.
 */
public final class DriveCloudBackup {
    /**
     * Request code passed to startIntentSenderForResult for the Google consent screen; onResult
     * does not check it, so only the result for this request should be passed there.
     */
    public static final int REQUEST_AUTH = 9714;
    private static final String EMAIL = "https://www.googleapis.com/auth/userinfo.email";
    /**
     * Both scopes are always requested together; the email scope lets getEmail compare the
     * authorized account with the stored one, and the appdata scope limits file access to the
     * hidden app folder.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String API = "https://www.googleapis.com/drive/v3/files";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * Every upload uses this one name, and findLatest and pruneOldBackups only consider files with
     * exactly this name, so changing it hides all earlier backups from restore and cleanup.
     */
    private static final String BACKUP_NAME = "control-inteligente-comercial-backup-v1.zip";
    /**
     * Enqueueing under this unique name with UPDATE replaces the previous periodic schedule
     * instead of adding a second one, and cancelling it stops all automatic runs.
     */
    private static final String UNIQUE_WORK = "cic_periodic_google_drive";
    // Evita que un trabajo programado y una copia manual se ejecuten al mismo tiempo y dupliquen
    // archivos en la carpeta privada de Google Drive.
    private static final AtomicBoolean ACTIVE_TRANSFER = new AtomicBoolean(false);

    /**
     * WorkManager calls doWork on a background thread, so the blocking network and file calls in
     * performBackgroundBackup run there directly.
     */
    public static final class BackgroundWorker extends Worker {
        public BackgroundWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            return performBackgroundBackup(getApplicationContext());
        }
    }

    /**
     * All state for both the static worker path and the instance methods lives here: "email",
     * "auto", "auto_interval_minutes", "last_backup", "last_backup_signature", "last_backup_kind",
     * "last_auto_error" and "last_auto_error_at".
     */
    private static SharedPreferences options(Context context) {
        return context.getSharedPreferences("cic_drive_prefs", Context.MODE_PRIVATE);
    }

    public int frequencyMinutes() {
        int minutes = prefs().getInt("auto_interval_minutes", 60);
        // Only 30, 60 and 1440 are accepted; any other stored value, for example 45, reads back as
        // 60, the same fallback schedulePeriodic and performBackgroundBackup apply.
        return minutes == 30 || minutes == 60 || minutes == 1440 ? minutes : 60;
    }

    public String frequencyLabel() {
        int minutes = frequencyMinutes();
        return minutes == 30 ? "Cada 30 minutos" : minutes == 60 ? "Cada 1 hora" : "Una vez al día";
    }

    public void setFrequencyMinutes(int minutes) {
        // Rejecting other values keeps the stored interval within the three options that every
        // reader accepts.
        if (minutes != 30 && minutes != 60 && minutes != 1440) {
            throw new IllegalArgumentException("Frecuencia inválida");
        }
        prefs().edit().putInt("auto_interval_minutes", minutes).apply();
        // apply updates the in-memory preferences at once, so schedulePeriodic already reads the
        // new interval even before the disk write ends.
        schedulePeriodic(activity);
    }

    /** Mantiene el trabajo del sistema sincronizado con la configuración guardada. */
    public void ensureScheduled() {
        // Safe to repeat with unchanged settings: the UPDATE policy keeps a single job under the
        // unique name.
        schedulePeriodic(activity);
    }

    private static void schedulePeriodic(Context context) {
        SharedPreferences prefs = options(context);
        WorkManager manager = WorkManager.getInstance(context.getApplicationContext());
        // With auto mode off or no connected account, any existing periodic job is cancelled, so
        // nothing stays scheduled.
        if (!prefs.getBoolean("auto", false) || prefs.getString("email", "").isEmpty()) {
            manager.cancelUniqueWork(UNIQUE_WORK);
            return;
        }
        int minutes = prefs.getInt("auto_interval_minutes", 60);
        if (minutes != 30 && minutes != 60 && minutes != 1440) minutes = 60;
        // Runs only with a network connection, so offline periods delay a backup instead of
        // failing it.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The period equals the chosen interval; all three options are above WorkManager's
        // 15-minute minimum for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackgroundWorker.class, minutes, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // UPDATE keeps the existing job but swaps in the new request, so an interval change does
        // not stack jobs.
        manager.enqueueUniquePeriodicWork(UNIQUE_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    private static ListenableWorker.Result performBackgroundBackup(Context appContext) {
        SharedPreferences prefs = options(appContext);
        // Settings may have changed since scheduling; success ends this run without a retry.
        if (!prefs.getBoolean("auto", false) || prefs.getString("email", "").isEmpty()) {
            return ListenableWorker.Result.success();
        }
        long now = System.currentTimeMillis();
        int configuredInterval = prefs.getInt("auto_interval_minutes", 60);
        if (configuredInterval != 30 && configuredInterval != 60 && configuredInterval != 1440) {
            configuredInterval = 60;
        }
        // Example: interval 60 and last backup 40 minutes ago give 2,400,000 ms, below 3,600,000,
        // so the run ends; manual backups also write last_backup and so push the next automatic
        // one back.
        if (now - prefs.getLong("last_backup", 0L) < configuredInterval * 60_000L) {
            return ListenableWorker.Result.success();
        }
        // If a manual transfer holds the flag, the worker asks WorkManager to retry later instead
        // of running in parallel.
        if (!ACTIVE_TRANSFER.compareAndSet(false, true)) return ListenableWorker.Result.retry();
        Store worker = null;
        File temporary = null;
        try {
            // No se autoriza Drive cuando no cambió ningún dato importante.
            String signature = dataSignature(appContext);
            // An equal signature means no tracked file changed since the last confirmed upload, so
            // no token is requested at all.
            if (signature.equals(prefs.getString("last_backup_signature", ""))) {
                return ListenableWorker.Result.success();
            }
            AuthorizationRequest request = AuthorizationRequest.builder()
                    .setRequestedScopes(Arrays.asList(new Scope(SCOPE), new Scope(EMAIL)))
                    .build();
            // Awaiting blocks this worker thread for up to 45 seconds; a timeout or failure throws
            // into the catch below, which records the error and retries.
            Task<AuthorizationResult> task = Identity.getAuthorizationClient(appContext).authorize(request);
            AuthorizationResult result = Tasks.await(task, 45, TimeUnit.SECONDS);
            // A result with a resolution needs the consent screen, which a worker cannot show; the
            // error is stored for statusLine and success is returned so WorkManager does not keep
            // retrying until the user authorizes in settings.
            if (result == null || result.hasResolution() || result.getAccessToken() == null) {
                recordBackgroundError(appContext, "Volvé a entrar en Ajustes → Copias para autorizar nuevamente Google Drive.");
                return ListenableWorker.Result.success();
            }
            String token = result.getAccessToken();
            String accountEmail = getEmail(token);
            String connectedEmail = prefs.getString("email", "");
            // Case-insensitive comparison with the stored account; a different Google account
            // stops this path before any upload.
            if (!accountEmail.equalsIgnoreCase(connectedEmail)) {
                recordBackgroundError(appContext, "La cuenta Google autorizada no coincide con la cuenta conectada.");
                return ListenableWorker.Result.success();
            }
            // A separate Store on the application context serves this backup and is closed in
            // finally.
            worker = new Store(appContext);
            worker.getWritableDatabase();
            // A unique temp name in the cache directory avoids clashing with the fixed temp names
            // of the manual path; it is deleted in finally.
            temporary = File.createTempFile("cic_auto_", ".zip", appContext.getCacheDir());
            try (OutputStream output = new FileOutputStream(temporary)) {
                BackupFiles.save(appContext, worker, output);
            }
            // The upload finishes before cleanup, so the new copy exists before any older one is
            // deleted.
            upload(token, temporary);
            try {
                pruneOldBackups(token);
            } catch (Exception ignored) {
                // La copia actual ya quedó confirmada; un fallo de limpieza no debe marcarla como error.
            }
            // Only after a confirmed upload are time, signature and kind stored and the previous
            // error cleared; statusLine and both throttle checks read these keys.
            prefs.edit().putLong("last_backup", System.currentTimeMillis())
                    .putString("last_backup_signature", signature)
                    .putString("last_backup_kind", "automática").remove("last_auto_error")
                    .remove("last_auto_error_at").apply();
            return ListenableWorker.Result.success();
        } catch (Exception error) {
            // Network, HTTP and file errors land here; they are stored for statusLine and retried
            // with WorkManager's backoff.
            recordBackgroundError(appContext, "No se completó el respaldo automático: " + error.getMessage());
            return ListenableWorker.Result.retry();
        } finally {
            if (temporary != null) temporary.delete();
            if (worker != null) try { worker.close(); } catch (Exception ignored) {}
            // Runs on every exit after the flag was taken, including the early success returns
            // inside try.
            ACTIVE_TRANSFER.set(false);
        }
    }

    /**
     * Only stores the message; statusLine shows a warning while this timestamp is newer than
     * last_backup.
     */
    private static void recordBackgroundError(Context context, String message) {
        options(context).edit().putString("last_auto_error", message)
                .putLong("last_auto_error_at", System.currentTimeMillis()).apply();
    }

    /**
     * Hashes metadata only, not contents, so the check is cheap; the database, its WAL file,
     * photos, PDFs, purchase files and the business preferences file are covered, and for example
     * a database growing from 40960 to 45056 bytes changes the result.
     */
    private static String dataSignature(Context context) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        updateSignature(digest, context.getDatabasePath("taca_negocios_v1.db"));
        updateSignature(digest, new File(context.getDatabasePath("taca_negocios_v1.db").getPath() + "-wal"));
        updateSignature(digest, PhotoFiles.dir(context));
        updateSignature(digest, new File(context.getFilesDir(), "pdf"));
        updateSignature(digest, PurchaseFiles.dir(context));
        updateSignature(digest, new File(context.getApplicationInfo().dataDir, "shared_prefs/negocio.xml"));
        StringBuilder out = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes
        // "ff" and the 32-byte digest gives 64 characters.
        for (byte item : digest.digest()) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Missing entries add nothing, so a file that does not exist yet hashes the same as an empty
     * directory tree.
     */
    private static void updateSignature(MessageDigest digest, File item) {
        if (item == null || !item.exists()) return;
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children == null) return;
            // Sorting by name removes dependence on listFiles, whose order is not guaranteed, so
            // the same tree always gives the same digest.
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            for (File child : children) updateSignature(digest, child);
        } else {
            // Each entry is path, size and modification time ended by a newline, so neighbouring
            // entries cannot run together into the same text.
            String line = item.getAbsolutePath() + ":" + item.length() + ":"
                    + item.lastModified() + "\n";
            digest.update(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * In this class the callbacks are invoked on the UI thread: onMessage for final results,
     * onRestored once data were replaced, onProgress with the current statusLine text.
     */
    public interface Listener {
        void onMessage(String title, String message);
        void onRestored();
        /** Estado breve de la operación de Drive en curso. */
        default void onProgress(String message) {}
    }
    /**
     * AUTO is the in-app automatic trigger: it shows no waiting dialog, never opens the consent
     * screen and stores failures instead of showing them.
     */
    public enum Action { CONNECT, SAVE, RESTORE, AUTO }

    private final Activity activity;
    private final Store db;
    private final Listener callback;
    /**
     * The action of the running operation, read later by the authorization callbacks and
     * finishError; volatile because the UI thread and the transfer thread both read it.
     */
    private volatile Action pending;
    /**
     * True from authorize until finishWaiting; while true, every new request on this instance is
     * refused.
     */
    private volatile boolean working = false;
    /**
     * True only when this instance took ACTIVE_TRANSFER, so finishWaiting releases the static flag
     * only if it was taken here; CONNECT never takes it.
     */
    private boolean ownsTransfer = false;
    /**
     * Current step text, shown by the waiting dialog and by statusLine while working.
     */
    private volatile String phase = "";
    private AlertDialog waitDialog;
    private TextView waitText;

    /**
     * The activity serves as context, UI-thread dispatcher and launcher of the consent screen; db
     * is the store that backups read from and restores write into.
     */
    public DriveCloudBackup(Activity activity, Store db, Listener callback) {
        this.activity = activity;
        this.db = db;
        this.callback = callback;
    }

    private SharedPreferences prefs() { return options(activity); }
    public String accountLabel() { return prefs().getString("email", ""); }
    public boolean isAutoEnabled() { return prefs().getBoolean("auto", false); }

    public void setAuto(boolean enabled) {
        prefs().edit().putBoolean("auto", enabled).apply();
        schedulePeriodic(activity);
    }

    /** Descripción corta para mostrar en Ajustes. */
    public String statusLine() {
        // While an operation runs, the current phase replaces the summary.
        if (working) return phase.isEmpty() ? "Operación de Google Drive en curso…" : phase;
        long last = prefs().getLong("last_backup", 0);
        long autoError = prefs().getLong("last_auto_error_at", 0);
        String kind = prefs().getString("last_backup_kind", "manual");
        // An automatic error newer than the last confirmed backup appends a warning; a later
        // success stores a newer time and removes the error keys, so the warning disappears.
        String autoState = autoError > last ? " · Última copia automática: no se pudo completar." : "";
        if (last <= 0) return "Todavía no hay ninguna copia confirmada en Google Drive." + autoState;
        return "Último respaldo Drive (" + kind + "): "
                + new java.text.SimpleDateFormat("dd/MM/yyyy 'a las' HH:mm", new Locale("es", "BO")).format(new Date(last))
                + autoState;
    }

    private void showWaiting(Action action) {
        if (action == Action.AUTO) {
            // Los respaldos automáticos no muestran diálogo de espera.
            return;
        }
        // Built on the UI thread and skipped when the activity is finishing or destroyed, since a
        // dialog cannot be shown on such an activity.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Keeps a single waiting dialog, for example when the restore step reopens it after
            // the confirmation.
            closeWaiting();
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rounds density to whole pixels per dp: 2.75 + 0.5 = 3.25 truncates to 3, so padding
            // 22 becomes 66 px.
            int density = (int) (activity.getResources().getDisplayMetrics().density + 0.5f);
            row.setPadding(22 * density, 18 * density, 22 * density, 18 * density);
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            row.addView(spinner, new LinearLayout.LayoutParams(42 * density, 42 * density));
            waitText = new TextView(activity);
            waitText.setTextSize(15);
            waitText.setTextColor(0xFF15325B);
            // updatePhase always runs before showWaiting, so the dialog opens with the current
            // step.
            waitText.setText(phase);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = 14 * density;
            row.addView(waitText, params);
            waitDialog = new AlertDialog.Builder(activity)
                    .setTitle("Google Drive · Copia de seguridad")
                    .setView(row)
                    .create();
            // Not cancellable by the user; only closeWaiting dismisses it, so it stays up for the
            // whole transfer.
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.show();
        });
    }

    /**
     * Touches views and must run on the UI thread; every caller reaches it through runOnUiThread
     * or a dialog handler.
     */
    private void closeWaiting() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
            waitText = null;
        }
    }

    private void updatePhase(String message) {
        // The field is set at once so statusLine on any thread sees it; the visible text and the
        // listener update are posted to the UI thread.
        phase = message;
        activity.runOnUiThread(() -> {
            if (waitText != null) waitText.setText(message);
            callback.onProgress(statusLine());
        });
    }

    /**
     * Common end of every operation: success, cancel and error paths all reach it, and until they
     * do working stays true and later requests are refused.
     */
    private void finishWaiting() {
        working = false;
        if (ownsTransfer) {
            ACTIVE_TRANSFER.set(false);
            ownsTransfer = false;
        }
        phase = "";
        closeWaiting();
        callback.onProgress(statusLine());
    }

    /**
     * The three user actions share authorize and differ only in what authorized does once a token
     * arrives.
     */
    public void connect() { authorize(Action.CONNECT); }
    public void save() { authorize(Action.SAVE); }
    public void restore() { authorize(Action.RESTORE); }

    /**
     * Repeats the worker's checks inside the app; any signature error ends the attempt silently.
     */
    public void automatic() {
        // Solo se contacta a Google Drive cuando hay datos nuevos y ya pasó la frecuencia elegida.
        if (!isAutoEnabled() || accountLabel().isEmpty() || working) return;
        // Same throttle as the worker: for a daily interval, 1440 × 60,000 = 86,400,000 ms must
        // pass since the last confirmed backup.
        if (System.currentTimeMillis() - prefs().getLong("last_backup", 0) < frequencyMinutes() * 60_000L) return;
        try {
            if (dataSignature(activity).equals(prefs().getString("last_backup_signature", ""))) return;
        } catch (Exception ignored) { return; }
        authorize(Action.AUTO);
    }

    private void authorize(Action action) {
        // A second request during an operation is refused; only non-AUTO requests tell the user.
        if (working) {
            if (action != Action.AUTO) activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle("Google Drive ocupado")
                    .setMessage("Ya se está ejecutando una operación de respaldo. Esperá a que termine antes de volver a pulsar.")
                    .setPositiveButton("Entendido", null)
                    .show());
            return;
        }
        // AUTO needs a connected account and auto mode; the user actions do not.
        if (action == Action.AUTO && (accountLabel().isEmpty() || !isAutoEnabled())) return;
        // CONNECT only records the account and skips the transfer flag; the other actions take it
        // and stop at once if the worker or another instance holds it.
        if (action != Action.CONNECT) {
            if (!ACTIVE_TRANSFER.compareAndSet(false, true)) {
                if (action != Action.AUTO) activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Google Drive ocupado")
                        .setMessage("Ya hay una copia de seguridad en curso. La nueva operación no se inició.")
                        .setPositiveButton("Entendido", null).show());
                return;
            }
            ownsTransfer = true;
        }
        // Set before the asynchronous request so repeated taps during authorization are refused.
        working = true;
        pending = action;
        updatePhase(action == Action.RESTORE ? "Buscando respaldo en Google Drive…"
                : action == Action.CONNECT ? "Conectando con tu cuenta Google…"
                : action == Action.AUTO ? "Guardando copia automática en Google Drive…"
                : "Guardando copia de seguridad en Google Drive…");
        showWaiting(action);
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Arrays.asList(new Scope(SCOPE), new Scope(EMAIL)))
                .build();
        try {
            Identity.getAuthorizationClient(activity).authorize(request)
                    .addOnSuccessListener(result -> {
                        // A resolution means the user must grant access; AUTO ends quietly here
                        // because it never opens the consent screen.
                        if (result.hasResolution()) {
                            if (pending == Action.AUTO) {
                                activity.runOnUiThread(this::finishWaiting);
                                return;
                            }
                            try {
                                // The operation stays working until the consent result is passed
                                // to onResult.
                                activity.startIntentSenderForResult(
                                        result.getPendingIntent().getIntentSender(),
                                        REQUEST_AUTH, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                finishError("No se pudo abrir la autorización de Google.");
                            }
                        } else {
                            // Access already granted: the token is available without any screen.
                            authorized(result);
                        }
                    })
                    .addOnFailureListener(e -> finishError(
                            "No se pudo conectar con Google. Revisá Google Play Services, internet y la configuración OAuth (SHA-1)."));
        } catch (Exception error) {
            // Covers exceptions thrown while obtaining the client or starting the request, before
            // any listener runs.
            finishError("Google Play Services no está disponible: " + error.getMessage());
        }
    }

    public void onResult(int resultCode, Intent data) {
        // Cancelling or an empty result ends the operation and releases the transfer flag through
        // finishWaiting.
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            activity.runOnUiThread(() -> {
                finishWaiting();
                callback.onMessage("Google Drive", "Se canceló la autorización. No se realizó ninguna copia.");
            });
            return;
        }
        try {
            // Turns the returned intent back into an AuthorizationResult and continues with the
            // same pending action.
            authorized(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data));
        } catch (Exception e) {
            finishError("No se concedió acceso a Drive: " + e.getMessage());
        }
    }

    private void authorized(AuthorizationResult auth) {
        String token = auth.getAccessToken();
        // Without a token nothing can be called, so the operation ends with an error.
        if (token == null || token.trim().isEmpty()) {
            finishError("Google no entregó un permiso de acceso.");
            return;
        }
        // Copied before the thread starts so all later steps use the action that began this
        // operation.
        Action action = pending;
        // Network and file work runs off the UI thread; every UI change from here goes through
        // runOnUiThread.
        new Thread(() -> {
            File temporary = null;
            try {
                updatePhase("Comprobando la cuenta Google autorizada…");
                String email = getEmail(token);
                String connectedEmail = accountLabel();
                // For AUTO a different authorized account ends silently; for user actions the
                // authorized account replaces the stored one.
                if (action == Action.AUTO && !connectedEmail.equalsIgnoreCase(email)) {
                    activity.runOnUiThread(this::finishWaiting);
                    return;
                }
                // This is where CONNECT records the account, and where a manual save or restore
                // switches to the authorized account.
                prefs().edit().putString("email", email).apply();
                // Scheduled after the email is saved, since schedulePeriodic cancels the work when
                // the account is empty.
                if (action == Action.CONNECT) schedulePeriodic(activity);
                if (action == Action.CONNECT) {
                    notifySuccess("Cuenta conectada", "Google Drive conectado con " + email
                            + ". Tu licencia NO forma parte de las copias.");
                } else if (action == Action.RESTORE) {
                    updatePhase("Buscando la última copia de seguridad…");
                    // No matching backup returns null, which ends with an informative message
                    // instead of an error.
                    FileInfo remote = findLatest(token);
                    if (remote == null) {
                        notifySuccess("No hay copias", "No encontramos un respaldo de este sistema en la cuenta " + email + ".");
                        return;
                    }
                    // Fixed cache name overwritten by each restore; the finally block skips
                    // RESTORE because the confirmation dialog still needs this file, and its
                    // Cancel and Restore handlers delete it.
                    temporary = new File(activity.getCacheDir(), "cic_drive_restore_temp.zip");
                    updatePhase("Descargando respaldo para verificarlo…");
                    download(token, remote.id, temporary);
                    File downloaded = temporary;
                    activity.runOnUiThread(() -> {
                        // The waiting dialog closes for the confirmation, but working and the
                        // transfer flag stay set until Cancel or the restore ends.
                        closeWaiting();
                        new AlertDialog.Builder(activity)
                                .setTitle("Restaurar datos desde Google Drive")
                                .setMessage("Cuenta: " + email + "\n\nEsta operación REEMPLAZARÁ el inventario, clientes, ventas, compras y fotos actuales. No cambia la licencia del teléfono. Recomendamos guardar una copia local antes. ¿Confirmar?")
                                .setNegativeButton("Cancelar", (d, w) -> {
                                    downloaded.delete();
                                    finishWaiting();
                                })
                                .setOnCancelListener(d -> {
                                    downloaded.delete();
                                    finishWaiting();
                                })
                                .setPositiveButton("Restaurar", (d, w) -> {
                                    updatePhase("Restaurando los datos del negocio…");
                                    showWaiting(Action.RESTORE);
                                    // The button handler runs on the UI thread, so the restore
                                    // itself moves to its own thread.
                                    new Thread(() -> {
                                        try (InputStream input = new FileInputStream(downloaded)) {
                                            BackupFiles.restore(activity, db, input);
                                            activity.runOnUiThread(() -> {
                                                finishWaiting();
                                                callback.onRestored();
                                                callback.onMessage("Respaldo restaurado", "Los datos se recuperaron. La licencia del dispositivo se conserva independiente.");
                                            });
                                        } catch (Exception error) {
                                            // finishError ends the operation; the downloaded file
                                            // is still deleted in finally.
                                            finishError("No se pudo restaurar: " + error.getMessage());
                                        } finally {
                                            downloaded.delete();
                                        }
                                    }, "cic-drive-restore").start();
                                }).show();
                    });
                } else {
                    // Fixed cache name, deleted in finally for every non-restore action.
                    temporary = new File(activity.getCacheDir(), "cic_drive_upload_temp.zip");
                    updatePhase("Preparando y comprimiendo los datos del negocio…");
                    // The signature is taken before the copy, so changes made meanwhile stay unsaved.
                    String signature = dataSignature(activity);
                    // The stream is closed before the upload, so the file length sent to Drive is
                    // final.
                    try (OutputStream output = new FileOutputStream(temporary)) {
                        BackupFiles.save(activity, db, output);
                    }
                    updatePhase("Subiendo copia de seguridad a Google Drive…");
                    upload(token, temporary);
                    updatePhase("Verificando el respaldo guardado…");
                    try {
                        pruneOldBackups(token);
                    } catch (Exception ignored) {
                        // La copia nueva ya está disponible; la limpieza puede reintentarse después.
                    }
                    // Same bookkeeping as the worker: only a confirmed upload updates the time,
                    // kind and signature and clears the stored automatic error.
                    prefs().edit().putLong("last_backup", System.currentTimeMillis())
                            .putString("last_backup_kind", action == Action.AUTO ? "automática" : "manual")
                            .putString("last_backup_signature", signature)
                            .remove("last_auto_error").remove("last_auto_error_at").apply();
                    // User saves end with a message; AUTO only ends the operation and refreshes
                    // status.
                    if (action != Action.AUTO) notifySuccess("Copia guardada en Google Drive",
                            "Respaldo completado: "
                                    + new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "BO")).format(new Date())
                                    + ". Cuenta: " + email + ". "
                                    + "Productos, clientes, documentos, fotos y datos respaldados. La licencia NO se incluye.");
                    else activity.runOnUiThread(this::finishWaiting);
                }
            } catch (Exception error) {
                finishError("Error de Google Drive: " + error.getMessage());
            } finally {
                // The restore path keeps its file for the confirmation step; every other path
                // removes the temp zip here.
                if (temporary != null && action != Action.RESTORE) temporary.delete();
            }
        }, "cic-drive-backup").start();
    }

    /**
     * finishWaiting runs before the callback, so the listener sees an idle state when the message
     * arrives.
     */
    private void notifySuccess(String title, String message) {
        activity.runOnUiThread(() -> {
            finishWaiting();
            callback.onMessage(title, message);
        });
    }

    /**
     * pending is read before finishWaiting; AUTO errors are stored like the worker's and only
     * refresh the status, while other errors are shown as a message.
     */
    private void finishError(String message) {
        activity.runOnUiThread(() -> {
            boolean automatic = pending == Action.AUTO;
            finishWaiting();
            if (automatic) {
                prefs().edit().putString("last_auto_error", message)
                        .putLong("last_auto_error_at", System.currentTimeMillis()).apply();
                callback.onProgress(statusLine());
            }
            else callback.onMessage("Copia Google Drive", message);
        });
    }

    /**
     * Every Drive and userinfo call uses these settings: 20-second connect timeout, 90-second read
     * timeout and the bearer token.
     */
    private static HttpURLConnection conn(String url, String method, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20_000);
        c.setReadTimeout(90_000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        c.setInstanceFollowRedirects(true);
        return c;
    }

    /**
     * Reads the error stream for codes of 400 or above; reading stops when the next chunk would
     * push the buffer past 1,048,576 bytes, and non-2xx codes throw with at most 180 characters of
     * the body.
     */
    private static String response(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream input = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (input != null) try (InputStream source = input) {
            byte[] data = new byte[8192]; int n;
            while ((n = source.read(data)) != -1 && buffer.size() + n <= 1024 * 1024) buffer.write(data, 0, n);
        }
        String text = buffer.toString("UTF-8");
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + text.substring(0, Math.min(180, text.length())));
        return text;
    }

    /**
     * Requires the email scope; an answer without an email is an error, so callers never compare
     * against an empty address.
     */
    private static String getEmail(String token) throws Exception {
        HttpURLConnection c = conn("https://www.googleapis.com/oauth2/v3/userinfo", "GET", token);
        try {
            String email = new JSONObject(response(c)).optString("email", "");
            if (email.isEmpty()) throw new IOException("Google no informó el correo autorizado.");
            return email;
        } finally { c.disconnect(); }
    }

    private static final class FileInfo {
        final String id;
        FileInfo(String value) { id = value; }
    }

    /**
     * Reads one page of up to 100 appdata files and keeps the backup whose modifiedTime string
     * compares greatest; the first match is always taken while no id is set.
     */
    private static FileInfo findLatest(String token) throws Exception {
        String query = "spaces=appDataFolder&pageSize=100&fields=" + URLEncoder.encode("nextPageToken,files(id,name,modifiedTime)", "UTF-8");
        HttpURLConnection c = conn(API + "?" + query, "GET", token);
        try {
            JSONArray files = new JSONObject(response(c)).optJSONArray("files");
            if (files == null) return null;
            String id = null;
            String newestDate = "";
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                if (!BACKUP_NAME.equals(item.optString("name"))) continue;
                String modified = item.optString("modifiedTime", "");
                if (id == null || modified.compareTo(newestDate) > 0) {
                    id = item.optString("id", "");
                    newestDate = modified;
                }
            }
            // A match without an id is treated as no backup.
            return id == null || id.isEmpty() ? null : new FileInfo(id);
        } finally { c.disconnect(); }
    }

    /**
     * Two-step resumable upload: a POST with the metadata returns a session URL in Location, then
     * a PUT sends the zip bytes there.
     */
    private static void upload(String token, File source) throws Exception {
        HttpURLConnection start = conn(UPLOAD + "?uploadType=resumable&fields=id", "POST", token);
        start.setDoOutput(true);
        start.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        start.setRequestProperty("X-Upload-Content-Type", "application/zip");
        // Declared size of the zip; the PUT below sends exactly this many bytes.
        start.setRequestProperty("X-Upload-Content-Length", String.valueOf(source.length()));
        byte[] metadata = ("{\"name\":\"" + BACKUP_NAME + "\",\"parents\":[\"appDataFolder\"]}").getBytes(StandardCharsets.UTF_8);
        start.setFixedLengthStreamingMode(metadata.length);
        try (OutputStream output = start.getOutputStream()) { output.write(metadata); }
        // The header is read first; response then throws for a non-2xx start, so a failed start
        // stops before the URL check.
        String destination = start.getHeaderField("Location");
        try { response(start); }
        finally { start.disconnect(); }
        // Only an https session URL is accepted, since the token is sent again with the PUT.
        if (destination == null || !destination.startsWith("https://"))
            throw new IOException("Drive no entregó URL segura para cargar el respaldo.");
        HttpURLConnection put = conn(destination, "PUT", token);
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "application/zip");
        // Fixed-length streaming sends the file as it is read instead of buffering the whole zip
        // in memory.
        put.setFixedLengthStreamingMode(source.length());
        try (InputStream input = new FileInputStream(source); OutputStream output = put.getOutputStream()) {
            byte[] buffer = new byte[65536]; int n;
            while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
        }
        // A non-2xx answer throws, so callers treat the upload as done only when Drive accepted
        // it.
        try { response(put); }
        finally { put.disconnect(); }
    }

    /** Conserva solo las tres copias más recientes. */
    private static void pruneOldBackups(String token) throws Exception {
        // Lists one page of up to 100 appdata files and keeps only those named like the backup.
        String query = "spaces=appDataFolder&pageSize=100&fields=" + URLEncoder.encode("files(id,name,modifiedTime)", "UTF-8");
        HttpURLConnection list = conn(API + "?" + query, "GET", token);
        JSONArray files;
        try { files = new JSONObject(response(list)).optJSONArray("files"); }
        finally { list.disconnect(); }
        if (files == null) return;
        ArrayList<JSONObject> backups = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i);
            if (BACKUP_NAME.equals(item.optString("name"))) backups.add(item);
        }
        // Sorted newest first by the modifiedTime string.
        java.util.Collections.sort(backups, (first, second) ->
                second.optString("modifiedTime").compareTo(first.optString("modifiedTime")));
        // Example: with 5 backups, indices 0 to 2 are kept and indices 3 and 4 are deleted.
        for (int i = 3; i < backups.size(); i++) {
            // Se detiene en el primer borrado que Drive no confirma.
            HttpURLConnection delete = conn(API + "/" + URLEncoder.encode(backups.get(i).getString("id"), "UTF-8"),
                    "DELETE", token);
            int code;
            try { code = delete.getResponseCode(); }
            finally { delete.disconnect(); }
            if (code < 200 || code >= 300) return;
        }
    }

    /**
     * Streams the file to destination, keeping only 64 KB in memory at a time.
     */
    private static void download(String token, String id, File destination) throws Exception {
        String url = API + "/" + URLEncoder.encode(id, "UTF-8") + "?alt=media";
        HttpURLConnection c = conn(url, "GET", token);
        try {
            // Any code other than 200 fails: response throws for non-2xx codes, and other codes
            // reach the explicit IOException.
            if (c.getResponseCode() != 200) { response(c); throw new IOException("Descarga no disponible."); }
            long total = 0;
            try (InputStream input = c.getInputStream(); OutputStream output = new FileOutputStream(destination)) {
                byte[] data = new byte[65536]; int n;
                while ((n = input.read(data)) != -1) {
                    total += n;
                    // The cap is 262,144,000 bytes; exceeding it throws, leaving a partial file
                    // that the caller deletes.
                    if (total > 250L * 1024L * 1024L) throw new IOException("Copia supera el máximo de 250 MB.");
                    output.write(data, 0, n);
                }
            }
        } finally { c.disconnect(); }
    }
}
