package com.welnefen.negocios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/** Profit allocation, quote edit rules and what PdfContentProvider serves. */
@RunWith(RobolectricTestRunner.class)
public class PdfRulesTest {
    @Test public void discountsAreSharedByLargestRemainder() {
        assertArrayEquals(new long[]{34, 33, 33}, ProfitLedger.distribute(new long[]{100, 100, 100}, 100));
        assertArrayEquals(new long[]{1, 2}, ProfitLedger.distribute(new long[]{100, 200}, 3));
        assertArrayEquals(new long[]{0, 0}, ProfitLedger.distribute(new long[]{0, 0}, 50));
        assertArrayEquals(new long[]{100, 200}, ProfitLedger.distribute(new long[]{100, 200}, 999));
        assertThrows(IllegalArgumentException.class, () -> ProfitLedger.distribute(new long[]{-1}, 1));
    }

    static Store.Doc sale(long created, String discount, double... prices) {
        Store.Doc d = new Store.Doc();
        d.type = Store.SALE; d.mode = Store.RETAIL; d.discount = discount; d.created = created; d.number = "PRO-" + created; d.clientName = "";
        for (double price : prices) { Store.Line l = new Store.Line(); l.qty = 1; l.price = price; l.cost = 1; l.costFixed = true; d.lines.add(l); }
        return d;
    }

    @Test public void historyRowsInferTheDiscountAndSkipOlderOrOtherDocuments() {
        Store.Doc quote = sale(50, "NONE", 9);
        quote.type = Store.QUOTE;
        List<ProfitLedger.Row> rows = ProfitLedger.fromHistory(Arrays.asList(sale(10, "P10", 30, 70), sale(5, "NONE", 9), quote, sale(20, "BS5", 2)), 10);
        assertEquals(3, rows.size());
        assertEquals(20, rows.get(0).soldAt);
        assertEquals(200, rows.get(0).discountCents);
        assertEquals(0, rows.get(0).netCents);
        assertEquals(-100, rows.get(0).profitCents);
        assertEquals(300, rows.get(1).discountCents);
        assertEquals(700, rows.get(2).discountCents);
        assertEquals(6300, rows.get(2).netCents);
        assertFalse(rows.get(2).estimatedCost);
    }

    @Test public void quoteEditsOnlyForOpenQuotesAndSeeEveryChange() {
        Store store = new Store(RuntimeEnvironment.getApplication());
        Store.Product p = MainActivityTest.product(store, "Arroz", 10, 10, 8);
        long quote = Seed.doc(store, Store.QUOTE, "COT-0001", p.id);
        long sale = Seed.doc(store, Store.SALE, "PRO-0001", p.id);
        assertEquals("Esta cotización no puede editarse.", StoreRulesTest.message(() -> store.startQuoteEdit(sale)));
        Store.Doc edit = store.startQuoteEdit(quote);
        assertFalse(store.quoteEditHasChanges(edit.id));
        store.setDiscount(edit.id, "P5");
        assertTrue(store.quoteEditHasChanges(edit.id));
        store.setDiscount(edit.id, "NONE");
        store.changeQuantity(edit.id, p.id, 3);
        assertTrue(store.quoteEditHasChanges(edit.id));
        store.discardQuoteEdit(edit.id);
        assertEquals("No existe una edición de cotización activa.", StoreRulesTest.message(() -> store.discardQuoteEdit(edit.id)));
        assertNull(store.getDoc(edit.id));
        assertEquals(2, store.getDoc(quote).lines.get(0).qty);
        store.getWritableDatabase().execSQL("UPDATE docs SET converted_to=? WHERE id=?", new Object[]{sale, quote});
        assertEquals("Esta cotización no puede editarse.", StoreRulesTest.message(() -> store.startQuoteEdit(quote)));
        store.close();
    }

    @Test public void providerServesOnlyItsNamesAndOnlyForReading() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf");
        dir.mkdirs();
        for (String name : new String[]{"PRO-0042.pdf", "PRO-42.pdf", "CATALOGO-1234567890.pdf", "GANANCIAS-1234567890123.pdf", "Abono_PRO-0001_7.pdf", "Informe_Cobros_20261216_2115.pdf", "notas.pdf"})
            assertTrue(new File(dir, name).createNewFile());
        for (String name : new String[]{"PRO-0042.pdf", "CATALOGO-1234567890.pdf", "GANANCIAS-1234567890123.pdf", "Abono_PRO-0001_7.pdf", "Informe_Cobros_20261216_2115.pdf"})
            resolver.openInputStream(PdfContentProvider.uri(new File(dir, name))).close();
        for (String name : new String[]{"PRO-42.pdf", "notas.pdf", "COT-0009.pdf"})
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(PdfContentProvider.uri(new File(dir, name))));
        Uri served = PdfContentProvider.uri(new File(dir, "PRO-0042.pdf"));
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(served));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://com.welnefen.negocios.pdf/x/PRO-0042.pdf")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(PdfContentProvider.receiptUri(new File("purchase_x.pdf"))));
        assertEquals("application/pdf", resolver.getType(served));
        assertNull(resolver.query(PdfContentProvider.uri(new File(dir, "notas.pdf")), null, null, null, null));
    }
}
