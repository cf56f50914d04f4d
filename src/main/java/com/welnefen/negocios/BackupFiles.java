/*
 * Writes and reads a zip backup holding a checked SQLite snapshot, the files of three app folders
 * and selected business preferences. save checkpoints the WAL, copies the database file inside a
 * transaction and verifies the copy with quick_check. It then streams a version marker, the
 * snapshot, the folder files and business.json into the caller's stream. restore unpacks into a
 * cache staging folder under name, count and size limits and validates the marker, the SQLite
 * header and integrity. Only then does it close the live database, swap in the new file, replace
 * folder contents and write preferences, copying the previous database file back if any of that
 * throws.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class BackupFiles {
    private BackupFiles() {
    }

    /**
     * Used by both save and restore, so the file copied out and the file later replaced are the
     * same one.
     */
    private static final String DB = "taca_negocios_v1.db";

    /**
     * Opens one entry at the caller's path, streams the file in 8 KB chunks and closes the entry
     * before the next one can start.
     */
    private static void writeFile(ZipOutputStream zip, File file, String path) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) zip.write(buf, 0, n);
        }
        zip.closeEntry();
    }

    /**
     * Adds only direct regular files under 31457280 bytes (30 MB) whose names use letters, digits,
     * dot, underscore or hyphen. Subfolders and other names are skipped silently, and a folder
     * that is missing or unreadable (listFiles null) adds nothing.
     */
    private static void files(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isFile() && child.length() < 30L * 1024 * 1024
                    && child.getName().matches("[a-zA-Z0-9._-]+")) {
                writeFile(zip, child, prefix + child.getName());
            }
        }
    }

    /**
     * Crea una instantánea SQLite completa, incluyendo cualquier dato que todavía
     * esté en WAL, y la empaqueta con archivos y preferencias negocio.
     */
    public static synchronized void save(Context ctx, Store db, OutputStream out) throws Exception {
        PhotoFiles.migrateOld(ctx, db);
        File database = ctx.getDatabasePath(DB);
        if (!database.isFile()) {
            throw new IOException("No se encontró la base de datos.");
        }

        // The unique temporary name keeps concurrent or leftover snapshots apart; the outer
        // finally deletes it whatever happens.
        File snapshot = File.createTempFile("cic_db_snapshot_", ".sqlite", ctx.getCacheDir());
        try {
            SQLiteDatabase sql = db.getWritableDatabase();
            // A FULL checkpoint moves committed WAL content into the main file, so copying only
            // that file still captures recent writes.
            try (Cursor checkpoint = sql.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
                // La primera columna distinta de cero indica que el checkpoint quedó bloqueado.
                if (checkpoint.moveToFirst() && checkpoint.getInt(0) != 0) {
                    throw new IOException("No se pudo terminar de sincronizar la base SQLite; reintentá la copia.");
                }
            }
            // Android starts an exclusive transaction here, so writes through this database wait
            // while the file is copied; nothing is changed, so marking it successful commits
            // nothing.
            sql.beginTransaction();
            try {
                copy(database, snapshot);
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
            // The copy is opened separately and read-only; quick_check returns a single "ok" row
            // when it finds no problem, and any other answer aborts before the zip stream is even
            // created.
            SQLiteDatabase verify = SQLiteDatabase.openDatabase(
                    snapshot.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                try (Cursor integrity = verify.rawQuery("PRAGMA quick_check", null)) {
                    if (!integrity.moveToFirst() || !"ok".equalsIgnoreCase(integrity.getString(0))) {
                        throw new IOException("La instantánea de la base no pasó la verificación de integridad.");
                    }
                }
            } finally {
                verify.close();
            }

            // Closing the ZipOutputStream at the end of this block also closes the caller's out
            // stream.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("backup-version.txt"));
                // restore reads this marker with readLine and requires an exact match of the text
                // before the newline.
                zip.write("TACA-BACKUP-1\n".getBytes("UTF-8"));
                zip.closeEntry();

                writeFile(zip, snapshot, "database.sqlite");
                files(zip, PhotoFiles.dir(ctx), "photos/");
                files(zip, new File(ctx.getFilesDir(), "pdf"), "pdf/");
                files(zip, PurchaseFiles.dir(ctx), "purchase_docs/");

                SharedPreferences prefs = ctx.getSharedPreferences("negocio", Context.MODE_PRIVATE);
                JSONObject data = new JSONObject();
                // Missing string preferences are written as empty strings, and restore writes them
                // back as empty strings, because the keys are then present.
                String[] keys = {"nombre", "telefono", "direccion", "rubro", "modo"};
                for (String key : keys) data.put(key, prefs.getString(key, ""));
                data.put("logo_clean", prefs.getBoolean("logo_clean", true));
                data.put("gastos_enabled", prefs.getBoolean("gastos_enabled", false));
                data.put("default_min_stock", prefs.getInt("default_min_stock", 3));
                data.put("credit_popup_enabled", prefs.getBoolean("credit_popup_enabled", true));
                data.put("remind_hour", prefs.getInt("remind_hour", 9));
                data.put("remind_minute", prefs.getInt("remind_minute", 0));
                // Seven booleans, remind_day_1 through remind_day_7, each defaulting to true when
                // unset.
                for (int i = 1; i <= 7; i++) {
                    data.put("remind_day_" + i,
                            prefs.getBoolean("remind_day_" + i, true));
                }
                zip.putNextEntry(new ZipEntry("business.json"));
                zip.write(data.toString().getBytes("UTF-8"));
                zip.closeEntry();
            }
        } finally {
            snapshot.delete();
        }
    }

    /**
     * Creates dest's parent folders when needed, then overwrites dest completely; save uses it for
     * the snapshot, and restore for the database swap, the rollback and the folder files.
     */
    private static void copy(File source, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("No se pudo crear una carpeta");
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }

    /**
     * Restaura todo en un árbol temporal y solo reemplaza la base cerrada después
     * de validar el formato y la integridad del respaldo.
     */
    public static void restore(Context ctx, Store db, InputStream input) throws Exception {
        // The timestamp gives each attempt its own folder; mkdirs returns false if the folder
        // already exists or cannot be created, which stops the restore.
        File stage = new File(ctx.getCacheDir(), "restore_stage_" + System.currentTimeMillis());
        if (!stage.mkdirs()) throw new IOException("No se pudo preparar restauración");

        try {
            boolean recognized = false;
            int fileCount = 0;
            long total = 0L;
            try (ZipInputStream zip = new ZipInputStream(input)) {
                ZipEntry entry;
                byte[] buf = new byte[8192];
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Whitelist: three exact root names; photos with any name of safe characters;
                    // pdf names ending in .pdf; purchase docs with a 36-character hex-and-hyphen
                    // id, one of the listed extensions and an optional .source_sha256 suffix.
                    // Nested paths such as photos/sub/a.jpg fail, because the slash is outside the
                    // class. Any other entry aborts the whole restore instead of being skipped.
                    boolean allowed = name.equals("backup-version.txt")
                            || name.equals("database.sqlite")
                            || name.equals("business.json")
                            || name.matches("photos/[a-zA-Z0-9._-]+")
                            || name.matches("pdf/[a-zA-Z0-9._-]+\\.pdf")
                            || name.matches("purchase_docs/purchase_[a-f0-9-]{36}\\.(?:pdf|jpg|jpeg|png|xlsx)(?:\\.source_sha256)?");
                    if (!allowed) throw new IOException("Contenido de respaldo no permitido.");
                    // Only non-directory entries count toward the 3000 limit.
                    fileCount++;
                    if (fileCount > 3000) throw new IOException("Demasiados archivos en respaldo.");
                    File target = new File(stage, name);
                    // Comparing canonical paths keeps every staged file inside the staging folder,
                    // even for names that resolve elsewhere.
                    if (!target.getCanonicalPath().startsWith(stage.getCanonicalPath() + File.separator)) {
                        throw new IOException("Ruta no válida.");
                    }
                    if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
                        throw new IOException("Carpeta no disponible.");
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = zip.read(buf)) != -1) {
                            // total accumulates decompressed bytes across all entries, and the
                            // check runs before writing; a chunk that would pass 262144000 bytes
                            // (250 MB) is never written. A repeated entry name overwrites the
                            // staged file, but both copies count toward total.
                            total += n;
                            if (total > 250L * 1024 * 1024) {
                                throw new IOException("Respaldo demasiado grande.");
                            }
                            out.write(buf, 0, n);
                        }
                    }
                    zip.closeEntry();
                }
            }
            // A missing marker, a wrong first line or a missing database all end in the same
            // error.
            File version = new File(stage, "backup-version.txt");
            if (version.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(version))) {
                    recognized = "TACA-BACKUP-1".equals(reader.readLine());
                }
            }
            File inputDb = new File(stage, "database.sqlite");
            if (!recognized || !inputDb.isFile()) {
                throw new IOException("No es un respaldo compatible de este sistema.");
            }

            // The first 16 bytes must start with the SQLite header text; a read returning fewer
            // than 16 bytes is also rejected.
            try (FileInputStream inputStream = new FileInputStream(inputDb)) {
                byte[] magic = new byte[16];
                if (inputStream.read(magic) != magic.length
                        || !new String(magic, "US-ASCII").startsWith("SQLite format 3")) {
                    throw new IOException("Base de datos inválida.");
                }
            }
            // Integrity is checked on the staged copy, read-only, before any live data is touched.
            SQLiteDatabase check = SQLiteDatabase.openDatabase(
                    inputDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                try (Cursor integrity = check.rawQuery("PRAGMA quick_check", null)) {
                    if (!integrity.moveToFirst() || !"ok".equalsIgnoreCase(integrity.getString(0))) {
                        throw new IOException("Respaldo SQLite dañado.");
                    }
                }
            } finally {
                check.close();
            }

            // The live database is closed before its file is overwritten.
            db.close();
            File dest = ctx.getDatabasePath(DB);
            File previousCopy = new File(ctx.getCacheDir(), "database_before_restore.sqlite");
            // The current file is kept in the cache for rollback; if no live database exists,
            // there is nothing to copy back on failure.
            if (dest.exists()) copy(dest, previousCopy);
            // The current folder files are moved aside for the same rollback.
            File previousFiles = new File(ctx.getCacheDir(), "files_before_restore");
            delete(previousFiles);
            String[] folders = {"photos", "pdf", "purchase_docs"};
            try {
                copy(inputDb, dest);
                // Removing the old WAL, shared-memory and journal files stops SQLite from applying
                // the replaced database's leftovers to the restored file.
                new File(dest.getPath() + "-wal").delete();
                new File(dest.getPath() + "-shm").delete();
                new File(dest.getPath() + "-journal").delete();

                // Each folder is emptied of its regular files and refilled from staging, so a
                // folder absent from the backup ends up empty.
                for (String folder : folders) {
                    File sourceDir = new File(stage, folder);
                    File destDir = new File(ctx.getFilesDir(), folder);
                    File keptDir = new File(previousFiles, folder);
                    if (!destDir.exists()) destDir.mkdirs();
                    keptDir.mkdirs();
                    File[] existing = destDir.listFiles();
                    if (existing != null) for (File old : existing) if (old.isFile()) old.renameTo(new File(keptDir, old.getName()));
                    File[] incoming = sourceDir.listFiles();
                    if (incoming != null) for (File file : incoming) {
                        if (file.isFile()) copy(file, new File(destDir, file.getName()));
                    }
                }

                // business.json is optional; only keys present in it are written, others keep
                // their current values, and the opt defaults apply only to a key present with an
                // unusable type.
                File prefsFile = new File(stage, "business.json");
                if (prefsFile.isFile()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(prefsFile)) {
                        byte[] tmp = new byte[4096];
                        int n;
                        while ((n = in.read(tmp)) != -1) bytes.write(tmp, 0, n);
                    }
                    JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                    SharedPreferences.Editor editor = ctx.getSharedPreferences(
                            "negocio", Context.MODE_PRIVATE).edit();
                    for (String key : new String[]{"nombre", "telefono", "direccion", "rubro", "modo"}) {
                        if (data.has(key)) editor.putString(key, data.optString(key, ""));
                    }
                    if (data.has("logo_clean")) {
                        editor.putBoolean("logo_clean", data.optBoolean("logo_clean", true));
                    }
                    if (data.has("gastos_enabled")) {
                        editor.putBoolean("gastos_enabled", data.optBoolean("gastos_enabled", false));
                    }
                    if (data.has("default_min_stock")) {
                        editor.putInt("default_min_stock", data.optInt("default_min_stock", 3));
                    }
                    if (data.has("credit_popup_enabled")) {
                        editor.putBoolean("credit_popup_enabled",
                                data.optBoolean("credit_popup_enabled", true));
                    }
                    if (data.has("remind_hour")) {
                        editor.putInt("remind_hour", data.optInt("remind_hour", 9));
                    }
                    if (data.has("remind_minute")) {
                        editor.putInt("remind_minute", data.optInt("remind_minute", 0));
                    }
                    for (int i = 1; i <= 7; i++) {
                        if (data.has("remind_day_" + i)) {
                            editor.putBoolean("remind_day_" + i,
                                    data.optBoolean("remind_day_" + i, true));
                        }
                    }
                    // commit writes synchronously; its boolean result is not checked.
                    editor.commit();
                }
            } catch (Exception ex) {
                // Copies the saved database back over dest and moves the kept folder files back,
                // then rethrows the original exception.
                if (previousCopy.isFile()) copy(previousCopy, dest);
                // A folder not yet reached has no kept folder and is left as it is.
                for (String folder : folders) {
                    File destDir = new File(ctx.getFilesDir(), folder);
                    File[] kept = new File(previousFiles, folder).listFiles();
                    if (kept == null) continue;
                    File[] restored = destDir.listFiles();
                    if (restored != null) for (File file : restored) if (file.isFile()) file.delete();
                    for (File file : kept) file.renameTo(new File(destDir, file.getName()));
                }
                throw ex;
            } finally {
                // The rollback copies are deleted on success and on failure alike.
                previousCopy.delete();
                delete(previousFiles);
            }
        } finally {
            // The staging tree is removed even when validation or the swap throws.
            delete(stage);
        }
    }

    /**
     * Deletes depth-first, children before their folder; the delete results are ignored.
     */
    private static void delete(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) delete(c);
        }
        f.delete();
    }
}
