/*
 * Renders profit rows into a PDF in the app's "pdf" folder and returns the file. Grand totals are
 * summed before drawing so that every detail page can repeat them in its footer. Rows flow across
 * pages, three text lines each, and a final page restates the totals and ranks up to fifteen
 * products by summed profit. The PdfDocument is closed whether writing succeeds or fails.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ProfitReportPdf {
    /**
     * These are A4 dimensions in PDF points.
     */
    private static final int W = 595, H = 842;
    private static final Locale ES = new Locale("es", "BO");

    private ProfitReportPdf() {}

    /**
     * Every drawing helper builds a new Paint from size, weight and colour on each call.
     */
    private static Paint paint(float size, boolean bold, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }
    private static void txt(Canvas c, String s, float x, float y, float size, boolean bold, int color) {
        if (s != null) c.drawText(s, x, y, paint(size, bold, color));
    }
    /**
     * Text is right-aligned so that it ends at x, and is always drawn in black.
     */
    private static void right(Canvas c, String s, float x, float y, float size, boolean bold) {
        Paint paint = paint(size, bold, 0xff000000);
        c.drawText(s, x - paint.measureText(s), y, paint);
    }
    /**
     * Characters are dropped from the end until the text measures within width at 9pt, and an
     * ellipsis is appended if anything was removed. A null value comes back as a lone ellipsis.
     */
    private static String fit(String value, int width) {
        String s = value == null ? "" : value;
        Paint paint = paint(9f, false, 0xff000000);
        while (s.length() > 1 && paint.measureText(s) > width) s = s.substring(0, s.length() - 1);
        return s.equals(value) ? s : s + "…";
    }
    /**
     * Cents are shown with two decimals in the es-BO locale; for example, 12345 becomes 123 units
     * and 45 cents, using that locale's decimal separator.
     */
    private static String amount(long cents) {
        return String.format(ES, "%.2f", cents / 100d);
    }

    public static File create(Context context, List<ProfitLedger.Row> rows, String range) throws IOException {
        File dir = new File(context.getFilesDir(), "pdf");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta de informes");
        File output = new File(dir, "GANANCIAS-" + System.currentTimeMillis() + ".pdf");
        PdfDocument document = new PdfDocument();
        int page = 0;
        int row = 0;
        long totalNet = 0;
        long totalCost = 0;
        long totalDiscount = 0;
        long totalProfit = 0;
        for (ProfitLedger.Row item : rows) {
            totalNet += item.netCents; totalCost += item.costCents;
            totalDiscount += item.discountCents; totalProfit += item.profitCents;
        }
        try {
            // The do-while produces at least one detail page, with headings and totals, even when
            // rows is empty.
            do {
                page++;
                PdfDocument.Page canvasPage = document.startPage(new PdfDocument.PageInfo.Builder(W, H, page).create());
                Canvas c = canvasPage.getCanvas();
                c.drawColor(0xffffffff);
                txt(c, "GANANCIAS POR PRODUCTO", 36, 40, 17, true, 0xff000000);
                txt(c, "Período: " + range + "  |  " + rows.size() + " partidas de ventas", 36, 58, 10, false, 0xff54647a);
                txt(c, "Uso privado del propietario · ventas registradas, no necesariamente cobradas", 36, 73, 9, false, 0xff54647a);
                int y = 102;
                txt(c, "Venta / producto", 36, y, 9, true, 0xff000000);
                right(c, "Cantidad", 356, y, 9, true);
                right(c, "Vendido", 427, y, 9, true);
                right(c, "Costo", 496, y, 9, true);
                right(c, "Ganancia", 559, y, 9, true);
                y += 17;
                // A row fits while y + 48 < 756. Starting at 119 and stepping 46 places rows at
                // 119, 165, … 671, so each page holds 13 before the footer area.
                while (row < rows.size() && y + 48 < H - 86) {
                    ProfitLedger.Row item = rows.get(row++);
                    txt(c, fit(item.name, 283), 36, y, 9, true, 0xff000000);
                    right(c, String.valueOf(item.quantity), 356, y, 9, false);
                    right(c, amount(item.netCents), 427, y, 9, false);
                    right(c, amount(item.costCents), 496, y, 9, false);
                    right(c, amount(item.profitCents), 559, y, 9, true);
                    txt(c, fit((item.document == null ? "" : item.document) + " · "
                            + new SimpleDateFormat("dd/MM/yyyy", ES).format(new Date(item.soldAt))
                            + " · " + (item.client == null ? "" : item.client), 490), 36, y + 13, 8, false, 0xff54647a);
                    // Unit price and cost go through toCents so they are rounded and formatted
                    // like the other amounts.
                    String detail = "Precio/u " + amount(ProfitLedger.toCents(item.unitPrice))
                            + "  ·  Costo FIFO/u " + amount(ProfitLedger.toCents(item.unitCost))
                            + (item.discountCents > 0 ? "  ·  Desc. " + amount(item.discountCents) : "")
                            + (item.estimatedCost ? "  ·  COSTO ESTIMADO" : "");
                    txt(c, detail, 36, y + 26, 8, false, 0xff54647a);
                    y += 46;
                }
                // The footer shows the grand totals of all rows, not subtotals for the page.
                c.drawRect(36, H - 72, W - 36, H - 71, paint(1f, false, 0xffcad2dd));
                txt(c, "Total vendido: " + amount(totalNet) + " Bs", 36, H - 52, 9, true, 0xff000000);
                txt(c, "Costo: " + amount(totalCost) + " Bs   Desc.: " + amount(totalDiscount) + " Bs", 36, H - 37, 9, false, 0xff000000);
                right(c, "Ganancia bruta: " + amount(totalProfit) + " Bs", W - 36, H - 52, 10, true);
                txt(c, "No descuenta gastos ni impuestos. Pág. " + page, 36, H - 16, 8, false, 0xff54647a);
                document.finishPage(canvasPage);
            } while (row < rows.size());

            // Profit is grouped by productId and name, so one id recorded under two names appears
            // as two ranking entries.
            Map<String, Long> byProduct = new HashMap<>();
            for (ProfitLedger.Row item : rows) {
                String product = item.name == null ? "Producto sin nombre" : item.name;
                String key = item.productId + "|" + product;
                Long previous = byProduct.get(key);
                byProduct.put(key, (previous == null ? 0L : previous.longValue()) + item.profitCents);
            }
            List<Map.Entry<String, Long>> ranking = new ArrayList<>(byProduct.entrySet());
            // Entries are sorted by highest summed profit first; equal values keep the HashMap's
            // iteration order.
            ranking.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));

            PdfDocument.Page summaryPage = document.startPage(
                    new PdfDocument.PageInfo.Builder(W, H, ++page).create());
            Canvas summary = summaryPage.getCanvas();
            summary.drawColor(0xffffffff);
            txt(summary, "RESUMEN Y RANKING DE RENTABILIDAD", 36, 42, 16, true, 0xff000000);
            txt(summary, "Período: " + range + "  ·  " + rows.size() + " partidas vendidas", 36, 61, 10, false, 0xff54647a);

            int summaryY = 91;
            txt(summary, "Venta neta registrada: " + amount(totalNet) + " Bs", 36, summaryY, 12, true, 0xff000000);
            summaryY += 20;
            txt(summary, "Costo total FIFO: " + amount(totalCost) + " Bs", 36, summaryY, 11, false, 0xff000000);
            summaryY += 20;
            txt(summary, "Descuentos atribuidos: " + amount(totalDiscount) + " Bs", 36, summaryY, 11, false, 0xff000000);
            summaryY += 26;
            txt(summary, "Ganancia bruta: " + amount(totalProfit) + " Bs", 36, summaryY, 13, true, 0xff17613b);

            summaryY += 36;
            txt(summary, "Productos con mayor ganancia bruta", 36, summaryY, 12, true, 0xff000000);
            summaryY += 25;
            int limit = Math.min(ranking.size(), 15);
            for (int index = 0; index < limit; index++) {
                Map.Entry<String, Long> entry = ranking.get(index);
                String name = entry.getKey();
                // The id prefix is cut at the first '|'. The id part is numeric, so any bar inside
                // the product name survives.
                int separator = name.indexOf('|');
                if (separator >= 0) name = name.substring(separator + 1);
                txt(summary, (index + 1) + ". " + fit(name, 397), 36, summaryY,
                        10, false, 0xff000000);
                right(summary, amount(entry.getValue()) + " Bs", W - 36, summaryY,
                        10, true);
                // Entries start at 218 and step 29, so the fifteenth sits at 624, above the notes
                // at H - 107.
                summaryY += 29;
            }

            summaryY = H - 107;
            txt(summary, "Los importes son ventas confirmadas, no cobros recibidos.",
                    36, summaryY, 9, false, 0xff54647a);
            txt(summary, "La ganancia bruta no contempla gastos generales ni impuestos.",
                    36, summaryY + 15, 9, false, 0xff54647a);
            txt(summary, "Informe privado. Pág. " + page, 36, H - 16, 8, false, 0xff54647a);
            document.finishPage(summaryPage);

            // The file is written only after every page is finished; close in the finally block
            // releases the document either way.
            try (FileOutputStream out = new FileOutputStream(output)) { document.writeTo(out); }
        } finally {
            document.close();
        }
        return output;
    }
}
