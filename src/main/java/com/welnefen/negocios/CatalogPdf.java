/*
 * Lays out a product catalog and writes it as a multi-page PDF in the app's private files folder.
 * `create` reads the business name, phone and address from shared preferences and passes the
 * products to `paginate`. `paginate` sorts them by category and then by name, and gives each
 * product a page, a vertical position and an optional section heading. `create` then draws a
 * repeated page header and footer, and calls `section` and `item` for each placed entry. `fit` and
 * `text` handle text truncation and drawing for all of these.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Generador PDF multipágina con secciones por categoría. */
public final class CatalogPdf {

    /**
     * Page size in PDF points; 595 × 842 is A4 at 72 points per inch, and every x coordinate below
     * is laid out inside this width.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;

    private static final int INK = 0xFF1A304C;
    private static final int MUTED = 0xFF667991;
    private static final int BLUE = 0xFF1768C9;

    /**
     * Product cards are placed only between START_Y, which sits below the page header, and MAX_Y,
     * which sits above the footer rule drawn at 800.
     */
    private static final float START_Y = 155f;
    private static final float MAX_Y = 790f;
    private static final float HEADER_H = 26f;
    /**
     * Card height that `item` draws into: the photo box, the centring offset of 87 and the price
     * box near the bottom all assume this value.
     */
    private static final float ROW_H = 174f;
    private static final float GAP = 10f;

    private CatalogPdf() {
    }

    /**
     * One placed product: `top` is the y of its card, and `heading` is non-null only when a
     * category section header must be drawn just above that card.
     */
    private static final class Entry {
        Store.Product product;
        String heading;
        float top;

        Entry(Store.Product p, String h, float y) {
            product = p;
            heading = h;
            top = y;
        }
    }

