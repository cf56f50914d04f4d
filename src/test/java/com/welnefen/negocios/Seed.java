package com.welnefen.negocios;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Data that a licensed shop would have made, written straight into the database, and PDF reading. */
final class Seed {
    private Seed() {}

    /** A quote or sale for Luis with one line per product id, each at qty 2 and the product's retail price. */
    static long doc(Store store, String type, String number, long... products) {
        SQLiteDatabase d = store.getWritableDatabase();
        ContentValues doc = new ContentValues();
        doc.put("number", number); doc.put("type", type); doc.put("mode", Store.RETAIL); doc.put("client_name", "Luis Rojas");
        doc.put("created", System.currentTimeMillis()); doc.put("updated", System.currentTimeMillis());
        long id = d.insertOrThrow("docs", null, doc);
        for (long productId : products) {
            Store.Product p = store.getProduct(productId);
            ContentValues line = new ContentValues();
            line.put("doc_id", id); line.put("product_id", p.id); line.put("code", p.code); line.put("name", p.name);
            line.put("qty", 2); line.put("price", p.retail); line.put("cost", p.cost); line.put("cost_fixed", 1);
            d.insertOrThrow("lines", null, line);
        }
        return id;
    }

    /** A sale paid in cash. */
    static long paidSale(Store store, String number, long... products) {
        long id = doc(store, Store.SALE, number, products);
        CreditLedger.Plan plan = new CreditLedger.Plan();
        plan.mode = CreditLedger.PAID; plan.method = CreditLedger.CASH;
        plan.initialCents = Math.round(store.getDoc(id).total() * 100);
        CreditLedger.register(store.getWritableDatabase(), id, plan.initialCents, plan);
        return id;
    }

    /** A picture of one colour, written as PNG into the folder under this name. */
    static File png(File folder, String name, int color) throws Exception {
        File file = new File(folder, name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    static int pages(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) { return document.getNumberOfPages(); }
    }

    /** What tesseract reads on the PDF's first page, as a person would see it. */
    static String read(File pdf) throws Exception {
        File png = File.createTempFile("page", ".png");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            javax.imageio.ImageIO.write(new PDFRenderer(document).renderImageWithDPI(0, 144), "png", png);
        }
        Process ocr = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "spa").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String text = new String(ocr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        ocr.waitFor();
        png.delete();
        return text;
    }
}
