/*
 * Renders a quotation or proforma as an A4 PDF and saves it as filesDir/pdf/<number>.pdf. create
 * reads the business header from the "negocio" preferences. For proformas it also loads the credit
 * account and its initial payment from a Store. It then draws pages in a loop, repeating the
 * header, client block and table header on each page and filling item rows up to a vertical limit.
 * The page holding the last item gets the totals and, when an account exists, the payment panel.
 * With more than two dues, an extra schedule page follows, and the panel cites it as page+1.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Genera cotizaciones y proformas en PDF tamaño A4. */
public final class PdfMaker {
    /**
     * A4 page size in PostScript points; every coordinate below is in this 595 by 842 space, with
     * the 40–555 margins used throughout.
     */
    private static final int W = 595;
    private static final int H = 842;
    /**
     * Used for upper- and lower-casing, date formatting and the number format of money amounts.
     */
    private static final Locale ES = new Locale("es", "BO");

    private PdfMaker() {
    }

    private static final int ACCENT = 0xFF284E7A;
    private static final int INK = 0xFF202B38;
    private static final int SOFT = 0xFF647286;
    private static final int RULE = 0xFFBAC5D1;

    /**
     * A fresh Paint is built on every call. Fills reuse it with size 1, where the text size has no
     * effect.
     */
    private static Paint paint(int size, boolean bold, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    private static void label(Canvas canvas, String text, float x, float y, int size, boolean bold, int color) {
        if (text == null || text.isEmpty()) return;
        canvas.drawText(text, x, y, paint(size, bold, color));
    }

    private static void line(Canvas canvas, float x1, float y, float x2, int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color); paint.setStrokeWidth(width); canvas.drawLine(x1, y, x2, y, paint);
    }

    /**
     * Returns the trimmed text if it fits. Otherwise it drops characters from the end until text
     * plus "…" fits, stopping at one character, so very narrow widths can still overflow. Null
     * gives "".
     */
    private static String fit(String text, float width, int size, boolean bold) {
        if (text == null) return "";
        String value = text.trim();
        Paint paint = paint(size, bold, INK);
        if (paint.measureText(value) <= width) return value;
        while (value.length() > 1 && paint.measureText(value + "…") > width) value = value.substring(0, value.length() - 1);
        return value + "…";
    }

    private static String money(double value) {
        return String.format(ES, "%.2f", value);
    }

    /**
     * Converts cents to units before formatting, e.g. 12345 cents becomes 123.45 with two
     * decimals.
     */
    private static String moneyCents(long cents) {
        return money(cents / 100.0);
    }

    private static String date(long value) {
        return new SimpleDateFormat("dd/MM/yyyy", ES).format(new Date(value));
    }

    /**
     * Picks the first payment whose note is exactly "Pago inicial", or null when none has that
     * note.
     */
    private static CreditLedger.Payment initialPayment(Store store, long id) {
        for (CreditLedger.Payment payment : CreditLedger.payments(store, id)) {
            if ("Pago inicial".equals(payment.note)) return payment;
        }
        return null;
    }

