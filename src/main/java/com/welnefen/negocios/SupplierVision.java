/*
 * Turns a supplier invoice, given as a JPG/PNG photograph or a PDF, into a parsed
 * SupplierInvoiceParser.Result using ML Kit on-device text recognition. Each attempt converts
 * recognized text into positioned cells, parses them and scores the outcome. Further attempts on
 * cropped, enlarged, contrast-boosted or black-and-white copies run only while needsRetry still
 * flags the best result, and a new result replaces the best only when it scores strictly higher.
 * PDFs are processed page by page, embedded text first, and merged through appendPage; multi-photo
 * input passes the last table header found on to later pages.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** On-device OCR orchestration. Embedded PDF text is tried first, then raster OCR. */
public final class SupplierVision {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private SupplierVision() {}

    /**
     * Single-file entry point; images start with no inherited table header.
     */
    public static SupplierInvoiceParser.Result read(Context c, android.net.Uri uri) throws Exception {
        return read(c, uri, new ArrayList<SupplierInvoiceParser.Cell>());
    }

    /**
     * Creates one recognizer per call, and the outer finally closes it on every return or
     * exception. PDFs go to readPdf, which ignores inheritedTableHeader. Images are tried in this
     * order: the upright original, the pale screenshot band, that band with added contrast, an
     * enlarged copy, the full image with added contrast, and a black-and-white copy. Each later
     * stage runs only while the best result still needs a retry.
     */
    private static SupplierInvoiceParser.Result read(Context c, android.net.Uri uri,
            List<SupplierInvoiceParser.Cell> inheritedTableHeader) throws Exception {
        TextRecognizer r = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            String ext = PurchaseFiles.extension(c, uri);
            if ("pdf".equals(ext)) return readPdf(c, uri, r);
            // Only these three extensions continue; any other extension throws before decoding
            // starts.
            if (!ext.matches("jpg|jpeg|png")) throw new IllegalArgumentException("El lector acepta fotografías JPG/PNG y documentos PDF.");
            Bitmap src = decodeOriented(c, uri);
            // decodeOriented returns null when the image size or pixels cannot be decoded. ML
            // Kit's own file loader is then used for a single pass with no retries.
            if (src == null) {
                InputImage in = InputImage.fromFilePath(c, uri);
                return SupplierInvoiceParser.parse(cells(Tasks.await(r.process(in))), inheritedTableHeader);
            }
            // Declared outside the inner try so the finally can recycle them even if a recognition
            // throws.
            Bitmap enhanced = null, bw = null;
            try {
                SupplierInvoiceParser.Result best = recognize(r, src, inheritedTableHeader);
                if (needsRetry(best)) {
                    Bitmap page = null, zoomed = null;
                    try {
                        // Null when no tall enough pale band exists or cropping would barely
                        // change the image; both crop stages are then skipped.
                        page = focusScreenshotPage(src);
                        if (page != null) {
                            SupplierInvoiceParser.Result pr = recognize(r, page, inheritedTableHeader);
                            if (score(pr) > score(best)) best = pr;
                            if (needsRetry(best)) {
                                // Contrast is applied to the cropped band, not to the full source.
                                zoomed = grayscaleContrast(page);
                                SupplierInvoiceParser.Result zr = recognize(r, zoomed, inheritedTableHeader);
                                if (score(zr) > score(best)) best = zr;
                            }
                        }
                    } finally {
                        // The crop bitmaps are freed before upscaling starts. src is kept because
                        // the later stages still read it.
                        if (zoomed != null && !zoomed.isRecycled()) zoomed.recycle();
                        if (page != null && !page.isRecycled()) page.recycle();
                    }
                }
                if (needsRetry(best)) {
                    // Null for images whose longer side is under 650 or at least 2100 pixels, so
                    // this stage only helps mid-sized images.
                    Bitmap enlarged = upscaleSmallInvoice(src);
                    if (enlarged != null) {
                        try {
                            SupplierInvoiceParser.Result er = recognize(r, enlarged, inheritedTableHeader);
                            if (score(er) > score(best)) best = er;
                        } finally {
                            if (!enlarged.isRecycled()) enlarged.recycle();
                        }
                    }
                }
                if (needsRetry(best)) {
                    // This is the last use of src. It is recycled and set to null right after the
                    // copy is made, which lowers peak memory and keeps the finally from recycling
                    // it twice.
                    enhanced = grayscaleContrast(src); src.recycle(); src = null;
                    SupplierInvoiceParser.Result er = recognize(r, enhanced, inheritedTableHeader);
                    if (score(er) > score(best)) best = er;
                    if (needsRetry(best)) {
                        // Pixels with a luminance below 198 become black and all others white.
                        // enhanced is released in the same way as src above.
                        bw = threshold(enhanced, 198); enhanced.recycle(); enhanced = null;
                        SupplierInvoiceParser.Result br = recognize(r, bw, inheritedTableHeader);
                        if (score(br) > score(best)) best = br;
                    }
                }
                return best;
            } finally {
                if (bw != null && !bw.isRecycled()) bw.recycle();
                if (enhanced != null && !enhanced.isRecycled()) enhanced.recycle();
                if (src != null && !src.isRecycled()) src.recycle();
            }
        } finally { r.close(); }
    }

    /** Reads one or many supplier-invoice photographs as a single continuous document. */
    public static SupplierInvoiceParser.Result readImages(Context c, List<android.net.Uri> orderedPages)
            throws Exception {
        // Accepts between one and eight pages. A null or empty list is rejected too.
        if (orderedPages == null || orderedPages.isEmpty() || orderedPages.size() > 8)
            throw new IllegalArgumentException("Seleccioná entre una y ocho fotografías.");
        List<SupplierInvoiceParser.Result> pages = new ArrayList<>();
        // Table header carried from page to page. A page with no detectable header is parsed with
        // the most recent one found. For example, a header found on page 1 is used for pages 2 and
        // 3 until some page reports its own.
        List<SupplierInvoiceParser.Cell> tableHeader = new ArrayList<>();
        for (android.net.Uri u : orderedPages) {
            // The type is checked page by page during the loop, so an unsupported file late in the
            // list throws after earlier pages have already been recognized.
            if (!PurchaseFiles.extension(c, u).matches("jpg|jpeg|png")) {
                throw new IllegalArgumentException("Las páginas deben ser fotografías JPG o PNG, no archivos PDF.");
            }
            SupplierInvoiceParser.Result page = read(c, u, tableHeader);
            pages.add(page);
            // Only a non-empty header replaces the carried one; a copy of the list is stored.
            if (!page.tableHeader.isEmpty()) tableHeader = new ArrayList<>(page.tableHeader);
        }
        return SupplierInvoiceParser.mergePhotographs(pages);
    }

    /**
     * Pages are handled in order, each going through embedded text, a rendered bitmap, a contrast
     * copy and a thresholded copy until needsRetry passes. tableHeader carries across these
     * attempts and across pages. Each page's best result is folded into out by appendPage.
     */
    private static SupplierInvoiceParser.Result readPdf(Context c, android.net.Uri u, TextRecognizer r)
            throws Exception {
        SupplierInvoiceParser.Result out = new SupplierInvoiceParser.Result();
        StringBuilder raw = new StringBuilder();
        List<SupplierInvoiceParser.Cell> tableHeader = new ArrayList<>();
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(u, "r")) {
            if (pfd == null) throw new IllegalArgumentException("No se pudo abrir el PDF del proveedor.");
            try (PdfRenderer pdf = new PdfRenderer(pfd)) {
                int pages = pdf.getPageCount();
                if (pages < 1) throw new IllegalArgumentException("El PDF no contiene páginas.");
                // Documents longer than 12 pages are rejected before any page is rendered.
                if (pages > 12) throw new IllegalArgumentException("El PDF tiene " + pages + " páginas. Para evitar bloqueos, dividilo en documentos de hasta 12 páginas.");
                out.pageCount = pages;
                for (int i = 0; i < pages; i++) {
                    try (PdfRenderer.Page page = pdf.openPage(i)) {
                        Bitmap bmp = null, enhanced = null, bw = null;
                        try {
                            // Aims for a rendered width of about 2200 pixels, capped at 3x. A page
                            // 612 units wide gives 2200/612 ≈ 3.59, capped to 3, so about 1836 px.
                            // A page 1000 units wide gives 2.2, so 2200 px. Math.max(1, …)
                            // prevents a division by zero.
                            float scale = Math.min(3f, 2200f / Math.max(1, page.getWidth()));
                            SupplierInvoiceParser.Result best = null;
                            // Empty below API 35 or when the page has no text layer; best then stays
                            // null.
                            List<SupplierInvoiceParser.Cell> embedded = pdfTextCells(page, scale);
                            // A result from embedded text is produced only when the text layer
                            // yielded cells.
                            if (!embedded.isEmpty()) best = SupplierInvoiceParser.parse(embedded, tableHeader);
                            List<SupplierInvoiceParser.Cell> embeddedHeader = SupplierInvoiceParser.findTableHeader(embedded);
                            if (!embeddedHeader.isEmpty()) tableHeader = embeddedHeader;
                            // needsRetry(null) is true, so a page without usable embedded text is
                            // always rendered.
                            if (needsRetry(best)) {
                                int w = Math.max(1, Math.round(page.getWidth() * scale));
                                int h = Math.max(1, Math.round(page.getHeight() * scale));
                                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                // The new bitmap starts transparent. The white fill makes areas
                                // the page does not paint read as paper rather than as transparent
                                // pixels.
                                Canvas canvas = new Canvas(bmp); canvas.drawColor(Color.WHITE);
                                Matrix m = new Matrix(); m.setScale(scale, scale);
                                // A null clip renders the whole page, and the matrix maps page
                                // units to bitmap pixels at the chosen scale.
                                page.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                Text text = Tasks.await(r.process(InputImage.fromBitmap(bmp, 0)));
                                List<SupplierInvoiceParser.Cell> cells = cells(text);
                                SupplierInvoiceParser.Result textResult = SupplierInvoiceParser.parse(cells, tableHeader);
                                // The rendered result wins when there was no embedded result or
                                // when it scores higher.
                                if (best == null || score(textResult) > score(best)) best = textResult;
                                List<SupplierInvoiceParser.Cell> header = SupplierInvoiceParser.findTableHeader(cells);
                                if (!header.isEmpty()) tableHeader = header;
                            }
                            if (needsRetry(best)) {
                                // bmp is always set here. A result that skipped the render step
                                // above also passes needsRetry at this point, so this block is
                                // reached only after rendering.
                                enhanced = grayscaleContrast(bmp); bmp.recycle(); bmp = null;
                                Text cleanText = Tasks.await(r.process(InputImage.fromBitmap(enhanced, 0)));
                                List<SupplierInvoiceParser.Cell> clean = cells(cleanText);
                                SupplierInvoiceParser.Result cleanResult = SupplierInvoiceParser.parse(clean, tableHeader);
                                List<SupplierInvoiceParser.Cell> header = SupplierInvoiceParser.findTableHeader(clean);
                                if (!header.isEmpty()) tableHeader = header;
                                if (score(cleanResult) > score(best)) best = cleanResult;
                                if (needsRetry(best)) {
                                    bw = threshold(enhanced, 198); enhanced.recycle(); enhanced = null;
                                    Text bwText = Tasks.await(r.process(InputImage.fromBitmap(bw, 0)));
                                    List<SupplierInvoiceParser.Cell> bwCells = cells(bwText);
                                    SupplierInvoiceParser.Result bwResult = SupplierInvoiceParser.parse(bwCells, tableHeader);
                                    List<SupplierInvoiceParser.Cell> bwHeader = SupplierInvoiceParser.findTableHeader(bwCells);
                                    if (!bwHeader.isEmpty()) tableHeader = bwHeader;
                                    if (score(bwResult) > score(best)) best = bwResult;
                                }
                            }
                            // Page numbers in warnings and separators are 1-based. A null best
                            // adds nothing.
                            appendPage(out, best, raw, i + 1);
                        } finally {
                            if (bw != null && !bw.isRecycled()) bw.recycle();
                            if (enhanced != null && !enhanced.isRecycled()) enhanced.recycle();
                            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                        }
                    }
                }
            }
        }
        out.rawText = raw.toString();
        // Adds a document-level warning when text was read but no row was split out on any page.
        if (out.rows.isEmpty() && !out.rawText.isEmpty()) {
            out.warnings.add("Se reconoció texto del PDF, pero no se pudieron separar partidas automáticamente.");
        }
        // Ensures the expected count is never below the number of rows actually found.
        if (out.expectedRows < out.rows.size()) out.expectedRows = out.rows.size();
        return out;
    }

    /**
     * Folds one page into the running result. Row lists, warnings and counters accumulate. Money
     * fields use a negative value for "not read", and each page that has a value overwrites the
     * previous one, so the last page with a value wins.
     */
    private static void appendPage(SupplierInvoiceParser.Result out,
                                   SupplierInvoiceParser.Result page, StringBuilder raw, int number) {
        if (page == null) return;
        // No separator is added while raw is still empty, so it never precedes the first text
        // appended.
        if (raw.length() > 0) raw.append("\n\n--- PÁGINA ").append(number).append(" ---\n");
        raw.append(page.rawText == null ? "" : page.rawText);
        out.rows.addAll(page.rows);
        // Adds the larger of the page's declared and found row counts. For example, expected 5
        // with 7 rows found adds 7.
        out.expectedRows += Math.max(page.expectedRows, page.rows.size());
        out.unparsedRows += page.unparsedRows;
        out.duplicateRows += page.duplicateRows;
        out.missingIndexes += page.missingIndexes;
        out.handwrittenAssist |= page.handwrittenAssist;
        if (page.subtotalCents >= 0) out.subtotalCents = page.subtotalCents;
        if (page.discountCents >= 0) out.discountCents = page.discountCents;
        if (page.discountPercent >= 0) out.discountPercent = page.discountPercent;
        if (page.totalCents >= 0) out.totalCents = page.totalCents;
        for (String w : page.warnings) out.warnings.add("Página " + number + ": " + w);
        if (page.rows.isEmpty() && !page.rawText.isEmpty()) {
            out.warnings.add("Página " + number + ": texto reconocido sin partidas separadas.");
        }
    }

    /** Retries whenever any material field looks suspicious. */
    private static boolean needsRetry(SupplierInvoiceParser.Result r) {
        if (r == null || r.rows.isEmpty()) return true;
        if (r.expectedRows > r.rows.size() || r.missingIndexes > 0 || r.duplicateRows > 0) return true;
        // Sums positive row totals and skips any addition that would overflow a long.
        long sum = 0;
        for (SupplierInvoiceParser.Row row : r.rows) {
            if (row.totalCents > 0 && Long.MAX_VALUE - sum >= row.totalCents) sum += row.totalCents;
        }
        // A mismatch above 2 cents between the printed total and the row sum forces a retry only
        // when neither subtotal nor discount was read. For example, a total of 10000 against rows
        // summing to 9990 retries unless a subtotal or discount explains the gap.
        if (r.totalCents > 0 && Math.abs(r.totalCents - sum) > 2
                && r.discountCents < 0 && r.subtotalCents < 0) return true;
        for (SupplierInvoiceParser.Row row : r.rows) {
            // Any single suspicious row triggers a retry. The last test catches a net total below
            // half the gross with no discount text: gross 1000 and total 400 gives 500 > 400, so
            // it retries.
            if (row.description.isEmpty() || row.packages < 1
                    || (row.totalCents <= 0 && !row.printedZeroTotal)
                    || row.inferredQuantity || row.priceMissing
                    || row.discountMissing || row.description.length() > 240
                    || (row.grossCents > 0 && row.totalCents > 0
                        && row.grossCents / 2 > row.totalCents && row.discountText.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /** Extracts the PDF's real text layer when the host Android release exposes it. */
    private static List<SupplierInvoiceParser.Cell> pdfTextCells(PdfRenderer.Page page, float scale) {
        List<SupplierInvoiceParser.Cell> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 35) return out;
        try {
            java.lang.reflect.Method getContents = page.getClass().getMethod("getTextContents");
            Object values = getContents.invoke(page);
            if (!(values instanceof List<?>)) return out;
            for (Object content : (List<?>) values) {
                if (content == null) continue;
                java.lang.reflect.Method getText = content.getClass().getMethod("getText");
                java.lang.reflect.Method getBounds = content.getClass().getMethod("getBounds");
                Object textValue = getText.invoke(content);
                Object boundsValue = getBounds.invoke(content);
                if (!(textValue instanceof String) || !(boundsValue instanceof List<?>)) continue;

                String text = ((String) textValue).trim();
                List<?> bounds = (List<?>) boundsValue;
                if (text.isEmpty() || bounds.isEmpty()) continue;
                // The -1 limit keeps trailing empty lines, so the line count can match the number
                // of bounds.
                String[] lines = text.split("\\r?\\n", -1);
                for (int i = 0; i < bounds.size(); i++) {
                    Object boundValue = bounds.get(i);
                    if (!(boundValue instanceof RectF)) continue;
                    RectF b = (RectF) boundValue;
                    // When the line and bound counts match, each bound is paired with its own
                    // line. Otherwise every bound gets the whole text with newlines turned into
                    // spaces.
                    String line = (lines.length == bounds.size() ? lines[i] : text.replace('\n', ' ')).trim();
                    if (line.isEmpty()) continue;
                    // Estimate each token's box proportionally within the line's bound.
                    int charCount = line.length();
                    java.util.regex.Matcher words = java.util.regex.Pattern.compile("\\S+").matcher(line);
                    while (words.find()) {
                        String w = words.group();
                        int x = Math.round((b.left + b.width() * words.start() / Math.max(1, charCount)) * scale);
                        int right = Math.round((b.left + b.width() * words.end() / Math.max(1, charCount)) * scale);
                        out.add(new SupplierInvoiceParser.Cell(w, x, Math.round(b.top * scale),
                                Math.max(1, right - x), Math.max(1, Math.round(b.height() * scale))));
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {
            out.clear();
        }
        return out;
    }

    /**
     * Convenience overload with an empty inherited header.
     */
    private static SupplierInvoiceParser.Result recognize(TextRecognizer r, Bitmap bitmap) throws Exception {
        return recognize(r, bitmap, new ArrayList<SupplierInvoiceParser.Cell>());
    }

    private static SupplierInvoiceParser.Result recognize(TextRecognizer r, Bitmap bitmap,
            List<SupplierInvoiceParser.Cell> inheritedTableHeader) throws Exception {
        // Rotation 0 is passed because every bitmap handed in is already upright.
        Text t = Tasks.await(r.process(InputImage.fromBitmap(bitmap, 0)));
        return SupplierInvoiceParser.parse(cells(t), inheritedTableHeader);
    }

    /**
     * Higher is better. A null result gets Integer.MIN_VALUE, so any parsed result beats it.
     */
    private static int score(SupplierInvoiceParser.Result r) {
        if (r == null) return Integer.MIN_VALUE;
        int valid = 0, invalid = 0, numbered = 0, inferred = 0, review = 0;
        long merchandiseCents = 0;
        for (SupplierInvoiceParser.Row row : r.rows) {
            // A row counts as valid only with a description, at least one package, a positive or
            // printed-zero total, a price and a discount, a description of at most 240 characters,
            // and, when a gross is present, gross and total within a factor of two of each other.
            if (!row.description.isEmpty() && row.packages >= 1
                    && (row.totalCents > 0 || row.printedZeroTotal)
                    && !row.priceMissing && !row.discountMissing
                    && row.description.length() <= 240
                    && (row.grossCents <= 0 || (row.grossCents <= row.totalCents * 2L
                        && row.totalCents <= row.grossCents * 2L))) {
                valid++;
                if (row.lineNumber > 0) numbered++;
                if (row.inferredQuantity) inferred++;
                if (Long.MAX_VALUE - merchandiseCents >= row.totalCents) merchandiseCents += row.totalCents;
            } else invalid++;
            if (row.needsReview) review++;
        }
        // Invalid rows cost almost twice what valid rows earn. Missing indexes, duplicates and
        // unparsed rows are penalized separately.
        int s = valid * 650 - invalid * 1150 + numbered * 40
                - inferred * 200 - review * 100 - r.unparsedRows * 500
                - r.missingIndexes * 700 - r.duplicateRows * 800;
        // A total within 2 cents of the valid-row sum earns 1400. Otherwise, if no subtotal or
        // discount was read, the penalty is proportional to the relative gap and capped at 2200.
        // For example, total 10000 against 9000 costs 1300·1000/10000 = 130. Having any total adds
        // 200.
        if (r.totalCents > 0) {
            long delta = Math.abs(r.totalCents - merchandiseCents);
            // An unreconciled total is penalized only when no subtotal or discount was read.
            if (valid > 0 && delta <= 2) s += 1400;
            else if (valid > 0 && r.discountCents < 0 && r.subtotalCents < 0) {
                s -= (int) Math.min(2200, 1300 * delta / Math.max(1, r.totalCents));
            }
            s += 200;
        }
        // Adds one point per 30 characters of raw text, capped at 150, which is reached at 4500
        // characters.
        return Math.min(150, r.rawText.length() / 30) + s;
    }

    /**
     * Emits one cell per recognized element with its pixel box. A line without elements becomes a
     * single cell, and items without a bounding box are dropped.
     */
    private static List<SupplierInvoiceParser.Cell> cells(Text t) {
        List<SupplierInvoiceParser.Cell> out = new ArrayList<>();
        for (Text.TextBlock block : t.getTextBlocks()) for (Text.Line line : block.getLines()) {
            if (line.getElements().isEmpty()) {
                Rect b = line.getBoundingBox();
                if (b != null) out.add(new SupplierInvoiceParser.Cell(line.getText(), b.left, b.top, b.width(), b.height()));
                continue;
            }
            for (Text.Element el : line.getElements()) {
                Rect b = el.getBoundingBox();
                if (b != null) out.add(new SupplierInvoiceParser.Cell(el.getText(), b.left, b.top, b.width(), b.height()));
            }
        }
        return out;
    }

    /**
     * Opens the stream three times: once for size, once to decode and once for EXIF. The sample
     * size doubles until the longer side is at most 2200. For example, 4000×3000 uses sample 2 and
     * decodes to about 2000×1500. An unreadable orientation counts as normal.
     */
    static Bitmap decodeOriented(Context c, android.net.Uri u) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            if (in == null) return null; BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1, side = Math.max(bounds.outWidth, bounds.outHeight);
        while (side / sample > 2200) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = sample; opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap src;
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            if (in == null) return null; src = BitmapFactory.decodeStream(in, null, opts);
        }
        if (src == null) return null;
        int exif = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            if (in != null) exif = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, exif);
        } catch (Exception ignored) {}
        Matrix m = new Matrix();
        switch (exif) {
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            // Transpose is built as a 90° rotation followed by a horizontal mirror; transverse
            // uses 270° in the same way.
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(270); m.postScale(-1, 1); break;
            // Normal, undefined and any other value return the decoded bitmap unchanged.
            default: return src;
        }
        Bitmap oriented = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (oriented != src) src.recycle(); return oriented;
    }

    /**
     * Enlarges only small invoice images; returns null when no enlargement applies.
     */
    private static Bitmap upscaleSmallInvoice(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        int w = src.getWidth(), h = src.getHeight();
        int side = Math.max(w, h);
        if (side < 650 || side >= 2100) return null;
        double factor = Math.min(2.0, 2400d / side);
        int nw = (int) Math.round(w * factor), nh = (int) Math.round(h * factor);
        if ((long) nw * nh > 4_800_000L) {
            double shrink = Math.sqrt(4_800_000d / ((long) nw * nh));
            nw = (int) (nw * shrink);
            nh = (int) (nh * shrink);
        }
        // Returns null unless both dimensions actually grew.
        if (nw <= w || nh <= h) return null;
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    /**
     * Finds the longest vertical band of pale rows and returns it cropped and
     * enlarged, or null when the crop would not be significant.
     */
    private static Bitmap focusScreenshotPage(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        if (w < 330 || h < 450) return null;
        int stride = Math.max(2, h / 450);
        int start = -1, lastLight = -1, bestStart = -1, bestEnd = -1;
        int samples = 17, minNeutral = (int) Math.ceil(samples * 0.70);
        int allowedGap = Math.max(28, h / 34);
        for (int y = 0; y < h; y += stride) {
            int count = 0;
            for (int i = 0; i < samples; i++) {
                int x = (int) Math.round(w * (0.06 + 0.88 * i / (samples - 1d)));
                int p = src.getPixel(Math.min(w - 1, x), y);
                // Weighted luminance in the 0–255 range, computed with integer arithmetic.
                int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (lum >= 205) count++;
            }
            boolean pale = count >= minNeutral;
            if (pale) { if (start < 0) start = y; lastLight = y; }
            // The band closes only once a non-pale row lies more than allowedGap below the last
            // pale row. Its end is the last pale row plus one stride.
            if ((!pale && start >= 0 && (y - lastLight) > allowedGap)) {
                int end = Math.min(h, lastLight + stride);
                if (bestStart < 0 || end - start > bestEnd - bestStart) { bestStart = start; bestEnd = end; }
                start = -1; lastLight = -1;
            }
        }
        // Closes a band still open at the bottom edge.
        if (start >= 0) {
            int end = Math.min(h, lastLight + stride);
            if (bestStart < 0 || end - start > bestEnd - bestStart) { bestStart = start; bestEnd = end; }
        }
        // Rejects a band shorter than 24% of the height, or one running from the top 6% to the
        // bottom 6%, because such a crop would change almost nothing.
        if (bestStart < 0 || bestEnd - bestStart < h * 0.24) return null;
        if (bestStart < h * 0.06 && bestEnd > h * 0.94) return null;
        // Adds three strides of padding above and below while keeping the full width.
        int pad = stride * 3;
        int y0 = Math.max(0, bestStart - pad), y1 = Math.min(h, bestEnd + pad);
        int x0 = 0, x1 = w;
        int cropW = x1 - x0, cropH = y1 - y0;
        if (cropW < w * 0.65 || cropH < h * 0.24) return null;
        int side = Math.max(cropW, cropH);
        float factor = Math.min(2.8f, 2200f / Math.max(1, side));
        // Scales toward a 2200-pixel longer side, capped at 2.8x. Returns null when the gain would
        // be at most 12%.
        if (factor <= 1.12f) return null;
        int nw = Math.max(1, Math.round(cropW * factor));
        int nh = Math.max(1, Math.round(cropH * factor));
        if ((long) nw * nh > 4_800_000L) {
            double shrink = Math.sqrt(4_800_000d / ((long) nw * nh));
            nw = Math.max(1, (int) (nw * shrink));
            nh = Math.max(1, (int) (nh * shrink));
        }
        // The subset bitmap may be src itself, which the finally guards against before recycling.
        Bitmap crop = Bitmap.createBitmap(src, x0, y0, cropW, cropH);
        try { return Bitmap.createScaledBitmap(crop, nw, nh, true); }
        finally { if (crop != src && !crop.isRecycled()) crop.recycle(); }
    }

    /**
     * Removes colour, then stretches each channel around 128 by 1.55: v′ = 1.55·v − 70.4, so 100
     * becomes about 85 and 200 about 240, with results clamped to 0–255. Alpha is unchanged.
     */
    private static Bitmap grayscaleContrast(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0);
        float k = 1.55f, off = (1f - k) * 128f;
        cm.postConcat(new ColorMatrix(new float[] { k, 0, 0, 0, off, 0, k, 0, 0, off, 0, 0, k, 0, off, 0, 0, 0, 1, 0 }));
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(src, 0, 0, paint); return out;
    }

    /**
     * Reads every pixel into one int array of w·h entries. Luminance below limit becomes opaque
     * black and everything else opaque white.
     */
    private static Bitmap threshold(Bitmap src, int limit) {
        int w = src.getWidth(), h = src.getHeight(); Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] px = new int[w * h]; src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i], v = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            px[i] = v < limit ? Color.BLACK : Color.WHITE;
        }
        out.setPixels(px, 0, w, 0, 0, w, h); return out;
    }
}
