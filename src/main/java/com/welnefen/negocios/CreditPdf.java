/*
 * Builds PDF files with Android's PdfDocument on 595 by 842 point pages (A4): a one-page receipt
 * for a single payment on a sale, and a multi-page report of today's collections plus one card per
 * account. Both read their figures through CreditLedger and the Store database and take the
 * business name from the "negocio" shared preferences. They draw with small helpers that build a
 * fresh Paint on every call. Each finished document goes to write, which saves it in a "pdf"
 * folder under the app's files directory and closes it.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.database.Cursor;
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
import java.util.List;
import java.util.Locale;

/** Comprobantes imprimibles para cobros e informes privados de créditos. */
public final class CreditPdf {
  private static final int PAGE_WIDTH = 595;
  private static final int PAGE_HEIGHT = 842;
  private static final int INK = 0xFF23324A;
  private static final int BLUE = 0xFF215F9B;
  /**
   * Used for money formatting, date patterns and upper-casing, so separators and case rules follow
   * this locale.
   */
  private static final Locale ES = new Locale("es", "BO");

  private CreditPdf() {
  }

  /**
   * Paint's default style is FILL, so the size-1 pens passed to band and the receipt panel fill
   * their rounded rectangles; text size matters only for text.
   */
  private static Paint pen(int size, boolean bold, int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setTextSize(size);
    p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    return p;
  }

  private static void txt(Canvas canvas, String text, int x, int y, int size,
      boolean bold, int color) {
    canvas.drawText(text, x, y, pen(size, bold, color));
  }

  /**
   * Divides by 100.0 and keeps two decimals, e.g. 12345 cents becomes "Bs 123.45" with the
   * locale's decimal separator.
   */
  private static String money(long cents) {
    return String.format(ES, "Bs %.2f", cents / 100.0);
  }

  private static String date(long millis) {
    return new SimpleDateFormat("dd/MM/yyyy HH:mm", ES).format(new Date(millis));
  }

  /**
   * Null becomes empty; longer text keeps max - 1 characters plus an ellipsis, so the result is
   * exactly max long, e.g. "abcdefg" with max 5 gives "abcd…".
   */
  private static String fit(String value, int max) {
    if (value == null) {
      return "";
    }
    return value.length() > max ? value.substring(0, max - 1) + "…" : value;
  }

  /**
   * The document is closed in the finally block even if writeTo fails, so callers must not use it
   * afterwards; an existing file with the same name is overwritten.
   */
  private static File write(Context context, PdfDocument pdf, String name)
      throws IOException {
    File folder = new File(context.getFilesDir(), "pdf");
    if (!folder.exists() && !folder.mkdirs()) {
      throw new IOException("No se pudo abrir la carpeta PDF.");
    }
    File out = new File(folder, name);
    try (FileOutputStream fos = new FileOutputStream(out)) {
      pdf.writeTo(fos);
    } finally {
      pdf.close();
    }
    return out;
  }

  /**
   * Throws IOException when either the account or the payment id is not found; the payment is
   * located by a linear scan of that document's payments.
   */
  public static File payment(Context context, Store store, long docId, long paymentId)
      throws IOException {
    CreditLedger.Account a = CreditLedger.get(store, docId);
    if (a == null) {
      throw new IOException("Crédito no encontrado.");
    }
    CreditLedger.Payment selected = null;
    for (CreditLedger.Payment p : CreditLedger.payments(store, docId)) {
      if (p.id == paymentId) {
        selected = p;
        break;
      }
    }
    if (selected == null) {
      throw new IOException("El abono no existe.");
    }
    long accumulated = 0;
    // Sums every payment of this document whose id is at or below the selected one, including it,
    // so the running total relies on ids growing in payment order; e.g. ids 3, 7 and 9 paying 500,
    // 300 and 200 give 800 when id 7 is selected.
    try (Cursor c = store.getReadableDatabase().rawQuery(
        "SELECT COALESCE(SUM(amount_cents),0) FROM sale_payments WHERE doc_id=? AND id<=?",
        new String[] { String.valueOf(docId), String.valueOf(paymentId) })) {
      if (c.moveToFirst()) {
        accumulated = c.getLong(0);
      }
    }
    PdfDocument pdf = new PdfDocument();
    PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo
        .Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create());
    Canvas cv = page.getCanvas();
    cv.drawColor(Color.WHITE);
    String business = context.getSharedPreferences("negocio", Context.MODE_PRIVATE)
        .getString("nombre", "MI NEGOCIO");
    txt(cv, fit(business.toUpperCase(ES), 48), 38, 54, 19, true, INK);
    txt(cv, "COMPROBANTE DE COBRO / ABONO", 38, 102, 17, true, BLUE);
    txt(cv, "Referencia de abono: #" + selected.id, 38, 135, 11, false, INK);

