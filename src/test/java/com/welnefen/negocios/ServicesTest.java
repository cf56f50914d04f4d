/*
 * Drives MainActivity through Ui to cover the licence screen, the update check, the expense flow
 * and the notification list. Before each test StandInServer is started and a fresh activity is set
 * up. manifest writes an update manifest to a temp file and points the stubs.updates.manifest
 * property at it; ServiceRulesTest calls it too. The After hook clears the property.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.welnefen.negocios.host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Licence screen, update check, expenses and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Rebuilt for every test by launch, so no screen state carries from one test to the next.
     */
    MainActivity activity;
    Ui ui;

    @Before public void launch() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ui = new Ui(activity);
    }

    @After public void noManifest() { System.clearProperty("stubs.updates.manifest"); }

    /**
     * The name argument becomes the temp file's suffix, so callers choose the file extension as
     * well as the body.
     */
    static void manifest(String name, String body) throws Exception {
        File file = File.createTempFile("update", name);
        Files.write(file.toPath(), body.getBytes("UTF-8"));
        System.setProperty("stubs.updates.manifest", file.getPath());
    }

    @Test public void licenceScreenShowsDeviceCodeRefusesCodesAndReportsTheServer() throws Exception {
        // Sets a known ANDROID_ID before opening the screen, because the device code shown there
        // is expected to equal CommercialLicense.shortId for this activity.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ui.click("Licencia");
        assertTrue(ui.screen().contains(MainActivityTest.LICENCE));
        assertTrue(ui.screen(), ui.screen().contains("Código del equipo: " + CommercialLicense.shortId(activity)));
        // A malformed code is expected to open an invalid-code dialog. After that dialog closes,
        // the trial check runs off the main thread, hence await. The test expects an HTTP 403
        // message and a licence that is still inactive.
        ui.type("Código de licencia", "CIC1.eyJ2ZXJzaW9uIjoxfQ.AAAA").click("Activar");
        assertTrue(ui.shown().contains("código inválido"));
        ui.click("Entendido").click("Verificar prueba");
        ui.await("Servicio de prueba no disponible (HTTP 403).");
        assertFalse(CommercialLicense.status(activity).active);
    }

    @Test public void updateCheckOffersANewerVersionOrSaysUpToDate() throws Exception {
        // versionCode 2 is expected to count as newer than the running build and 1 as not newer.
        // The first manifest therefore offers an update, and the second reports that the app is up
        // to date.
        manifest(".json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"https://vendor.example/negocios-1.1.apk\",\"notes\":\"Catálogo más rápido\"}");
        ui.click("Buscar actualizaciones");
        ui.await("Versión 1.1 disponible");
        assertTrue(ui.shown().contains("Catálogo más rápido"));
        // Accepting the dialog is expected to start an activity whose data is exactly the
        // manifest's apkUrl.
        ui.ok();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://vendor.example/negocios-1.1.apk", download.getDataString());
        manifest(".json", "{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUrl\":\"https://vendor.example/negocios-1.0.apk\"}");
        ui.click("Buscar actualizaciones").await("La aplicación está al día.");
    }

    @Test public void expenseEndsOnTheLicenceMessage() {
        // Sets gastos_enabled in the business preferences and rebuilds home with showHome before
        // looking for the expenses entry. Saving a movement is then expected to stop at the
        // licence message, with no expense stored.
        activity.business().edit().putBoolean("gastos_enabled", true).commit();
        activity.showHome();
        ui.click("Gastos y dinero del propietario");
        assertTrue(ui.screen(), ui.screen().contains("El negocio debe al propietario: Bs 0,00"));
        ui.click("Registrar movimiento").type("Concepto", "Luz").type("Importe", "120").click("PERSONAL").ok();
        assertTrue(ui.shown().contains(MainActivityTest.LICENCE));
        assertTrue(activity.store.expenses().isEmpty());
    }

    @Test public void notificationsAreListedAndMarkedRead() {
        // The list is expected newest first, with unread entries marked by a dot. Opening it
        // should mark both entries read, and going back should refresh the counter to zero.
        activity.store.event("Stock bajo", "Arroz · quedan 2 unidades");
        activity.store.event("Cliente registrado", "Ana");
        activity.showHome();
        ui.click("Avisos (2)");
        assertTrue(ui.screen(), ui.screen().contains("● Cliente registrado · Ana"));
        assertTrue(ui.screen().contains("● Stock bajo · Arroz · quedan 2 unidades"));
        assertEquals(0, activity.store.unread());
        activity.onBackPressed();
        assertTrue(ui.screen().contains("Avisos (0)"));
    }
}
