/*
 * Drives the business settings screen, local zip backups and Google Drive backups through the UI,
 * the same way a user would. Each test launches a fresh `MainActivity` after starting
 * `StandInServer`, clicks through dialogs with `Ui`, and answers file and image pickers by feeding
 * a result back to the activity. System properties select the Drive account and the work timing,
 * and they are cleared after each test so no state leaks between tests.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.welnefen.negocios.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Business settings, local backups and Google Drive backups. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {
    MainActivity activity;
    Ui ui;

    @Before public void launch() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ui = new Ui(activity);
    }

    @After public void signOut() {
        System.clearProperty("stubs.google.account");
        System.clearProperty("stubs.work.millisPerMinute");
    }

    /**
     * Precondition: the previous click must have started a picker activity. That request gets a
     * RESULT_OK with the given URI, and the main looper is idled so the result callback runs
     * before the test continues.
     */
    void answer(Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The settings are saved and the effects are checked downstream. The minimum stock of 7
     * becomes the default in a new product form, and the catalog PDF shows the business name, the
     * phone and the price 45,00. That is the wholesale price, because the wholesale mode was
     * chosen.
     */
    @Test public void settingsAreKeptAndPrintedOnThePdfs() throws Exception {
        ui.click("Ajustes del negocio").type("Nombre del negocio", "FERRETERIA SOL").type("Teléfono", "71234567")
                .type("Dirección", "Av. Blanco Galindo 100").type("Stock mínimo", "7").click("MAYORISTA")
                .click("Mostrar gastos y dinero del propietario").click("Elegir logo");
        answer(Uri.fromFile(Seed.png(activity.getCacheDir(), "logo.png", Color.BLUE)));
        assertTrue(ui.shown().contains("Logo del negocio actualizado."));
        ui.click("Entendido").click("Guardar ajustes");
        assertTrue(ui.screen(), ui.screen().contains("FERRETERIA SOL") && ui.screen().contains("Pedido MAYORISTA")
                && ui.screen().contains("Gastos y dinero del propietario"));
        assertTrue(PhotoFiles.logoFile(activity).isFile());
        ui.click("Productos").click("Nuevo producto");
        assertEquals("7", ui.field("Stock mínimo").getText().toString());
        ui.type("Nombre", "Martillo").type("Precio mayorista", "45").type("Precio público", "50").type("Stock", "3").ok().click("Entendido");
        activity.showHome();
        ui.click("Catálogo PDF").ok();
        // Takes the first file in the pdf folder, which is expected to be the only catalog just
        // written.
        File catalog = new File(activity.getFilesDir(), "pdf").listFiles()[0];
        String page = Seed.read(catalog);
        assertTrue(page, page.contains("FERRETERIA SOL") && page.contains("71234567") && page.contains("Martillo") && page.contains("45,00"));
    }

    @Test public void localBackupIsSavedAndRestoredOverChangedData() throws Exception {
        MainActivityTest.product(activity.store, "Arroz", 5, 10, 8);
        activity.showHome();
        ui.click("Copias de seguridad").click("Guardar copia");
        File zip = new File(activity.getCacheDir(), "copia.zip");
        answer(Uri.fromFile(zip));
        assertTrue(ui.shown().contains("La copia de seguridad se guardó."));
        // After the save, the data is changed three ways: a second product, a new business name
        // and a wholesale order mode. The later restore must undo all three.
        MainActivityTest.product(activity.store, "Fideo", 5, 10, 8);
        activity.business().edit().putString("nombre", "OTRA").commit();
        ui.click("Entendido");
        activity.showHome();
        ui.click("Pedido PUBLICO").click("Cambiar a MAYORISTA");
        activity.showHome();
        ui.click("Copias de seguridad").click("Restaurar copia");
        File text = new File(activity.getCacheDir(), "notas.zip");
        // A plain text file named like a zip must be refused with the incompatible-backup message,
        // and the product count must stay at 2.
        try (FileOutputStream out = new FileOutputStream(text)) { out.write("no es una copia".getBytes()); }
        answer(Uri.fromFile(text));
        ui.click("Restaurar");
        assertTrue(ui.shown(), ui.shown().contains("No es un respaldo compatible de este sistema."));
        assertEquals(2, activity.store.countProducts());
        ui.click("Entendido").click("Restaurar copia");
        answer(Uri.fromFile(zip));
        assertTrue(ui.shown().contains("REEMPLAZARÁ"));
        ui.click("Restaurar");
        assertTrue(ui.shown().contains("Los datos se recuperaron."));
        assertTrue(ui.screen(), !ui.screen().contains("OTRA") && ui.screen().contains("Productos: 1"));
        ui.click("Entendido").click("Pedido PUBLICO");
        // The restore also brought back the retail order mode that was in effect when the backup
        // was taken.
        assertTrue(ui.screen(), ui.screen().contains("Pedido · PUBLICO"));
    }

    @Test public void driveConnectsSavesAndRestores() throws Exception {
        System.setProperty("stubs.google.account", "ana.drive@example.com");
        MainActivityTest.product(activity.store, "Arroz", 5, 10, 8);
        ui.click("Copias de seguridad").click("Conectar Google Drive");
        ui.await("Google Drive conectado con ana.drive@example.com");
        ui.click("Entendido").click("Guardar en Google Drive");
        ui.await("Respaldo completado");
        ui.click("Entendido");
        assertTrue(ui.screen(), ui.screen().contains("Último respaldo Drive (manual): "));
        MainActivityTest.product(activity.store, "Fideo", 5, 10, 8);
        ui.click("Restaurar desde Google Drive");
        ui.await("Esta operación REEMPLAZARÁ");
        // Backing out of the first replace-confirmation cancels the restore, so the second attempt
        // is what actually replaces the data and leaves one product.
        ui.dialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        ui.click("Restaurar desde Google Drive");
        ui.await("Esta operación REEMPLAZARÁ");
        ui.click("Restaurar");
        ui.await("Los datos se recuperaron.");
        assertEquals(1, activity.store.countProducts());
    }

    @Test public void automaticWorkerUploadsOnceTheIntervalHasPassed() throws Exception {
        System.setProperty("stubs.google.account", "worker.drive@example.com");
        // Sets the work timing property to 5 so the 30-minute interval can elapse during the test.
        System.setProperty("stubs.work.millisPerMinute", "5");
        ui.click("Copias de seguridad").click("Conectar Google Drive");
        ui.await("Google Drive conectado");
        ui.click("Entendido").click("Cada 30 minutos").click("Copia automática");
        // Polls up to 200 × 50 ms, about 10 seconds, until the stored kind of the last backup
        // shows an automatic upload. The assertion below then fails if it never happened.
        for (int i = 0; i < 200 && !"automática".equals(activity.getSharedPreferences("cic_drive_prefs", 0).getString("last_backup_kind", "")); i++) Thread.sleep(50);
        assertEquals("automática", activity.getSharedPreferences("cic_drive_prefs", 0).getString("last_backup_kind", ""));
        activity.showHome();
        ui.click("Copias de seguridad");
        assertTrue(ui.screen(), ui.screen().contains("Último respaldo Drive (automática): "));
        assertTrue(ui.screen().contains("Frecuencia: Cada 30 minutos"));
    }
}