    /**
     * Panel height depends on the sale: 104 for cash, 142 for credit with exactly two dues (two
     * installment rows), and 119 for other credit cases. Top must leave that much room above the
     * page footer.
     */
    private static void paymentPanel(Canvas canvas, Store store, CreditLedger.Account account,
                                     CreditLedger.Payment first, float top, int calendarPage) {
        boolean credit = "CREDITO".equals(account.mode);
        boolean mixed = first != null && "COMBINADO".equals(first.method);
        float h = credit ? (account.dues.size() == 2 ? 142 : 119) : 104;
        Paint box = paint(1, false, 0xFFF4F7FB);
        canvas.drawRoundRect(new RectF(40, top, 555, top + h), 7, 7, box);
        label(canvas, "CONDICIÓN DE VENTA Y PAGO", 51, top + 17, 10, true, INK);
        right(canvas, credit ? "CRÉDITO" : "CONTADO", 543, top + 17, 10, true, ACCENT);
        line(canvas, 51, top + 23, 543, RULE, .55f);
        label(canvas, credit ? "Abono inicial" : "Pago recibido", 51, top + 39, 9, false, SOFT);
        right(canvas, "Bs " + moneyCents(account.initialCents), 260, top + 39, 10, true, INK);
        label(canvas, "Medio de pago", 283, top + 39, 9, false, SOFT);
        right(canvas, first == null ? "Sin abono" : first.method, 543, top + 39, 10, true, INK);
        label(canvas, "Fecha de pago", 51, top + 58, 9, false, SOFT);
        right(canvas, first == null ? "—" : date(first.at), 260, top + 58, 9, true, INK);
        label(canvas, "Estado al emitir", 283, top + 58, 9, false, SOFT);
        // Credit with some initial payment shows partial, credit without one shows pending, and
        // non-credit is always shown as paid.
        String state = credit ? (account.initialCents > 0 ? "PAGO PARCIAL" : "PENDIENTE") : "PAGADO";
        right(canvas, state, 543, top + 58, 9, true, INK);
        if (mixed) {
            // Only for combined payments. Periods in the breakdown become commas, and the line is
            // cut to the 485-point panel width.
            String breakdown = CreditLedger.paymentBreakdown(store, first.id).replace('.', ',');
            label(canvas, fit("Desglose: " + breakdown, 485, 8, false), 51, top + 75, 8, false, SOFT);
        }
        // The balance at issue time is the total minus the initial payment, e.g. 50000 − 20000 =
        // 30000 cents, shown as 300 with two decimals.
        long pending = account.totalCents - account.initialCents;
        label(canvas, "SALDO PENDIENTE AL EMITIR", 51, top + 93, 11, true, INK);
        right(canvas, "Bs " + moneyCents(pending), 543, top + 93, 13, true, ACCENT);
        // One due gets a summary line, two dues get rows at top+110 and top+126, and more than two
        // only point to the schedule page. Zero dues print nothing here.
        if (credit) {
            if (account.dues.size() == 1) label(canvas, "Vence: " + date(account.dues.get(0).date) + "  ·  Cuota: Bs " + moneyCents(account.dues.get(0).cents), 51, top + 109, 9, true, SOFT);
            else if (account.dues.size() == 2) for (int i = 0; i < 2; i++) { CreditLedger.Due due = account.dues.get(i); label(canvas, "Cuota " + (i + 1) + " · vence " + date(due.date), 51, top + 110 + i * 16, 9, false, SOFT); right(canvas, "Bs " + moneyCents(due.cents), 543, top + 110 + i * 16, 9, true, INK); }
            else if (account.dues.size() > 2) label(canvas, "Calendario de " + account.dues.size() + " cuotas: ver pág. " + calendarPage, 51, top + 110, 9, true, SOFT);
        }
    }

    /**
     * Draws every due on one page, 37 points apart starting at y=167, followed by the financed
     * balance and an explanatory note.
     */
    private static void paymentSchedulePage(PdfDocument pdf, CreditLedger.Account account, int page) {
        PdfDocument.Page pg = pdf.startPage(new PdfDocument.PageInfo.Builder(W, H, page).create());
        Canvas canvas = pg.getCanvas(); canvas.drawColor(Color.WHITE);
        label(canvas, "CALENDARIO ORIGINAL DE CUOTAS", 40, 65, 16, true, INK);
        label(canvas, "Documento " + account.number + " · " + account.client, 40, 91, 10, false, SOFT);
        line(canvas, 40, 108, 555, RULE, .75f);
        label(canvas, "Cuota", 48, 134, 10, true, INK); label(canvas, "Fecha de vencimiento", 130, 134, 10, true, INK); right(canvas, "Importe", 548, 134, 10, true, INK); line(canvas, 40, 144, 555, RULE, .7f);
        float y = 167;
        for (int i = 0; i < account.dues.size(); i++) { CreditLedger.Due due = account.dues.get(i); label(canvas, String.valueOf(i + 1), 48, y, 11, false, INK); label(canvas, date(due.date), 130, y, 11, false, INK); right(canvas, "Bs " + moneyCents(due.cents), 548, y, 11, true, INK); line(canvas, 40, y + 9, 555, 0xFFE5EBF2, .5f); y += 37; }
        label(canvas, "Saldo original financiado: Bs " + moneyCents(account.totalCents - account.initialCents), 40, y + 25, 11, true, ACCENT);
        label(canvas, "Las cuotas reflejan lo pactado al emitir; los abonos posteriores tienen", 40, y + 53, 9, false, SOFT);
        label(canvas, "comprobantes independientes; el saldo actual está en Control de cobros.", 40, y + 67, 9, false, SOFT);
        line(canvas, 40, 810, 555, RULE, .75f); right(canvas, "Pág. " + page, 555, 826, 8, false, SOFT);
        pdf.finishPage(pg);
    }

