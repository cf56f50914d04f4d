/*
 * Checks which update endpoints and manifests AppUpdates.fetch refuses, and with what message, and
 * that CommercialLicense turns down activation codes whose signature cannot be valid. The update
 * test feeds manifests through the stubs.updates.manifest system property, which
 * ServicesTest.manifest writes. The After hook clears that property so a manifest does not carry
 * into the next test.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.welnefen.negocios.host.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** What the update check and the licence accept and refuse. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    @After public void noManifest() { System.clearProperty("stubs.updates.manifest"); }

    /**
     * Returns the message of whatever exception fetch throws. A fetch that returns normally fails
     * the test, so each caller proves that a refusal happened and also checks its wording.
     */
    static String refusal(String endpoint) {
        try { AppUpdates.fetch(endpoint); } catch (Exception error) { return error.getMessage(); }
        throw new AssertionError("aceptada");
    }

    @Test public void updateManifestIsRefusedOutsideItsRules() throws Exception {
        StandInServer.start();
        String url = "https://vendor.example/negocios/update.json";
        // Both endpoints are refused before any manifest exists. The first only has the expected
        // host as the start of a longer host name, and the second uses plain HTTP.
        assertEquals("La dirección de actualización debe ser HTTPS y de Ejemplo Soft.", refusal("https://vendor.example.evil.test/update.json"));
        assertEquals("La dirección de actualización debe ser HTTPS y de Ejemplo Soft.", refusal("http://vendor.example/update.json"));
        // With no manifest property set yet, the endpoint passes the address rules and the test
        // expects the message saying the channel is not published.
        assertEquals("El canal de actualizaciones todavía no está publicado. Se habilitará al publicar la página oficial.", refusal(url));
        // A manifest written with a .txt suffix and holding only versionCode is expected to be
        // refused as invalid version information.
        ServicesTest.manifest(".txt", "{\"versionCode\":2}");
        assertEquals("El servidor no entregó información de versiones válida.", refusal(url));
        // Notes of 33000 characters make the body large enough to be refused as too large.
        ServicesTest.manifest(".json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"https://vendor.example/a.apk\",\"notes\":\"" + "x".repeat(33000) + "\"}");
        assertEquals("Respuesta de actualización demasiado grande.", refusal(url));
        // This apkUrl has .apk only inside its query string while its path ends in .zip, and the
        // test expects it to be refused as not an APK.
        ServicesTest.manifest(".json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"https://vendor.example/a.zip?x=.apk\"}");
        assertEquals("La dirección indicada no es una APK.", refusal(url));
        // A subdomain host with a query after .apk is accepted. The expected notes text is not in
        // this manifest, so fetch is expected to supply it when notes is absent.
        ServicesTest.manifest(".json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"https://cdn.vendor.example/a.apk?v=2\"}");
        assertEquals("Correcciones y mejoras de estabilidad.", AppUpdates.fetch(url).notes);
    }

    @Test public void licenceNeedsValidationAndRefusesForgedCodes() {
        Context context = RuntimeEnvironment.getApplication();
        CommercialLicense.Status status = CommercialLicense.status(context);
        assertTrue(status.needsValidation);
        assertFalse(status.active);
        // Builds a well-formed payload for this device's id, encoded as URL-safe Base64 without
        // padding or line breaks, so that the only thing wrong with the code is its signature.
        String payload = Base64.encodeToString(("{\"version\":1,\"type\":\"PERMANENT\",\"device\":\"" + CommercialLicense.deviceId(context) + "\",\"serial\":\"ABCD-1\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Seventy zero bytes serve as the signature. The CIC1 code with that signature, the same
        // code with a CIC2 prefix, and a code with no signature part are all expected to be
        // refused, and the status must stay not permanent.
        String signature = Base64.encodeToString(new byte[70], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertFalse(CommercialLicense.activate(context, "CIC1." + payload + "." + signature));
        assertFalse(CommercialLicense.activate(context, "CIC2." + payload + "." + signature));
        assertFalse(CommercialLicense.activate(context, "CIC1." + payload));
        assertFalse(CommercialLicense.status(context).permanent);
    }
}
