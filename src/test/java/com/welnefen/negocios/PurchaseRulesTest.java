package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.welnefen.negocios.host.PickedDocuments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How supplier invoices are parsed and merged, how repeated documents are found, and import rules. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {
    static final String HEADER = "ITEM DESCRIPCION PRESENTACION CANTIDAD P.UNIT TOTAL";

    /** Each word of each line as an OCR cell, laid out as a monospaced page would be. */
    static List<SupplierInvoiceParser.Cell> cells(String... lines) {
        List<SupplierInvoiceParser.Cell> out = new ArrayList<>();
        for (int y = 0; y < lines.length; y++) {
            java.util.regex.Matcher word = java.util.regex.Pattern.compile("\\S+").matcher(lines[y]);
            while (word.find()) out.add(new SupplierInvoiceParser.Cell(word.group(), 20 + word.start() * 18, 40 + y * 44, word.group().length() * 18, 30));
        }
        return out;
    }

    @Test public void parserFindsTheTableAndReadsPackagesDiscountsTotalsAndGaps() {
        assertEquals(6, SupplierInvoiceParser.findTableHeader(cells(HEADER)).size());
        SupplierInvoiceParser.Result none = SupplierInvoiceParser.parse(cells("ACEITE FINO caja 2 120,00 240,00"));
        assertTrue(none.tableHeader.isEmpty() && none.rows.isEmpty());

        SupplierInvoiceParser.Result units = SupplierInvoiceParser.parse(cells(HEADER, "1 ACEITE FINO caja 2 12 unidades 120,00 240,00", "2 ARROZ GRANO bolsa 5 45,50 227,50", "TOTAL 467,50"));
        assertEquals(2, units.rows.get(0).packages);
        assertEquals(12, units.rows.get(0).perPackage);
        assertEquals(46750, units.totalCents);

        String columns = "CANT  UNIDAD   DESCRIPCION                  P.UNIT   DESC     TOTAL";
        SupplierInvoiceParser.Result discount = SupplierInvoiceParser.parse(cells(columns,
                "2     CAJA     ACEITE FINO                  120,00   24,00    216,00",
                "5     BOLSA    ARROZ GRANO DE ORO            45,50    0,00    227,50", "SUBTOTAL 467,50", "DESCUENTO 24,00", "TOTAL 443,50"));
        assertEquals(2400, discount.rows.get(0).discountCents);
        assertEquals(21600, discount.rows.get(0).totalCents);
        assertEquals(46750, discount.subtotalCents);
        assertEquals(2400, discount.discountCents);
        assertEquals(44350, discount.totalCents);

        SupplierInvoiceParser.Result missing = SupplierInvoiceParser.parse(cells("CANT  UNIDAD   DESCRIPCION                  P.UNIT     TOTAL",
                "2     CAJA     ACEITE FINO", "5     BOLSA    ARROZ GRANO DE ORO            45,50    227,50", "TOTAL 227,50"));
        assertTrue(missing.rows.get(0).priceMissing && missing.rows.get(0).needsReview);
        assertEquals(0, missing.rows.get(0).totalCents);

        SupplierInvoiceParser.Result repeated = SupplierInvoiceParser.parse(cells(HEADER, "1 ACEITE FINO caja 2 120,00 240,00",
                "2 ARROZ GRANO bolsa 5 45,50 227,50", "2 ARROZ GRANO bolsa 5 45,50 227,50", "3 FIDEO CORTO paquete 3 30,00 90,00", "TOTAL 557,50"));
        assertEquals(3, repeated.rows.size());
        assertEquals(1, repeated.duplicateRows);
    }

    @Test public void moneyAndPhotographsMerge() {
        assertEquals(125000, SupplierInvoiceParser.moneyCents("1.250,00"));
        assertEquals(125000, SupplierInvoiceParser.moneyCents("1,250.00"));
        assertEquals(4550, SupplierInvoiceParser.moneyCents("45,5"));
        assertEquals(1200, SupplierInvoiceParser.moneyCents("Bs 12"));
        assertEquals(0, SupplierInvoiceParser.moneyCents("abc"));
        SupplierInvoiceParser.Result first = SupplierInvoiceParser.parse(cells(HEADER, "1 ACEITE FINO caja 2 120,00 240,00", "2 ARROZ GRANO bolsa 5 45,50 227,50"));
        SupplierInvoiceParser.Result second = SupplierInvoiceParser.parse(cells(HEADER, "2 ARROZ GRANO bolsa 5 45,50 227,50", "3 FIDEO CORTO paquete 3 30,00 90,00", "TOTAL 557,50"));
        SupplierInvoiceParser.Result merged = SupplierInvoiceParser.mergePhotographs(Arrays.asList(first, second));
        assertEquals(3, merged.rows.size());
        assertEquals(2, merged.rows.get(2).sourcePage);
        assertEquals(55750, merged.totalCents);
        assertThrows(IllegalArgumentException.class, () -> SupplierInvoiceParser.mergePhotographs(new ArrayList<>()));
    }

    @Test public void attachmentNamesTypesAndRepeatedPhotoBundles() throws Exception {
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class, () -> PurchaseFiles.file(context, "../purchase_0f8fad5b-d9cb-469f-a165-70867728950e.pdf"));
        assertThrows(IllegalArgumentException.class, () -> PurchaseFiles.file(context, "purchase_0F8FAD5B-D9CB-469F-A165-70867728950E.pdf"));
        assertEquals("purchase_0f8fad5b-d9cb-469f-a165-70867728950e.xlsx", PurchaseFiles.file(context, "purchase_0f8fad5b-d9cb-469f-a165-70867728950e.xlsx").getName());
        File photo = Seed.png(context.getCacheDir(), "FOTO.PNG", android.graphics.Color.RED), other = Seed.png(context.getCacheDir(), "otra.png", android.graphics.Color.BLUE);
        File text = new File(context.getCacheDir(), "nota.txt");
        Files.write(text.toPath(), new byte[]{6});
        assertEquals("png", PurchaseFiles.extension(context, PickedDocuments.uri(photo)));
        assertEquals("Por ahora se admiten facturas PDF, imágenes JPG/PNG y archivos Excel .xlsx.",
                assertThrows(IllegalArgumentException.class, () -> PurchaseFiles.extension(context, PickedDocuments.uri(text))).getMessage());

        Store store = new Store(context);
        List<Uri> bundle = Arrays.asList(PickedDocuments.uri(photo), PickedDocuments.uri(other));
        String name = PurchaseFiles.copyPhotosAsPdf(context, bundle);
        assertEquals(2, Seed.pages(PurchaseFiles.file(context, name)));
        assertEquals(0, PurchaseFiles.duplicatePhotoBundle(context, bundle, store));
        android.content.ContentValues purchase = new android.content.ContentValues();
        purchase.put("supplier", ""); purchase.put("supplier_key", ""); purchase.put("source_file", name); purchase.put("created", 1L);
        long id = store.getWritableDatabase().insertOrThrow("supplier_purchases", null, purchase);
        assertEquals(id, PurchaseFiles.duplicatePhotoBundle(context, bundle, store));
        assertEquals(0, PurchaseFiles.duplicatePhotoBundle(context, Arrays.asList(PickedDocuments.uri(other), PickedDocuments.uri(photo)), store));
        assertEquals(0, PurchaseFiles.duplicatePurchase(context, PickedDocuments.uri(photo), store));
        PurchaseFiles.delete(context, name);
        assertEquals(0, PurchaseFiles.duplicatePhotoBundle(context, bundle, store));
        store.close();
    }

    @Test public void importKeepsAbsentColumnsAndReconcilesStockWithLots() {
        Store store = new Store(RuntimeEnvironment.getApplication());
        Store.Product rice = MainActivityTest.product(store, "Arroz", 10, 10, 8);
        rice.supplier = "Molinos"; rice.stock = 10; store.saveProduct(rice);
        Store.Product row = new Store.Product();
        row.code = "gen-001"; row.name = "arroz"; row.category = "general"; row.stock = 4; row.retail = 12;
        boolean[] present = {true, true, true, false, false, false, true, true, false, false};
        assertEquals(1, store.importProducts(new ArrayList<>(Arrays.asList(row)), present)[1]);
        Store.Product after = store.getProduct(rice.id);
        assertEquals("Molinos", after.supplier);
        assertEquals(8.0, after.wholesale, 0);
        assertEquals(12.0, after.retail, 0);
        assertEquals(4, after.stock);
        assertEquals(16.0, store.previewFifoCost(rice.id, 4).cost, 0.001);
        row.stock = 6;
        store.importProducts(new ArrayList<>(Arrays.asList(row)), present);
        assertEquals(4 * 4 + 2 * 4, store.previewFifoCost(rice.id, 6).cost, 0.001);
        row.stock = 1; row.category = "Bebidas";
        assertTrue(StoreRulesTest.message(() -> store.importProducts(new ArrayList<>(Arrays.asList(row)), present)).startsWith("La categoría"));
        assertEquals(6, store.getProduct(rice.id).stock);
        store.close();
    }
}