    /**
     * Lower-cases each word and capitalises its first letter, except the connectors de, del, la
     * and y when they are not the first word. E.g. "CALLE DE LA PAZ" becomes "Calle de la Paz".
     * Null gives "".
     */
    private static String naturalName(String value) {
        if (value == null) return "";
        String[] words = value.trim().split("\\s+"); StringBuilder out = new StringBuilder();
        for (String raw : words) { if (raw.isEmpty()) continue; String word = raw.toLowerCase(ES); if (out.length() > 0) out.append(' '); if (out.length() == 0 || !(word.equals("de") || word.equals("del") || word.equals("la") || word.equals("y"))) word = word.substring(0, 1).toUpperCase(ES) + word.substring(1); out.append(word); }
        return out.toString();
    }

    private static void field(Canvas canvas, String title, String value, float x, float yLabel, float max) {
        label(canvas, title, x, yLabel, 8, false, SOFT);
        String text = value == null || value.trim().isEmpty() ? "—" : value.trim();
        Paint valuePaint = paint(10, true, INK);
        if (valuePaint.measureText(text) <= max) { label(canvas, text, x, yLabel + 15, 10, true, INK); return; }
        String[] words = text.split("\\s+"); StringBuilder first = new StringBuilder(); int i = 0;
        for (; i < words.length; i++) { String candidate = first.length() == 0 ? words[i] : first + " " + words[i]; if (valuePaint.measureText(candidate) > max && first.length() > 0) break; first.setLength(0); first.append(candidate); }
        label(canvas, fit(first.toString(), max, 10, true), x, yLabel + 15, 10, true, INK);
        if (i < words.length) { StringBuilder second = new StringBuilder(); while (i < words.length) { if (second.length() > 0) second.append(' '); second.append(words[i++]); } label(canvas, fit(second.toString(), max, 9, false), x, yLabel + 27, 9, false, INK); }
    }

    /**
     * Draws text so that it ends at x = right by subtracting its measured width.
     */
    private static void right(Canvas canvas, String text, float right, float y, int size, boolean bold, int color) {
        Paint paint = paint(size, bold, color);
        canvas.drawText(text, right - paint.measureText(text), y, paint);
    }

