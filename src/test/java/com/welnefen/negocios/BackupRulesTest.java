/*
 * Checks that a restore rejects damaged or foreign backup zips and leaves the live data alone, and
 * checks the rules for Drive copies: how many are kept, when an automatic run is skipped, that a
 * second run is refused while one is active, and which intervals are allowed. The `altered` helper
 * rewrites a real backup produced by `BackupFiles.save`, so each refused case differs from a valid
 * zip in exactly one entry. `driveCopies` counts the copies by listing the app data folder with a
 * bearer token built from the account name.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnefen.negocios.host.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** What a restore refuses, and how Drive copies are kept, skipped, timed and serialized. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    /**
     * Clears the signed-in account so that later tests start with no Drive account.
     */
    @After public void signOut() { System.clearProperty("stubs.google.account"); }

    /** A backup zip with one entry changed by name or content. */
    static byte[] altered(byte[] backup, String name, byte[] content) throws Exception {
        // Copies every entry into a new zip. A matching entry gets `content` when `content` is
        // non-null; when `content` is null, the copies are unchanged and an extra one-byte entry
        // called `name` is appended. A name not found with non-null content leaves the zip as it
        // was.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                boolean target = entry.getName().equals(name);
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(target && content != null ? content : in.readAllBytes());
                zip.closeEntry();
            }
            if (content == null) { zip.putNextEntry(new ZipEntry(name)); zip.write(1); zip.closeEntry(); }
        }
        return out.toByteArray();
    }

    @Test public void restoreRefusesForeignEntriesMarkersAndDamagedDatabasesLeavingDataAsItWas() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Store store = activity.store;
        MainActivityTest.product(store, "Arroz", 5, 10, 8);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        BackupFiles.save(activity, store, saved);
        byte[] backup = saved.toByteArray();
        byte[] database = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) if (entry.getName().equals("database.sqlite")) database = in.readAllBytes();
        }
        // Overwrites every byte after the first 4096 so the file still starts like a database but
        // its later pages are garbage.
        for (int i = 4096; i < database.length; i++) database[i] = (byte) 0x5a;
        MainActivityTest.product(store, "Fideo", 5, 10, 8);
        File photo = new File(activity.getFilesDir(), "photos/fideo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        // Each row holds the entry to alter, its new content (null means add a new entry), and a
        // regex the error message must match. The damaged-database row accepts either of two
        // messages.
        String[][] cases = {
                {"../evil.txt", null, "Contenido de respaldo no permitido\\."},
                {"backup-version.txt", "otro sistema", "No es un respaldo compatible de este sistema\\."},
                {"database.sqlite", "no soy sqlite", "Base de datos inválida\\."},
                {"database.sqlite", new String(database, StandardCharsets.ISO_8859_1), "Respaldo SQLite dañado\\.|database disk image is malformed.*"},
                {"business.json", "{", "End of input.*"}};
        for (String[] c : cases) {
            // ISO-8859-1 maps each byte to one char and back, so the binary database bytes survive
            // the String round trip unchanged.
            byte[] broken = altered(backup, c[0], c[1] == null ? null : c[1].getBytes(StandardCharsets.ISO_8859_1));
            Exception error = assertThrows(Exception.class, () -> BackupFiles.restore(activity, store, new ByteArrayInputStream(broken)));
            assertTrue(c[0] + ": " + error.getMessage(), error.getMessage().matches(c[2]));
            // Two products means the refused restore changed nothing: one product is in the backup
            // and one was added afterwards.
            assertEquals(2, store.countProducts());
            assertTrue(c[0], photo.isFile());
        }
        // The unaltered backup still restores and brings the count back to the single product it
        // held.
        BackupFiles.restore(activity, store, new ByteArrayInputStream(backup));
        assertEquals(1, store.countProducts());
    }

    static int driveCopies(String account) throws Exception {
        HttpURLConnection list = (HttpURLConnection) new URL("https://www.googleapis.com/drive/v3/files?spaces=appDataFolder").openConnection();
        list.setRequestProperty("Authorization", "Bearer stub-token." + account);
        try { return new JSONObject(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("files").length(); }
        finally { list.disconnect(); }
    }

    /**
     * Four saves, each after adding a product so the data differs, leave only three copies on
     * Drive. The last round calls `save()` a second time at once, to see the refusal shown while a
     * backup is running.
     */
    @Test public void driveKeepsThreeCopiesSkipsUnchangedDataAndRunsOneOperationAtATime() throws Exception {
        StandInServer.start();
        System.setProperty("stubs.google.account", "rules.drive@example.com");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui ui = new Ui(activity);
        DriveCloudBackup drive = activity.drive;
        drive.connect();
        ui.await("Cuenta conectada");
        for (int i = 0; i < 4; i++) {
            MainActivityTest.product(activity.store, "Producto " + i, 1, 1, 1);
            drive.save();
            if (i == 3) { drive.save(); assertTrue(Ui.texts(ui.root()).contains("Ya se está ejecutando una operación de respaldo.")); }
            ui.await("Respaldo completado");
            ui.click("Entendido");
        }
        assertEquals(3, driveCopies("rules.drive@example.com"));
        SharedPreferences prefs = activity.getSharedPreferences("cic_drive_prefs", Context.MODE_PRIVATE);
        drive.setAuto(true);
        // Sets the last backup time far in the past so the interval has passed. Because the data
        // is unchanged since the fourth save, `automatic()` is expected to upload nothing: the
        // time stays 1 and the copy count stays 3.
        prefs.edit().putLong("last_backup", 1L).commit();
        drive.automatic();
        Thread.sleep(300);
        ui.shown();
        assertEquals(1L, prefs.getLong("last_backup", 0));
        assertEquals(3, driveCopies("rules.drive@example.com"));

        // The setter rejects 45 minutes. A 45 written straight into the preferences reads back as
        // 60, and 1440 minutes (24 × 60) gets the daily label.
        assertThrows(IllegalArgumentException.class, () -> drive.setFrequencyMinutes(45));
        prefs.edit().putInt("auto_interval_minutes", 45).commit();
        assertEquals(60, drive.frequencyMinutes());
        drive.setFrequencyMinutes(1440);
        assertEquals("Una vez al día", drive.frequencyLabel());
    }
}
