package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** History, quote edits, reports and catalog: each writes a PDF offered through PdfContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class PdfJobsTest {
    MainActivity activity;
    Ui ui;
    Store.Product rice, noodles;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ui = new Ui(activity);
        rice = MainActivityTest.product(activity.store, "Arroz", 20, 12.5, 10);
        noodles = MainActivityTest.product(activity.store, "Fideo", 20, 7, 6);
    }

    File pdf(String name) { return new File(new File(activity.getFilesDir(), "pdf"), name); }

    @Test public void historyListsDocumentsAndSharesTheirPdf() throws Exception {
        Seed.doc(activity.store, Store.QUOTE, "COT-0001", rice.id);
        Seed.paidSale(activity.store, "PRO-0001", rice.id, noodles.id);
        activity.showHome();
        ui.click("Historial");
        assertTrue(ui.screen(), ui.screen().contains("COT-0001 · Luis Rojas · Bs 25,00 · vigente"));
        ui.click("PRO-0001");
        assertTrue(ui.shown(), ui.shown().contains("GEN-002 · Fideo · 2 × Bs 7,00 = Bs 14,00"));
        ui.click("PDF").click("Compartir");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welnefen.negocios.pdf/PRO-0001.pdf", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);
        String page = Seed.read(pdf("PRO-0001.pdf"));
        assertTrue(page, page.contains("PRO-0001") && page.contains("Luis Rojas") && page.contains("39,00"));
    }

    @Test public void quoteEditAsksBeforeLeavingAndSavingOrConvertingIsGated() {
        long quote = Seed.doc(activity.store, Store.QUOTE, "COT-0001", rice.id);
        activity.showHistory();
        ui.click("COT-0001").click("Editar cotización");
        assertTrue(ui.screen().contains("Editando cotización COT-0001"));
        activity.onBackPressed();
        assertEquals(1, activity.store.history().size());
        ui.click("Historial").click("COT-0001").click("Editar cotización").click("GEN-001 · Arroz").type("Cantidad", "5").ok();
        activity.onBackPressed();
        assertTrue(ui.shown().contains("Los cambios de esta cotización no se guardaron."));
        ui.click("Seguir editando").click("Guardar cotización");
        assertTrue(ui.shown().contains(MainActivityTest.LICENCE));
        ui.click("Entendido").click("Convertir en venta").ok();
        assertTrue(ui.shown().contains(MainActivityTest.LICENCE));
        ui.click("Entendido").click("Cancelar").click("Descartar cambios");
        assertEquals(2, activity.store.getDoc(quote).lines.get(0).qty);
        ui.click("COT-0001").click("Convertir en venta").ok();
        assertTrue(ui.shown().contains(MainActivityTest.LICENCE));
    }

    @Test public void creditReceiptAndCollectionsReportAreWritten() throws Exception {
        MainActivityTest.seedCreditSale(activity.store);
        activity.showAccounts();
        ui.click("PRO-0001").click("Pago ");
        assertTrue(ui.shown().contains("Abono_PRO-0001_1.pdf"));
        String receipt = Seed.read(pdf("Abono_PRO-0001_1.pdf"));
        assertTrue(receipt, receipt.contains("PRO-0001") && receipt.contains("20,00"));
        ui.click("Cerrar").click("Informe de cobros");
        File report = new File(activity.getFilesDir(), "pdf").listFiles((dir, name) -> name.startsWith("Informe_Cobros_"))[0];
        assertTrue(Seed.pages(report) >= 1);
        assertTrue(Seed.read(report).contains("80,00"));
    }

    @Test public void profitReportSumsThePeriodsSales() throws Exception {
        Seed.paidSale(activity.store, "PRO-0001", rice.id, noodles.id);
        activity.showHome();
        ui.click("Informe de ganancias").click("Hoy");
        String summary = ui.shown();
        assertTrue(summary, summary.contains("Hoy: 2 partidas · neto Bs 39,00 · costo Bs 16,00 · ganancia Bs 23,00"));
        File report = new File(activity.getFilesDir(), "pdf").listFiles((dir, name) -> name.startsWith("GANANCIAS-"))[0];
        String page = Seed.read(report);
        assertTrue(page, page.contains("Arroz") && page.contains("23,00"));
    }

    @Test public void catalogOfACategoryAndAnEmptyOne() throws Exception {
        activity.store.saveCategory("Bebidas", "BEB");
        activity.showHome();
        ui.click("Catálogo PDF").click("Bebidas").ok();
        assertTrue(ui.shown().contains("No hay productos para este catálogo."));
        ui.click("Entendido").click("Catálogo PDF").click("General").click("MAYORISTA").ok();
        assertTrue(ui.shown(), ui.shown().contains("General · 2 productos"));
        File catalog = new File(activity.getFilesDir(), "pdf").listFiles((dir, name) -> name.startsWith("CATALOGO-"))[0];
        String page = Seed.read(catalog);
        assertTrue(page, page.contains("Fideo") && page.contains("10,00"));
    }
}