    /**
     * Throws IOException for a null document or a null or empty number. The output name is the
     * number plus ".pdf", so reissuing a document overwrites its file.
     */
    public static File create(Context context, Store.Doc doc) throws IOException {
        if (doc == null || doc.number == null || doc.number.isEmpty()) throw new IOException("Documento inválido.");
        // Missing preferences fall back to "MI NEGOCIO" for the name and empty strings for the
        // optional header lines.
        SharedPreferences prefs = context.getSharedPreferences("negocio", Context.MODE_PRIVATE);
        String name = prefs.getString("nombre", "MI NEGOCIO");
        String phone = prefs.getString("telefono", "");
        String address = prefs.getString("direccion", "");
        String category = prefs.getString("rubro", "");
        CreditLedger.Account credit = null; CreditLedger.Payment first = null; Store store = null;
        // A Store is opened only for proformas. If the lookup fails it is closed here and the
        // error is wrapped; otherwise it stays open until the finally block, since paymentPanel
        // reads from it.
        try { if ("PROFORMA".equals(doc.type)) { store = new Store(context); credit = CreditLedger.get(store, doc.id); if (credit != null) first = initialPayment(store, doc.id); } } catch (Exception error) { if (store != null) store.close(); throw new IOException("No se pudo consultar el detalle del cobro.", error); }
        PdfDocument pdf = new PdfDocument();
        // page and used survive across loop passes; used is the index of the next item line to
        // draw.
        int page = 0;
        int used = 0;
        // The finally block closes the PdfDocument and the Store even when drawing or writing
        // fails.
        try {
            // A do-while guarantees at least one page, so a document with no lines still gets
            // header, totals and panel.
            do {
                page++;
                PdfDocument.Page pg = pdf.startPage(new PdfDocument.PageInfo.Builder(W, H, page).create());
                Canvas canvas = pg.getCanvas();
                canvas.drawColor(Color.WHITE);
                float y = 45;
                label(canvas, fit(name.toUpperCase(ES), 310, 16, true), 40, y, 16, true, INK);
                LogoArtwork.draw(canvas, context, new RectF(359, 13, 555, 95));
                y += 20;
                // Each optional header line that is present moves the next one down 14 points.
                if (category != null && !category.trim().isEmpty()) { label(canvas, fit("Rubro: " + category, 305, 9, false), 40, y, 9, false, SOFT); y += 14; }
                if (address != null && !address.trim().isEmpty()) { label(canvas, fit(address, 310, 9, false), 40, y, 9, false, SOFT); y += 14; }
                if (phone != null && !phone.trim().isEmpty()) label(canvas, fit("Tel: " + phone, 310, 9, false), 40, y, 9, false, SOFT);
                line(canvas, 40, 107, 555, RULE, .75f);
                // Any type other than COTIZACION is labelled as a proforma.
                String docLabel = "COTIZACION".equals(doc.type) ? "COTIZACIÓN" : "PROFORMA"; label(canvas, docLabel, 40, 132, 17, true, INK); right(canvas, doc.number, 555, 130, 11, true, INK);
                label(canvas, "Fecha: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", ES).format(new Date(doc.created)), 40, 150, 9, false, SOFT);

                Paint section = paint(1, false, 0xFFF0F1F3); canvas.drawRect(40, 162, 555, 186, section);
                label(canvas, "DATOS DEL CLIENTE", 46, 178, 11, true, INK);
                field(canvas, "Cliente", naturalName(doc.clientName), 40, 207, 177);
                field(canvas, "Dirección / Localidad", naturalName(doc.clientAddress), 40, 246, 177);
                field(canvas, "Teléfono", doc.clientPhone, 239, 207, 155);
                field(canvas, "CI / NIT", doc.clientTax, 239, 246, 155);
                // Any mode other than PUBLICO is shown as wholesale.
                field(canvas, "Tipo de precio", "PUBLICO".equals(doc.mode) ? "Público" : "Mayorista", 415, 207, 140);
                line(canvas, 40, 289, 555, RULE, .65f);

                // Quotations, proformas without a credit account and proformas with one each get a
                // distinct banner.
                if ("COTIZACION".equals(doc.type)) label(canvas, "DOCUMENTO INFORMATIVO · NO REGISTRA VENTA", 40, 306, 8, true, SOFT);
                else if (credit == null) label(canvas, "VENTA ANTERIOR · COBROS NO REGISTRADOS", 40, 306, 8, true, SOFT);
                else label(canvas, "CREDITO".equals(credit.mode) ? "VENTA A CRÉDITO" : "VENTA AL CONTADO", 40, 306, 8, true, ACCENT);
                line(canvas, 40, 314, 555, RULE, .65f);
                label(canvas, "N°", 42, 332, 9, true, INK); label(canvas, "ÍTEM", 69, 332, 9, true, INK); label(canvas, "DESCRIPCIÓN", 144, 332, 9, true, INK); label(canvas, "CANT.", 400, 332, 9, true, INK); label(canvas, "PRECIO", 455, 332, 9, true, INK); label(canvas, "TOTAL", 517, 332, 9, true, INK);
                line(canvas, 40, 339, 555, RULE, .6f);
                y = 362;
                // Rows start at 362 and step by 25 while y ≤ limit. That gives 13 rows per page at
                // 680 (last at 662), 9 at 570 (last at 562) and 7 at 525 (last at 512). The lower
                // limits leave room for the payment panel, and they apply on every page.
                int rowLimit = credit == null ? 680 : (credit.dues.size() >= 2 ? 525 : 570);
                while (used < doc.lines.size() && y <= rowLimit) {
                    Store.Line item = doc.lines.get(used);
                    label(canvas, String.valueOf(used + 1), 42, y, 9, false, INK);
                    label(canvas, fit(item.code, 70, 9, false), 69, y, 9, false, INK);
                    label(canvas, fit(item.name, 239, 9, false), 144, y, 9, false, INK);
                    right(canvas, String.valueOf(item.qty), 421, y, 9, false, INK);
                    right(canvas, money(item.price), 492, y, 9, false, INK);
                    // The row total comes from the line's amount(), not from qty times price here.
                    right(canvas, money(item.amount()), 555, y, 9, false, INK);
                    line(canvas, 40, y + 8, 555, 0xFFE6E9ED, .35f);
                    y += 25; used++;
                }
                // Totals appear only on the page where the last line was placed, starting 15
                // points below it but never above 376. E.g. two rows leave y=412, so totals start
                // at 427.
                if (used == doc.lines.size()) {
                    float totals = Math.max(y + 15, 376);
                    line(canvas, 358, totals, 555, RULE, .6f);
                    label(canvas, "Subtotal", 370, totals + 18, 10, false, SOFT); right(canvas, "Bs " + money(doc.subtotal()), 555, totals + 18, 10, false, INK);
                    label(canvas, "Descuento", 370, totals + 36, 10, false, SOFT); right(canvas, "Bs " + money(doc.discountAmount()), 555, totals + 36, 10, false, INK);
                    line(canvas, 370, totals + 45, 555, RULE, .6f);
                    label(canvas, "TOTAL", 370, totals + 64, 12, true, INK); right(canvas, "Bs " + money(doc.total()), 555, totals + 64, 13, true, ACCENT);
                    // The panel is placed 77 points below the totals. It cites page+1 because the
                    // schedule page is added immediately after this final item page.
                    if (credit != null) paymentPanel(canvas, store, credit, first, totals + 77, page + 1);
                }
                line(canvas, 40, 810, 555, RULE, .75f);
                label(canvas, "COTIZACION".equals(doc.type) ? "Cotización sin descuento de inventario" : "Proforma - venta registrada", 40, 826, 8, false, SOFT);
                right(canvas, "Pág. " + page, 555, 826, 8, false, SOFT);
                pdf.finishPage(pg);
            } while (used < doc.lines.size());
            // The schedule page is added only for more than two dues, matching the reference
            // printed by paymentPanel.
            if (credit != null && credit.dues.size() > 2) { page++; paymentSchedulePage(pdf, credit, page); }
            File dir = new File(context.getFilesDir(), "pdf");
            // Fails only when the folder is missing and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta de documentos.");
            File out = new File(dir, doc.number + ".pdf");
            // The stream is closed by try-with-resources before the file is returned; the
            // PdfDocument itself is closed in finally.
            try (FileOutputStream stream = new FileOutputStream(out)) { pdf.writeTo(stream); }
            return out;
        } finally { pdf.close(); if (store != null) store.close(); }
    }
}