    txt(cv, "Documento de venta: " + a.number, 38, 163, 12, true, INK);
    txt(cv, "Cliente: " + fit(a.client, 55), 38, 190, 12, false, INK);
    txt(cv, "Fecha de cobro: " + date(selected.at), 38, 217, 12, false, INK);
    txt(cv, "Medio recibido: " + selected.method, 38, 244, 12, false, INK);

    // Only combined payments get an extra breakdown line, placed just below the method line.
    if ("COMBINADO".equals(selected.method)) {
      txt(cv, fit(CreditLedger.paymentBreakdown(store, selected.id), 75),
          38, 264, 10, false, INK);

    }
    txt(cv, "IMPORTE DEL ABONO: " + money(selected.cents), 38, 305, 18, true, BLUE);

    txt(cv, "Total original de venta: " + money(a.totalCents), 38, 354, 12, false, INK);

    txt(cv, "Acumulado cobrado a esa fecha: " + money(accumulated),
        38, 380, 12, false, INK);

    // Clamped at zero so an overpayment shows no negative balance; e.g. total 1000 with 1200
    // accumulated prints 0 in green.
    long balance = Math.max(0, a.totalCents - accumulated);
    Paint panel = pen(1, false, 0xFFF1F5F9);
    cv.drawRoundRect(new RectF(38, 396, 557, 454), 8, 8, panel);
    txt(cv, "SALDO LUEGO DE ESTE ABONO", 50, 417, 11, true, INK);
    txt(cv, money(balance), 50, 441, 19, true,
        balance == 0 ? 0xFF14875A : BLUE);
    txt(cv, "Comprobante independiente del cobro efectivamente recibido.",
        38, 493, 10, false, INK);
    txt(cv, "Emitido desde el Sistema Comercial", 38, 794, 9, false, INK);
    pdf.finishPage(page);
    // Document number and payment id make the name, so reissuing the same payment replaces its
    // earlier file.
    return write(context, pdf, "Abono_" + a.number + "_" + selected.id + ".pdf");
  }

  /**
   * Starts the text at xEnd minus its measured width so its right edge lines up at xEnd.
   */
  private static void right(Canvas canvas, String text, int xEnd, int y,
      int size, boolean bold, int color) {
    Paint p = pen(size, bold, color);
    canvas.drawText(text, xEnd - p.measureText(text), y, p);
  }

  private static void band(Canvas canvas, int x1, int y1,
      int x2, int y2, int color) {
    Paint p = pen(1, false, color);
    canvas.drawRoundRect(new RectF(x1, y1, x2, y2), 8, 8, p);
  }

  /**
   * Spans the report's horizontal margins, 36 to 559.
   */
  private static void rule(Canvas canvas, int y) {
    Paint p = pen(1, false, 0xFFDFE6EF);
    p.setStrokeWidth(0.7f);
    canvas.drawLine(36, y, 559, y, p);
  }

  /**
   * Drawn at fixed positions near the page bottom, which is why the card loop stops filling a page
   * above them.
   */
  private static void reportFooter(Canvas canvas, int page) {
    rule(canvas, 794);
    txt(canvas, "Información privada del negocio · Ventas confirmadas no equivalen a cobros.",
        36, 810, 9, false, INK);
    right(canvas, "Pág. " + page, 559, 810, 9, false, INK);
  }

  public static File report(Context context, Store store) throws IOException {
    List<CreditLedger.Account> accounts = CreditLedger.accounts(store, true);
    long today = CreditLedger.today();
    // The collection window runs from CreditLedger.today() to one millisecond past now, so
    // payments recorded at this instant are included.
    long nextDay = System.currentTimeMillis() + 1;
    long earned = CreditLedger.collectedSince(store, today, nextDay);
    long cash = CreditLedger.collectedByMethod(store, today, nextDay, "EFECTIVO");
    long qr = CreditLedger.collectedByMethod(store, today, nextDay, "QR");
    long transfer = CreditLedger.collectedByMethod(store, today, nextDay, "TRANSFERENCIA");
    // Whatever is not cash, QR or transfer, e.g. 10000 earned minus 6000, 2500 and 1000 leaves
    // 500; the row appears only when non-zero.
    long other = earned - cash - qr - transfer;
    long receivable = 0;
    int openCount = 0;
    // Only positive balances are added, so overpaid accounts never lower the receivable total.
    for (CreditLedger.Account a : accounts) {
      if (a.balance() > 0) {
        receivable += a.balance();
        openCount++;
      }
    }

    PdfDocument pdf = new PdfDocument();
    // Si algo falla antes de escribir el archivo, se libera el documento.
    try {
      int pageNo = 1;
      PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo
          .Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create());
      Canvas cv = page.getCanvas();
      cv.drawColor(Color.WHITE);
      String business = context.getSharedPreferences("negocio",
          Context.MODE_PRIVATE).getString("nombre", "MI NEGOCIO");
      // Formatted once so every continuation page shows the same consultation time as the first.
      String sample = new SimpleDateFormat("dd/MM/yyyy HH:mm", ES).format(new Date());
      txt(cv, fit(business.toUpperCase(ES), 49), 36, 48, 14, true, INK);
      txt(cv, "INFORME DE COBROS Y CRÉDITOS", 36, 88, 20, true, BLUE);
      txt(cv, "Fecha de consulta: " + sample + " · USO PRIVADO", 36, 111, 10, false, INK);
      rule(cv, 123);
      band(cv, 36, 139, 292, 224, 0xFFF1F6FC);
      band(cv, 302, 139, 559, 224, 0xFFF1F6FC);
      txt(cv, "DINERO COBRADO HOY", 49, 164, 11, true, INK);
      txt(cv, money(earned), 49, 202, 20, true, 0xFF14875A);
      txt(cv, "SALDO POR COBRAR", 315, 164, 11, true, INK);
      txt(cv, money(receivable), 315, 202, 20, true, INK);
      // y is the text baseline cursor, moved down by fixed steps after each row.
      int y = 257;
      txt(cv, "DESGLOSE DE COBROS DE HOY", 36, y, 13, true, BLUE);
      y += 27;
      txt(cv, "Efectivo", 41, y, 12, false, INK);
      right(cv, money(cash), 550, y, 12, true, INK);
      y += 25;
      txt(cv, "QR", 41, y, 12, false, INK);
      right(cv, money(qr), 550, y, 12, true, INK);
      y += 25;
      txt(cv, "Transferencia", 41, y, 12, false, INK);
      right(cv, money(transfer), 550, y, 12, true, INK);
      y += 25;
      if (other != 0) {
        txt(cv, "Otros o diferencia de clasificación", 41, y, 11, false, INK);
        right(cv, money(other), 550, y, 11, true, INK);
        y += 25;
      }
      y += 5;
      rule(cv, y);
      y += 29;
      txt(cv, "ESTADO DE LOS DOCUMENTOS", 36, y, 13, true, BLUE);
      y += 23;
      // Singular wording is chosen only when a count is exactly 1.
      txt(cv, openCount + " " + (openCount == 1 ? "crédito pendiente" : "créditos pendientes")
          + " · " + accounts.size() + " " + (accounts.size() == 1
              ? "documento con cobros" : "documentos con cobros"),
          36, y, 10, false, INK);
      y += 21;

      if (accounts.isEmpty()) {
        band(cv, 36, y, 559, y + 64, 0xFFF7F9FC);
        txt(cv, "Todavía no hay ventas con cobros registrados.", 48, y + 36,
            12, false, INK);
      } else {
        for (CreditLedger.Account a : accounts) {
          // A card needs 68 points (61-point band plus spacing) and must end by 769; e.g. at y 705
          // the sum is 773, so the page gets its footer, is finished, and a new page with a
          // continuation header restarts at y 113.
          if (y + 68 > 769) {
            reportFooter(cv, pageNo);
            pdf.finishPage(page);
            pageNo++;
            page = pdf.startPage(new PdfDocument.PageInfo
                .Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create());
            cv = page.getCanvas();
            cv.drawColor(Color.WHITE);
            txt(cv, "INFORME DE COBROS Y CRÉDITOS · CONTINUACIÓN",
                36, 57, 15, true, BLUE);
            txt(cv, "Fecha de consulta: " + sample, 36, 80, 10, false, INK);
            rule(cv, 94);
            y = 113;

          }
          band(cv, 36, y, 559, y + 61, 0xFFF7F9FC);
          txt(cv, fit(a.number + " · " + a.client, 65), 47, y + 19, 12, true, INK);
          // Zero balance reads PAGADO; otherwise any amount already paid gives PAGO PARCIAL, and
          // none gives PENDIENTE.
          String state = a.balance() == 0 ? "PAGADO"
              : (a.paidCents > 0 ? "PAGO PARCIAL" : "PENDIENTE");
          right(cv, state, 547, y + 19, 10, true,
              a.balance() > 0 ? 0xFF975725 : 0xFF14875A);
          // Only the exact mode "CREDITO" prints as credit; every other value prints as CONTADO.
          txt(cv, "CREDITO".equals(a.mode) ? "CRÉDITO" : "CONTADO",
              47, y + 39, 10, false, INK);
          txt(cv, "Vendido " + money(a.totalCents) + " · Cobrado "
              + money(a.paidCents), 135, y + 39, 10, false, INK);
          right(cv, "Debe " + money(a.balance()), 547, y + 54, 11, true,
              a.balance() > 0 ? 0xFF975725 : INK);
          y += 71;
        }
      }
      // Closes the last page, including the single page drawn when there are no accounts.
      reportFooter(cv, pageNo);
      pdf.finishPage(page);
      return write(context, pdf, "Informe_Cobros_" + new SimpleDateFormat(
          "yyyyMMdd_HHmm", ES).format(new Date()) + ".pdf");
    } catch (IOException | RuntimeException e) {
      pdf.close();
      throw e;
    }
  }
}