    /**
     * A new Paint is built on every call, so callers can change the returned object (as `create`
     * does with the stroke width) without affecting other drawing.
     */
    private static Paint paint(float size, boolean bold, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops one trailing character at a time
     * until the text plus an ellipsis fits. If not even a single "…" fits, it returns just "…",
     * and null becomes an empty string.
     */
    private static String fit(String value, float width, float size, boolean bold) {
        if (value == null) return "";
        Paint p = paint(size, bold, INK);
        if (p.measureText(value) <= width) return value;
        String result = value;
        while (!result.isEmpty() && p.measureText(result + "…") > width) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "…";
    }

    private static void text(Canvas canvas, String value, float x, float y, int size, boolean bold, int color) {
        canvas.drawText(value == null ? "" : value, x, y, paint(size, bold, color));
    }

    /**
     * Sorts a copy so the caller's list is left untouched, then fills pages top-down. For example,
     * three products in one category land at tops 181, 365 and 549, and a fourth starts a new page
     * because of the three-per-page limit.
     */
    private static List<List<Entry>> paginate(List<Store.Product> products) {
        List<Store.Product> ordered = new ArrayList<>(products);
        ordered.sort((a, b) -> {
            int category = a.category.compareToIgnoreCase(b.category);
            return category != 0 ? category : a.name.compareToIgnoreCase(b.name);
        });

        List<List<Entry>> pages = new ArrayList<>();
        List<Entry> current = new ArrayList<>();
        pages.add(current);
        float y = START_Y;
        String lastCategory = null;

        for (Store.Product product : ordered) {
            // Categories are compared without case, matching the sort, so "Ropa" and "ropa" share
            // one section.
            boolean newCategory = lastCategory == null || !lastCategory.equalsIgnoreCase(product.category);
            // Space for the section header, plus extra separation when the page already has rows
            float heading = newCategory ? (current.isEmpty() ? HEADER_H : 14f + HEADER_H) : 0f;

            // A page holds at most three cards, and it also breaks early when a new category's
            // header plus a card would pass MAX_Y. For example, a third category at y=589 needs
            // 589+40+174=803 and moves on.
            if (current.size() >= 3 || y + heading + ROW_H > MAX_Y) {
                current = new ArrayList<>();
                pages.add(current);
                y = START_Y;
                // Each new page restarts the current category's header so a continued section
                // stays labelled. No extra 14-point gap is added because the page is empty.
                newCategory = true;
                heading = HEADER_H;
            }

            // The header text comes from this product's own spelling of the category, the first
            // one after sorting.
            String sectionTitle = newCategory ? product.category : null;
            if (newCategory) y += heading;
            current.add(new Entry(product, sectionTitle, y));
            y += ROW_H + GAP;
            lastCategory = product.category;
        }
        return pages;
    }

    /**
     * Draws the header band in the 26 points reserved above the card: its top is rowTop−24 and its
     * height is 23, so it ends one point above the card.
     */
    private static void section(Canvas canvas, String name, float rowTop) {
        float top = rowTop - HEADER_H + 2f;
        Paint background = paint(1f, false, 0xFFD2E3F9);
        canvas.drawRoundRect(new RectF(33f, top, 562f, top + 23f), 5f, 5f, background);
        Paint bar = paint(1f, false, 0xFF2365B6);
        canvas.drawRoundRect(new RectF(33f, top, 38f, top + 23f), 3f, 3f, bar);
        // Uppercasing uses a Spanish (Bolivia) locale so accented category names convert by
        // Spanish rules.
        text(canvas, fit(name.toUpperCase(new Locale("es", "BO")), 470f, 13f, true), 47f, top + 16f, 13, true, 0xFF174C8F);
    }

    /**
     * Draws one card: the photo on the left, then the name, up to two description lines and the
     * price box on the right, all positioned relative to the card top y.
     */
    private static void item(Canvas canvas, Context context, Store.Product product, float y, String mode) {
        Paint card = paint(1f, false, 0xFFF4F7FB);
        canvas.drawRoundRect(new RectF(33f, y, 562f, y + ROW_H), 9f, 9f, card);

        RectF photo = new RectF(43f, y + 9f, 225f, y + ROW_H - 9f);
        Paint photoPaint = paint(1f, false, 0xFFFFFFFF);
        canvas.drawRoundRect(photo, 8f, 8f, photoPaint);
        // Any failure while loading or drawing the photo falls back to the "SIN FOTO" placeholder
        // instead of aborting the PDF.
        try {
            Bitmap image = PhotoFiles.bitmap(context, product.photo, 1200);
            if (image != null) {
                float availableW = 166f;
                float availableH = 146f;
                // Fits the image inside 166×146 while keeping its aspect ratio, centred at x=134
                // and y+87. For example, a 1200×800 image gets scale min(0.138, 0.183), which
                // draws it at 166×110.7 from x=51.
                float scale = Math.min(availableW / image.getWidth(), availableH / image.getHeight());
                float drawW = image.getWidth() * scale;
                float drawH = image.getHeight() * scale;
                float left = 134f - drawW / 2f;
                float top = y + 87f - drawH / 2f;
                canvas.drawBitmap(image, null, new RectF(left, top, left + drawW, top + drawH),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                // The bitmap is recycled right after drawing, because each card decodes its own
                // image.
                image.recycle();
            } else drawNoPhoto(canvas, y);
        } catch (Exception ignored) {
            drawNoPhoto(canvas, y);
        }

        float textX = 242f;
        float textW = 299f;
        text(canvas, fit(product.name, textW, 14f, true), textX, y + 28f, 14, true, INK);

        String description = product.description == null ? "" : product.description.trim();
        if (!description.isEmpty()) {
            // Greedy word wrap. Words build up in sb until adding the next one would overflow,
            // then sb is printed as a line. Only two lines are drawn, and any remaining text is
            // dropped without an ellipsis.
            String[] words = description.replace('\n', ' ').split("\\s+");
            StringBuilder sb = new StringBuilder();
            int line = 0;
            for (String word : words) {
                String candidate = sb.length() == 0 ? word : sb + " " + word;
                // The `sb.length() > 0` check means a single word that is too long still becomes a
                // line on its own, and `fit` truncates it when printed.
                if (paint(10f, false, INK).measureText(candidate) > textW - 1f && sb.length() > 0) {
                    text(canvas, fit(sb.toString(), textW - 2f, 10f, false), textX, y + 54f + line * 15f, 10, false, MUTED);
                    line++;
                    sb.setLength(0);
                    if (line >= 2) {
                        break;
                    }
                    sb.append(word);
                } else {
                    // When the candidate fits, sb is replaced by the candidate through the append
                    // below.
                    sb.setLength(0);
                }
                if (line < 2 && sb.length() == 0) sb.append(candidate);
            }
            if (line < 2 && sb.length() > 0) {
                text(canvas, fit(sb.toString(), textW - 2f, 10f, false), textX, y + 54f + line * 15f, 10, false, MUTED);
            }
        }

        Paint priceBox = paint(1f, false, 0xFFDCE9FA);
        canvas.drawRoundRect(new RectF(242f, y + 119f, 545f, y + 160f), 7f, 7f, priceBox);
        // The price text is formatted with the Spanish (Bolivia) locale, which sets the decimal
        // separator.
        text(canvas, String.format(new Locale("es", "BO"), "Bs %.2f", product.price(mode)), 255f, y + 146f, 20, true, BLUE);
    }

    private static void drawNoPhoto(Canvas canvas, float y) {
        Paint empty = paint(1f, false, 0xFFEAF0F7);
        canvas.drawRoundRect(new RectF(89f, y + 48f, 179f, y + 122f), 8f, 8f, empty);
        text(canvas, "SIN FOTO", 104f, y + 91f, 10, true, MUTED);
    }

    /**
     * Throws IOException when there are no products or the output folder cannot be created. The
     * PdfDocument is closed in every case.
     */
    public static File create(Context context, List<Store.Product> products, String selectedCategory,
            String priceMode) throws IOException {
        if (products.isEmpty()) throw new IOException("No hay productos para este catálogo.");
        SharedPreferences prefs = context.getSharedPreferences("negocio", Context.MODE_PRIVATE);
        String business = prefs.getString("nombre", "MI NEGOCIO");
        String phone = prefs.getString("telefono", "");
        String address = prefs.getString("direccion", "");
        List<List<Entry>> pages = paginate(products);

        PdfDocument pdf = new PdfDocument();
        try {
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                // Page numbers in PageInfo start at 1, which matches the "Página n de N" footer.
                PdfDocument.Page pdfPage = pdf.startPage(new PdfDocument.PageInfo.Builder(
                        PAGE_WIDTH, PAGE_HEIGHT, pageIndex + 1).create());
                Canvas canvas = pdfPage.getCanvas();
                canvas.drawColor(0xFFFFFFFF);

                // The business header, logo, contact line and title block are redrawn on every
                // page, so they must stay above START_Y.
                text(canvas, fit(business.toUpperCase(Locale.ROOT), 335f, 19f, true), 33f, 39f, 19, true, INK);
                LogoArtwork.draw(canvas, context, new RectF(377f, 6f, 562f, 68f));
                text(canvas, fit(address + "  " + phone, 335f, 10f, false), 33f, 57f, 10, false, MUTED);
                Paint rule = paint(1f, false, 0xFFCFDAE8);
                rule.setStrokeWidth(1f);
                canvas.drawLine(33f, 70f, 562f, 70f, rule);

                text(canvas, "CATÁLOGO DE PRODUCTOS", 33f, 95f, 17, true, INK);
                text(canvas, fit("Secciones: " + selectedCategory, 485f, 9f, false), 33f, 113f, 9, false, MUTED);
                // Any price mode other than exactly "PUBLICO", including null, is labelled as
                // wholesale.
                text(canvas, "Precios: " + ("PUBLICO".equals(priceMode) ? "Público" : "Mayorista"),
                        33f, 130f, 10, true, BLUE);

                for (Entry entry : pages.get(pageIndex)) {
                    // The header is drawn before the card, in the space that `paginate` reserved
                    // above entry.top.
                    if (entry.heading != null) section(canvas, entry.heading, entry.top);
                    item(canvas, context, entry.product, entry.top, priceMode);
                }

                canvas.drawLine(33f, 800f, 562f, 800f, rule);
                text(canvas, "Catálogo de productos", 33f, 817f, 9, false, MUTED);
                text(canvas, "Página " + (pageIndex + 1) + " de " + pages.size(), 483f, 817f, 9, false, MUTED);
                pdf.finishPage(pdfPage);
            }

            File directory = new File(context.getFilesDir(), "pdf");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("No se pudo crear carpeta PDF");
            // The timestamp in the name keeps each export in a separate file instead of
            // overwriting earlier ones.
            File output = new File(directory, "CATALOGO-" + System.currentTimeMillis() + ".pdf");
            try (OutputStream stream = new FileOutputStream(output)) {
                pdf.writeTo(stream);
            }
            return output;
        } finally {
            pdf.close();
        }
    }
}
