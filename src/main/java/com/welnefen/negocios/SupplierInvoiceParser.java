/*
 * Turns positioned OCR word boxes from photographs of supplier invoices into structured product
 * rows with amounts in cents, plus invoice-level subtotal, discount, total, row counters and
 * user-facing Spanish warnings. parse groups the cells into text lines, locates the table header
 * and the footer band, and reads footer amounts in one pass. It then runs several independent
 * table readers on fresh copies of the same summary and keeps the candidate that candidateScore
 * rates highest. The chosen rows pass through shared corrections: quantity repair, name cleanup,
 * trailing-row checks, reconciliation with the raw OCR text, duplicate-number handling, total
 * fallbacks and final-price table verification. mergePhotographs later joins per-photograph
 * results, and every step edits the same mutable Row objects by reference.
 */
package com.welnefen.negocios;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts positioned OCR cells of a supplier invoice into structured rows.
 */
public final class SupplierInvoiceParser {
    private static final String NUM = "[0-9][0-9.,]*";
    /**
     * Package words in singular, plural and accented forms, spliced into ITEM_TEXT and
     * PRESENTATION_AT_END. In those patterns the alternation is followed by whitespace, so a
     * shorter listed form such as "caja" that fails on "cajas" is retried with the longer one.
     */
    private static final String PRESENTATIONS =
            "caja|cajas|bolsa|bolsas|paquete|paquetes|pack|packs|"
                    + "blister|blíster|blisters|saco|sacos|fardo|fardos|"
                    + "bidón|bidon|bidones|bandeja|bandejas|rollo|rollos|"
                    + "docena|docenas|unidad|unidades|sobre|sobres|tubo|tubos|"
                    + "lata|latas|botella|botellas|bulto|bultos|par|pares|juego|juegos|"
                    + "pallet|pallets";
    /**
     * Count units accepted after the per-package number in flexibleRow's middle text, with
     * optional plural endings and trailing dots, e.g. "unid.", "uds", "pzas." or "cápsulas".
     */
    private static final String COUNT_UNITS = "unid(?:ades)?\\.?|und\\.?|uds?\\.?|piezas?|pzas?\\.?|"
            + "rollos?|bl[ií]ster(?:es)?|pastillas?|tabletas?|c[aá]psulas?|botellas?|latas?|sobres?";
    /**
     * Measure units for rows whose middle text gives a content size before the package count, e.g.
     * "500 ml 3" in flexibleRow.
     */
    private static final String PHYSICAL_UNITS = "kg|kilos?|kilogramos?|g|gramos?|l|litros?|ml|mililitros?|m|metros?|cm";
    private static final String RAW_4_DECIMAL = "(?:[0-9][0-9.,]*|)[.,][0-9]{4,6}";
    /**
     * Multiline anchor for one printed item in the raw text: at a line start, either a code
     * containing "-" or "/" or an item number of up to three digits, then the quantity (group 1,
     * 1..999999 with an optional ".00"/",00"), an optional pipe and an upper-case unit word. For
     * "3 12 UNIDADES ..." group 1 is "12" and the match ends after the unit word, where the
     * segment body begins.
     */
    private static final Pattern RAW_ITEM_ANCHOR = Pattern.compile(
            "(?im)^[ \t]*(?:[\\p{L}0-9]{2,16}[-/][\\p{L}0-9./-]{1,25}|[0-9]{1,3}[.)]?)[ \t]+"
                    + "([1-9][0-9]{0,5}(?:[.,]00)?)[ \t]*\\|?[ \t]+"
                    + "(?:UNIDAD(?:ES)?|UND\\.?|PZAS?\\.?|PIEZAS?|UDS?\\.?|CAJAS?|BOLSAS?|BIDONES?|"
                    + "GALONES?|LITROS?|LATAS?|PAQUETES?|SACOS?|PARES?|JUEGOS?|KGS?)(?=\\b)");
    /**
     * An amount with exactly two decimals and optional thousands groups, not glued to letters or
     * digits: "1.234,50" and "45.00" match, while "12.3456" does not because a digit follows the
     * second decimal.
     */
    private static final Pattern RAW_MONEY = Pattern.compile(
            "(?<![\\p{L}0-9])(?:[0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]+)[.,][0-9]{2}(?![\\p{L}0-9])");
    /**
     * RAW_GOODS_MARKER finds "(BIENES)" or "(SERVICIOS)" in any case. RAW_FINAL_PRICE_ITEM reads
     * one row of a final-price table: quantity (group 1), package word (group 2), price, discount
     * and final price with four to six decimals (groups 3-5), and a subtotal after "BS" (group 6);
     * the digits before the separator may be absent, so ",5000" is accepted.
     */
    private static final Pattern RAW_GOODS_MARKER = Pattern.compile("(?i)\\((?:BIENES|SERVICIOS)\\)");    private static final Pattern RAW_FINAL_PRICE_ITEM = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}])([1-9][0-9]{0,5})\\s+"
                    + "(BIDON(?:ES)?|CAJAS?|GALON(?:ES)?|FRASCOS?|BOTELLAS?|UNIDADES?|LATAS?|"
                    + "BOLSAS?|PAQUETES?|SACOS?|PARES?|JUEGOS?)\\s+"
                    + "((?:[0-9][0-9.,]*|)[.,][0-9]{4,6})\\s+"
                    + "((?:[0-9][0-9.,]*|)[.,][0-9]{4,6})\\s+"
                    + "((?:[0-9][0-9.,]*|)[.,][0-9]{4,6})\\s+"
                    + "BS[.,]?\\s*((?:[0-9][0-9.,]*|)[.,][0-9]{4,6})",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Supplier code shapes: four or more letters or digits followed by a unit suffix such as
     * "-UND", "PG" with six or more digits, or a bare run of five or more digits, each standing
     * alone. verifiedFinalPriceDescription drops text up to the last of them.
     */
    private static final Pattern RAW_SUPPLIER_SKU = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}])(?:[A-Z0-9]{4,}-(?:UND|UNID|PZA|PZAS|UD)|PG[0-9]{6,}|[0-9]{5,})(?![\\p{L}\\p{N}])");
    /**
     * Box content such as "CAJA 12 X 1 LT" or "CJ 24x1"; group 1 is the unit count.
     */
    private static final Pattern RAW_PACK_12X1 = Pattern.compile(
            "(?iu)\\b(?:CAJA|CJ)\\s*(\\d{1,3})\\s*[X×]\\s*1(?:\\s*(?:LT|L|LITRO))?\\b");
    /**
     * A whole line that holds only a capacity, optionally after a supplier code and
     * "UNIDAD"/"UND": for "UNIDAD 500 ML", group 1 is "UNIDAD" and group 2 is "500 ML".
     */
    private static final Pattern STANDALONE_CAPACITY_LINE = Pattern.compile(
            "(?iu)^(?:(?:[A-Z0-9]{4,}-(?:UND|UNID|PZA|PZAS|UD)|PG[0-9]{6,}|[0-9]{5,})\\s+)?"
                    + "(?:(UNIDAD|UND)\\s+)?(\\d{1,4}(?:[.,]\\d{1,2})?\\s*(?:ML|LTS?|LITROS?|L))$");
    /**
     * A capacity such as "1 LT" or "250ML" anywhere in a text, not glued to other letters or
     * digits; a description that already has one gets no capacity appended.
     */
    private static final Pattern PRINTED_CAPACITY = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}])\\d{1,4}(?:[.,]\\d{1,2})?\\s*(?:ML|LTS?|LITROS?|L)(?![\\p{L}\\p{N}])");

    /**
     * A flat line of item number, quantity, unit word and the rest: "3 12 PZAS TORNILLO 1,50
     * 18,00" gives index "3", quantity "12", unit "PZAS" and detail "TORNILLO 1,50 18,00".
     */
    private static final Pattern FLAT_INDEX_UNIT = Pattern.compile(
            "^\\s*(\\d{1,3})\\s+(\\d{1,6}(?:[.,]00)?)\\s+(PZAS?\\.?|PIEZAS?|UND\\.?|UDS?\\.?|UNID\\.?|"
                    + "UNIDADES?|PARES?|PAR|JGO\\.?|JUEGOS?|CAJAS?|BOLSAS?|PAQUETES?|PACKS?|"
                    + "BLISTERS?|SACOS?|ROLLOS?|LATAS?|BOTELLAS?)\\s+(.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Same as FLAT_INDEX_UNIT without a unit word; group 3 keeps all text after the quantity.
     */
    private static final Pattern FLAT_INDEX = Pattern.compile(
            "^\\s*(\\d{1,3})\\s+(\\d{1,6}(?:[.,]00)?)\\s+(.+)$");
    /**
     * A line that starts with a quantity only; parseFlatTableRows uses it only when INDEXED_START
     * does not also match.
     */
    private static final Pattern FLAT_QUANTITY = Pattern.compile("^\\s*(\\d{1,6}(?:[.,]00)?)\\s+(.+)$");
    /**
     * An amount is either prefixed by "Bs"/"$" with any digits, or ends in two decimals, and is
     * never followed by another digit; "12,50" and "Bs 45" match, a bare "1250" does not.
     */
    private static final Pattern FLAT_MONEY = Pattern.compile(
            "(?<![A-Za-z0-9])(?:(?:Bs\\.?\\s*|\\$\\s*)\\d[\\d.,]*|\\d[\\d.,]*[.,]\\d{2})(?!\\d)",
            Pattern.CASE_INSENSITIVE);
    /**
     * A line starting with an item number 1..999 (leading zeros allowed), followed by a code
     * containing "-" or "/" or by a letter; both checks are lookaheads, so the match covers only
     * the number and its spaces.
     */
    private static final Pattern INDEXED_START = Pattern.compile("^\\s*(0*[1-9][0-9]{0,2})\\s+(?:(?=[A-Z0-9]{2,14}[-/])|(?=[\\p{L}]))");
    /**
     * Splits a description into a leading supplier code containing "-" or "/" (group 1) and the
     * remaining name (group 2); the whole text must match.
     */
    private static final Pattern SUPPLIER_CODE = Pattern.compile("^([\\p{L}0-9]{2,14}[-/][\\p{L}0-9-/]{1,18})\\s+(.+)$");

    /**
     * A single-line item: description, presentation word, package count, an optional per-package
     * count with unit, then unit price and total, each optionally after "bs". "ACEITE caja 3 12
     * unid 45,00 135,00" gives groups "ACEITE", "caja", "3", "12", "45,00", "135,00".
     */
    private static final Pattern ITEM_TEXT = Pattern.compile(
            "^(.+?)\\s+(" + PRESENTATIONS + ")\\s+(\\d{1,6})"
                    + "(?:\\s+(\\d{1,6})\\s*(?:(?:por|x|/)\\s*)?(?:unid(?:ades)?\\.?|uds?\\.?|pzas?\\.?|piezas?|"
                    + "cajas?|bolsas?|paquetes?|blisters?|blísteres?|sacos?|packs?))?"
                    + "\\s+(?:bs\\.?\\s*)?([0-9][0-9.,]*)\\s+(?:bs\\.?\\s*)?([0-9][0-9.,]*)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Text followed by two amounts that each end in two decimals; group 2 is read as unit price
     * and group 3 as total.
     */
    private static final Pattern MONEY_AT_END = Pattern.compile(
            "^(.+?)\\s+(?:Bs\\.?\\s*)?([0-9][0-9.,]*[.,][0-9]{2})\\s+(?:Bs\\.?\\s*)?([0-9][0-9.,]*[.,][0-9]{2})\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Splits at the first presentation word after at least one character: group 1 description,
     * group 2 the word, group 3 the text between it and the amounts.
     */
    private static final Pattern PRESENTATION_AT_END = Pattern.compile(
            "^(.+?)\\s+(" + PRESENTATIONS + ")\\s+(.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Only static members; the class is never instantiated.
     */
    private SupplierInvoiceParser() {
    }

    /**
     * One OCR word box in pixel coordinates; the text is trimmed and null becomes "", so later
     * code can test isEmpty without null checks.
     */
    public static final class Cell {
        public final String text;
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        public Cell(String text, int left, int top, int width, int height) {
            this.text = text == null ? "" : text.trim();
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /**
         * Vertical center with integer division: top 100 and height 15 give 107. Every line
         * grouping and band test compares these values.
         */
        public int cy() {
            return top + height / 2;
        }
    }

    /**
     * One parsed line item. Amounts are in cents; -1 marks an amount that was not read for unit
     * price, gross, subtotal and discount, while totalCents starts at 0. The flags record how
     * values were obtained and whether a person must check the row.
     */
    public static final class Row {
        public String description = "";
        public String presentation = "";
        public String supplierCode = "";
        /**
         * Content description such as "12 unid" or "500 ml"; empty when no content size was read.
         */
        public String packageSize = ""; 
        public String discountText = "";
        public int lineNumber = 0;
        /**
         * Number of printed packages; 0 means the quantity is unknown.
         */
        public int packages = 0;
        /**
         * Units inside one package; 1 for unit-like presentations and 0 when the content is
         * unknown, which makes the row need review.
         */
        public int perPackage = 0;
        /**
         * 1-based photograph number, set by mergePhotographs.
         */
        public int sourcePage = 1;
        public long unitPriceCents = -1;
        public long grossCents = -1;
        public long subtotalCents = -1;
        public long discountCents = -1;
        public long totalCents = 0;
        /**
         * Percentage discount; -1 when none was printed. Several corrections run only when this is
         * not positive.
         */
        public double discountPercent = -1;
        public boolean inferredAmount = false;
        public boolean inferredQuantity = false;
        public boolean priceMissing = false;
        public boolean discountMissing = false;
        /**
         * The total column printed zero (or the row is unavailable with an empty total), so 0 is a
         * read value, not a missing one.
         */
        public boolean printedZeroTotal = false;
        /**
         * The total column itself holds a zero such as "0,00"; explicitlyUnavailableForReceipt
         * needs this together with notAvailable.
         */
        public boolean explicitPrintedZero = false;
        public boolean notAvailable = false;
        /**
         * Set by inferNoStockEndingGroup for the zero-total rows at the end of a table with an
         * availability column.
         */
        public boolean excludedByNoStockGroup = false;
        public boolean needsReview = false;
    }

    /**
     * Matches the quantity-anchored segments of the raw OCR text to parsed rows
     * in order. A segment whose price, discount and net agree replaces the
     * row's amounts, and a short description fragment after a (BIENES) or
     * (SERVICIOS) marker is moved from the next row to the row it ends.
     */
    static void reconcileStrongRawRowEvidence(Result invoice) {
        // Fewer than two rows, or no raw text, leaves the invoice untouched.
        if (invoice == null || invoice.rows.size() < 2 || safe(invoice.rawText).isEmpty()) return;
        // Each anchor marks where a printed item begins in the raw text; its quantity comes from
        // group 1.
        String raw = invoice.rawText; Matcher anchor = RAW_ITEM_ANCHOR.matcher(raw);
        List<Integer> starts = new ArrayList<>(), bodies = new ArrayList<>(), qtys = new ArrayList<>();
        while (anchor.find()) {
            // countValue returns 0 for text it cannot read, so such anchors are dropped.
            int qty = countValue(anchor.group(1)); if (qty < 1) continue;
            starts.add(anchor.start()); bodies.add(anchor.end()); qtys.add(qty);
        }
        if (starts.isEmpty()) return;
        List<RawProductSegment> segments = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            // A segment body runs from just after the anchor's unit word to the start of the next
            // anchor, and the last one to the end of the text, so it holds one item's description
            // and amounts.
            int end = i + 1 == starts.size() ? raw.length() : starts.get(i + 1);
            segments.add(new RawProductSegment(raw.substring(bodies.get(i), end), qtys.get(i)));
        }
        // Segments are matched to rows in order: each search starts after the last matched row, so
        // a match never goes backwards.
        List<Integer> matches = new ArrayList<>(); int previousRow = -1;
        for (RawProductSegment rawRow : segments) {
            int found = -1;
            // A segment that fits two or more remaining rows is ambiguous and stays unmatched
            // (-1); previousRow then keeps its old value.
            for (int j = previousRow + 1; j < invoice.rows.size(); j++) {
                if (!rawMatchesVisibleProduct(rawRow, invoice.rows.get(j))) continue;
                if (found < 0) found = j;
                else { found = -1; break; }
            }
            matches.add(found);
            if (found >= 0) previousRow = found;
        }
        for (int i = 0; i < segments.size(); i++) {
            int rowIndex = matches.get(i);
            if (rowIndex < 0) continue;
            RawProductSegment rawRow = segments.get(i);
            Row row = invoice.rows.get(rowIndex);
            // Only verified segments change amounts, and only on rows without a percentage
            // discount. Example: qty 3, price 1000, discount 150, net 2850 gives gross 3000, and
            // 3000 - 150 = 2850, so price 1000 and discount 150 are written.
            if (rawRow.verifiedAmounts && row.discountPercent <= 0) {
                long gross = safeProduct(rawRow.qty, rawRow.price);
                if (row.unitPriceCents != rawRow.price || row.discountCents != rawRow.discount
                        || row.grossCents != gross) {
                    row.unitPriceCents = rawRow.price;
                    row.discountCents = rawRow.discount;
                    // Locale.ROOT keeps a dot as decimal separator: 150 cents gives "1.50".
                    row.discountText = String.format(Locale.ROOT, "%.2f", rawRow.discount / 100.0);
                    row.discountPercent = -1; row.grossCents = gross;
                    row.priceMissing = false; row.discountMissing = false; row.needsReview = true;
                    invoice.warnings.add("Partida " + (row.lineNumber > 0 ? row.lineNumber : rowIndex + 1)
                            + ": precio y descuento cotejados con el texto OCR de la misma fila. Confirmá "
                            + "los valores impresos antes de guardar.");
                }
            }
            // Moving a name fragment needs the next segment to have matched exactly the next row,
            // so both rows belong to consecutive printed items.
            if (i + 1 >= segments.size() || matches.get(i + 1) != rowIndex + 1) continue;
            Row next = invoice.rows.get(rowIndex + 1); Matcher marker = RAW_GOODS_MARKER.matcher(rawRow.body);
            // Only the last goods/services marker in the body counts; the text after it is the
            // candidate fragment.
            int markerEnd = -1; while (marker.find()) markerEnd = marker.end();
            if (markerEnd < 0) continue;
            String prefix = safe(rawRow.body.substring(markerEnd));
            // The fragment is rejected when empty, longer than 36 characters, containing a
            // two-decimal amount, or containing page or total words, so footer text and numbers
            // are never moved.
            if (prefix.isEmpty() || prefix.length() > 36 || prefix.matches(".*[\\p{L}0-9]+[.,][0-9]{2}.*")
                    || prefix.matches("(?i).*(?:pagina|p[aá]gina|total|saldo|subtotal).*")) continue;
            // Pattern.quote makes OCR characters literal; the fragment must open the next row's
            // description and end at a space or the text end.
            Matcher nextPrefix = Pattern.compile("(?iu)^" + Pattern.quote(prefix) + "(?:\\s+|$)")
                    .matcher(next.description);
            if (!nextPrefix.find()) continue;
            String trailing = safe(next.description.substring(nextPrefix.end()));
            // After removal the next description must keep at least four characters with three
            // letters in a row, and the fragment is not appended twice to a row that already ends
            // with it.
            if (trailing.length() < 4 || !trailing.matches(".*[\\p{L}]{3}.*")
                    || readableWords(row.description).endsWith(readableWords(prefix))) continue;
            row.description = safe(row.description + " " + prefix); next.description = trailing;
            row.needsReview = true; next.needsReview = true;
            invoice.warnings.add("Partidas " + (row.lineNumber > 0 ? row.lineNumber : rowIndex + 1)
                    + " y " + (next.lineNumber > 0 ? next.lineNumber : rowIndex + 2)
                    + ": fragmento final de descripción reasignado según límites OCR de los productos. "
                    + "Revisá ambos nombres.");
        }
    }

    /**
     * A segment fits a row when the quantities are equal, the description is not empty, the net
     * equals the row total when the segment's amounts are verified, and the first two words of
     * three or more characters in the body appear together in the row's description. A body
     * starting "de aceite motor" checks for "aceite motor".
     */
    private static boolean rawMatchesVisibleProduct(RawProductSegment raw, Row row) {
        if (raw.qty < 1 || row.packages != raw.qty || row.description.isEmpty()) return false;
        if (raw.verifiedAmounts && row.totalCents != raw.net) return false;
        String[] parts = readableWords(raw.body).split(" "); StringBuilder words = new StringBuilder();
        // Words shorter than three characters are skipped, so articles and stray marks do not form
        // the key.
        int kept = 0; for (String word : parts) {
            if (word.length() < 3) continue;
            if (words.length() > 0) words.append(' '); words.append(word);
            if (++kept == 2) break;
        }
        // Fewer than two usable words never match.
        return kept == 2 && readableWords(row.description).contains(words.toString());
    }

    /**
     * Folds accents and case and turns each run of other characters into one space: "Aceite-Motor
     * (1L)" becomes "aceite motor 1l".
     */
    private static String readableWords(String value) {
        return safe(folded(value).replaceAll("[^\\p{L}\\p{N}]+", " "));
    }

    /**
     * Reads the last three two-decimal amounts of a segment as price, discount and net, and marks
     * them verified when quantity times price minus discount is within 2 cents of the net.
     */
    private static final class RawProductSegment {
        final String body; final int qty; final long price, discount, net; final boolean verifiedAmounts;
        RawProductSegment(String body, int qty) {
            this.body = body; this.qty = qty;
            List<String> values = new ArrayList<>(); Matcher money = RAW_MONEY.matcher(body);
            while (money.find()) values.add(money.group());
            long parsedPrice = -1, parsedDiscount = -1, parsedNet = -1;
            // With fewer than three amounts all three stay -1, so verifiedAmounts is false.
            if (values.size() >= 3) { int last = values.size();
                parsedPrice = moneyCents(values.get(last - 3));
                parsedDiscount = moneyCents(values.get(last - 2));
                parsedNet = moneyCents(values.get(last - 1)); }
            price = parsedPrice; discount = parsedDiscount; net = parsedNet;
            // safeProduct returns 0 on overflow, which also fails the gross > 0 check.
            long gross = price > 0 ? safeProduct(qty, price) : 0;
            verifiedAmounts = price > 0 && discount >= 0 && gross > 0 && net > 0 && gross >= discount
                    && Math.abs(gross - discount - net) <= 2;
        }
    }

    /**
     * Parse outcome for one photograph or for a merged document. Amounts use -1 for "not found";
     * the counters feed the warnings and the candidate score.
     */
    public static final class Result {
        public String supplier = "";
        public String reference = "";
        public String rawText = "";
        public long subtotalCents = -1;
        public long discountCents = -1;
        public long totalCents = -1;
        public double discountPercent = -1;
        /**
         * Rows the document seems to contain, including numbering gaps; may exceed rows.size().
         */
        public int expectedRows = 0;
        /**
         * Rows that could not be read or need review, as counted by the reader that produced the
         * rows.
         */
        public int unparsedRows = 0;
        public int duplicateRows = 0;
        public int missingIndexes = 0;
        public int pageCount = 1;
        /**
         * True when the table start was inferred without a header or when the handwritten reader
         * produced the rows.
         */
        public boolean handwrittenAssist = false;
        public final List<String> warnings = new ArrayList<>();
        public final List<Row> rows = new ArrayList<>();
        /**
         * Header cells of this photograph; a caller can pass them to parse for the next photograph
         * as inheritedHeader.
         */
        public final List<Cell> tableHeader = new ArrayList<>();
    }

    /**
     * Merges the results of several photographs of one document. A row that
     * appears identically on both sides of a photograph border is kept once.
     */
    public static Result mergePhotographs(List<Result> pages) {
        // An empty list or a null page is an error rather than an empty result; the message names
        // the 1-based photograph.
        if (pages == null || pages.isEmpty()) throw new IllegalArgumentException("No hay fotografías para analizar.");
        Result out = new Result(); out.pageCount = pages.size();
        StringBuilder raw = new StringBuilder();
        for (int page = 0; page < pages.size(); page++) {
            Result current = pages.get(page); if (current == null) throw new IllegalArgumentException("No se pudo leer la fotografía " + (page + 1) + ".");
            // A marker line separates the raw texts of consecutive photographs.
            if (raw.length() > 0) raw.append("\n\n--- FOTO ").append(page + 1).append(" ---\n");
            raw.append(current.rawText == null ? "" : current.rawText);
            int overlapSkipped = 0;
            for (int i = 0; i < current.rows.size(); i++) {
                Row row = current.rows.get(i);
                // Only the first row of each photograph is compared, and only with the last row
                // kept so far, since an overlap between two photographs sits at their shared
                // border.
                if (i == 0 && !out.rows.isEmpty() && samePhotographBorderRow(out.rows.get(out.rows.size() - 1), row)) {
                    overlapSkipped++;
                    // page is the 0-based index, so page and page + 1 name the previous and
                    // current photograph 1-based: index 1 gives "Fotos 1 y 2".
                    out.warnings.add("Fotos " + page + " y " + (page + 1) + ": renglón idéntico en el borde, conservado una sola vez. Confirmá contra la nota.");
                    continue;
                }
                // Rows are shared with the input results, so sourcePage is written on the same
                // objects.
                row.sourcePage = page + 1; out.rows.add(row);
            }
            // Each photograph adds the larger of its rows and its own expected count, less the
            // border rows dropped.
            out.expectedRows += Math.max(current.rows.size(), current.expectedRows) - overlapSkipped;
            out.unparsedRows += current.unparsedRows; out.duplicateRows += current.duplicateRows;
            out.missingIndexes += current.missingIndexes; out.handwrittenAssist |= current.handwrittenAssist;
            // Later photographs overwrite earlier subtotal, discount and percentage values
            // whenever they have one.
            if (current.subtotalCents >= 0) out.subtotalCents = current.subtotalCents;
            if (current.discountCents >= 0) out.discountCents = current.discountCents;
            if (current.discountPercent >= 0) out.discountPercent = current.discountPercent;
            // The grand total comes only from the last photograph, even when it is -1 there.
            if (page == pages.size() - 1) out.totalCents = current.totalCents;
            for (String warning : current.warnings) out.warnings.add("Foto " + (page + 1) + ": " + warning);
            if (current.rows.isEmpty() && current.rawText != null && !current.rawText.isEmpty())
                out.warnings.add("Foto " + (page + 1) + ": se leyó texto, pero no se separaron productos.");
        }
        out.rawText = raw.toString();
        // A missing or zero total only adds a warning; the rows are still returned.
        if (out.totalCents <= 0) out.warnings.add("Total general no detectado en la última fotografía. Revisá las páginas; completalo manualmente solo con el documento original.");
        return out;
    }

        /**
         * Checks the last rows for amounts that are probably misreads and clears them, marking the
         * row for review. Rows with a printed zero, no availability or the no-stock group flag are
         * skipped.
         */
        static void reviewTrailingTableAmounts(Result invoice) {
        List<Row> rows = invoice.rows;
        if (rows.isEmpty()) return;
        // Counts rows with a zero and with a positive absolute discount; rows with a percentage
        // discount are left out of both counts.
        int zeroDiscountRows = 0, positiveDiscountRows = 0;
        for (Row row : rows) {
            if (row.discountPercent > 0) continue;
            if (row.discountCents == 0) zeroDiscountRows++;
            if (row.discountCents > 0) positiveDiscountRows++;
        }
        // The table has "systematic zero discounts" with at least 8 rows, zero-discount rows at
        // least max(4, two thirds) and positive ones at most max(2, one eighth). With 12 rows that
        // needs at least 8 zero and at most 2 positive.
        boolean systematicZero = rows.size() >= 8 && zeroDiscountRows >= Math.max(4, rows.size() * 2 / 3)
                && positiveDiscountRows <= Math.max(2, rows.size() / 8);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.printedZeroTotal || row.notAvailable || row.excludedByNoStockGroup) continue;
            int line = row.lineNumber > 0 ? row.lineNumber : i + 1;
            // Only the last three rows are examined.
            boolean last = i >= rows.size() - 3;
            // A total below half the unit price with no discount is taken as a page number read as
            // the amount: price 4500 and total 12 clear the total and gross.
            if (last && row.unitPriceCents > 0 && row.totalCents > 0 && row.totalCents < row.unitPriceCents / 2
                    && row.discountCents <= 0 && row.discountPercent <= 0) {
                row.totalCents = 0; row.grossCents = 0; row.inferredAmount = false; row.needsReview = true;
                invoice.warnings.add("Partida " + line + ": importe de la última fila demasiado pequeño. "
                        + "Posible número de página leído como importe; comprobalo contra la fotografía.");
            }
            // Per-package net by integer division; 0 when quantity or total is missing.
            long net = row.packages > 0 && row.totalCents > 0 ? row.totalCents / row.packages : 0;
            // The discount dominates when it is at least three quarters of the per-package net:
            // total 4000 for 2 packages gives net 2000, and a discount of 1600 reaches 1500.
            boolean discountDominates = net > 0 && row.discountCents > 0 && row.discountCents >= 3 * net / 4;
            boolean zeroNeighbor = (i > 0 && rows.get(i - 1).discountCents == 0)
                    || (i + 1 < rows.size() && rows.get(i + 1).discountCents == 0);
            // All conditions together mean a lone positive discount among zero-discount neighbours
            // in the last rows; price and discount are then dropped and only the net is kept.
            if (last && systematicZero && zeroNeighbor && discountDominates && row.discountPercent < 0
                    && row.unitPriceCents > 0 && row.packages > 0 && row.totalCents > 0) {
                row.discountCents = -1; row.discountText = ""; row.grossCents = 0;
                row.unitPriceCents = -1; row.priceMissing = true; row.discountMissing = true; row.needsReview = true;
                invoice.warnings.add("Partida " + line + ": precio/descuento aislado y dudoso en la última fila. "
                        + "Conservamos el neto; verificá la columna original antes de confirmar.");
            }
        }
    }

    /**
     * In a table with an availability (S/C) column, or from a known supplier,
     * two or more trailing rows with a printed zero total after a priced row
     * are excluded from the purchase and marked for review.
     */
    private static int inferNoStockEndingGroup(Result invoice) {
        // Fewer than three rows never form a group.
        if (invoice == null || invoice.rows.size() < 3) return 0;
        String text = folded(invoice.rawText);
        // Looks for an "S/C" token (slash, dot or dash between the letters) surrounded by
        // whitespace or the text ends; without a flag, ^ and $ match only at the start and end of
        // the whole text.
        boolean hasAvailabilityColumn = Pattern.compile("(?i)(?:^|\\s)s\\s*[/.-]\\s*c(?:$|\\s)")
                .matcher(text).find();
        // A fixed word in the folded text also enables the rule when no availability column is
        // present.
        boolean hasExplicitGroupSignature = text.contains("beisite");
        if (!hasAvailabilityColumn && !hasExplicitGroupSignature) return 0;
        // Walks back from the last row while rows have a printed zero total, a total of 0 and a
        // positive quantity.
        int start = invoice.rows.size();
        while (start > 0) {
            Row row = invoice.rows.get(start - 1);
            if (row.totalCents != 0 || !row.printedZeroTotal || row.packages <= 0) break;
            start--;
        }
        // Example: 10 rows whose last two are zero rows give start 8 and group 2; row 7 must then
        // have a positive total.
        int group = invoice.rows.size() - start;
        // The group needs at least two rows and a priced row right before it.
        if (group < 2 || start == 0 || invoice.rows.get(start - 1).totalCents <= 0) return 0;
        for (int i = start; i < invoice.rows.size(); i++) {
            // Rows are marked, not removed; explicitlyUnavailableForReceipt reads the flag.
            Row row = invoice.rows.get(i); row.excludedByNoStockGroup = true; row.needsReview = true;
        }
        return group;
    }

    /**
     * Returns the name with footer text removed and a few fixed OCR corrections applied; parse
     * compares the result with the input and marks the row for review when it differs.
     */
    private static String normalizeSafeProductName(String value) {
        // Cuts footer text off the name and applies a few known OCR corrections.
        String cleaned = trimDocumentFooterFromItem(value)
                .replaceAll("(?iu)(\\bSHELL\\s+)HELI(?:K|DX|D[XK])(\\s+ULTRA\\b)", "$1HELIX$2");
        // The character corrections inside this one product name are applied only when the folded
        // name matches its full pattern, so other names never have digits and letters swapped.
        if (folded(cleaned).matches("(?s).*\\bshell\\s+helix\\s+ultra\\b.*\\b[0o]w20\\s+sp\\s+cj\\b.*")) {
            cleaned = cleaned
                    .replaceAll("(?iu)\\bOW20(?=\\s+SP\\s+CJ\\b)", "0W20")
                    .replaceAll("(?iu)\\b384LTS\\b", "3B4LTS")
                    .replaceAll("(?iu)\\b681LT\\b", "6B1LT");
        }
        // Replaced only when the whole name matches exactly.
        if (cleaned.matches("(?iu)LANQUE\\s+CRE")) cleaned = "TANQUE CRE";
        return cleaned;
    }

    /**
     * Finds the first amount after a label pattern, allowing a colon and "Bs"; the amount needs
     * two decimals and may not be followed by a digit or slash, which keeps dates out. Returns -1
     * when none is found.
     */
    private static long moneyAfterLabel(String text, String labelPattern) {
        Matcher money = Pattern.compile("(?i)\\b" + labelPattern + "\\s*:?\\s*(?:Bs\\.?\\s*)?([0-9][0-9.,]*[.,][0-9]{2})(?![0-9/])")
                .matcher(text == null ? "" : text);
        return money.find() ? moneyCents(money.group(1)) : -1;
    }

    /**
     * Receipt footers often separate a total label from its numeric value;
     * the amount to the right of the label that best fits is returned, or -1.
     */
    private static long footerTotalByPosition(List<Cell> cells, int headerY, long computedSubtotal) {
        // best stays -1 when no label has a usable amount beside it.
        long best = -1; int bestScore = Integer.MIN_VALUE;
        for (Cell label : cells) {
            // Only labels more than 8 pixels below the header line count.
            if (label.cy() <= headerY + 8) continue;
            // The label is reduced to letters and single spaces: "TOTAL Bs.:" becomes "total bs".
            String normalized = folded(label.text).replaceAll("[^a-z\\s]", " ").replaceAll("\\s+", " ").trim();
            if (!normalized.matches("(?:esta nota|total(?: s d)?(?: bs)?|total general(?: bs)?|total neto(?: bs)?|importe total(?: bs)?)")) continue;
            for (Cell value : cells) {
                // dx is the gap from the label's right edge to the value's left edge; values to
                // the left or more than 1000 px away, or vertically further than max(20, twice the
                // label height), are ignored.
                int dx = value.left - (label.left + label.width);
                int dy = Math.abs(value.cy() - label.cy());
                if (dx < 0 || dx > 1000 || dy > Math.max(20, label.height * 2) || !monetaryCell(value.text)) continue;
                long amount = moneyCents(value.text); if (amount <= 0) continue;
                // Closer values score higher: dx 200 and dy 4 give 100 - 10 - 4 = 86; a plain
                // "total" label adds 15.
                int score = 100 - Math.min(45, dx / 20) - Math.min(25, dy);
                if (normalized.contains("esta nota")) score += 20;
                if (normalized.equals("total bs") || normalized.equals("total")) score += 15;
                // Agreement with the computed row sum dominates: within 2 cents adds 100,
                // otherwise one point is lost per 100 cents of difference, up to 65.
                if (computedSubtotal > 0) { long difference = Math.abs(amount - computedSubtotal);
                    if (difference <= 2) score += 100; else score -= Math.min(65, (int) (difference / 100)); }
                if (score > bestScore) { bestScore = score; best = amount; }
            }
        }
        return best;
    }

    /**
     * Joins the texts of cells whose left edge lies in [left, right), in the current order of
     * row.cells, which joined() sorts by left edge.
     */
    private static String joinColumn(TextRow row, int left, int right) {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : row.cells)
            if (cell.left >= left && cell.left < right) { if (builder.length() > 0) builder.append(' '); builder.append(cell.text); }
        return safe(builder.toString());
    }

    /**
     * Returns a copy of the cells of the first text line that has both a quantity word and a
     * description word, or an empty list; parse uses it to fill tableHeader and to decide whether
     * an inherited header is needed.
     */
    public static List<Cell> findTableHeader(List<Cell> cells) {
        if (cells == null || cells.isEmpty()) return Collections.emptyList();
        for (TextRow row : group(cells)) {
            String text = folded(row.joined());
            if ((text.contains("cant") || text.contains("cantidad") || text.contains("qty"))
                    && (text.contains("detalle") || text.contains("descripcion") || text.contains("producto")
                    || text.contains("articulo") || text.contains("concepto"))) return new ArrayList<>(row.cells);
        }
        return Collections.emptyList();
    }

    /**
     * Parses one photograph without a header carried over from an earlier one.
     */
    public static Result parse(List<Cell> rawCells) {
        return parse(rawCells, Collections.emptyList());
    }

    /**
     * Parses one photograph's cells. inheritedHeader is used only when this photograph has no
     * header line of its own; an empty or null cell list gives an empty Result.
     */
    public static Result parse(List<Cell> rawCells, List<Cell> inheritedHeader) {
        Result out = new Result();
        if (rawCells == null || rawCells.isEmpty()) return out;
        List<Cell> local = findTableHeader(rawCells);
        if (!local.isEmpty()) out.tableHeader.addAll(local);

        List<Cell> rows = rawCells;
        // Without a local header, the inherited header is scaled to this photograph's width and
        // placed at y = 0, and every cell is shifted down so the header sits above all of them.
        // Example: header width 2000 and local width 1000 give scale 0.5; a header bottom of 60
        // gives an offset of max(70, 95) = 95.
        if (findTableHeader(rawCells).isEmpty() && inheritedHeader != null && !inheritedHeader.isEmpty()) {
            int localWidth = 1, headerWidth = 1, headerBottom = 1;
            for (Cell cell : rawCells) localWidth = Math.max(localWidth, cell.left + cell.width);
            for (Cell cell : inheritedHeader) {
                headerWidth = Math.max(headerWidth, cell.left + cell.width);
                headerBottom = Math.max(headerBottom, cell.top + cell.height);
            }
            double scale = (double) localWidth / headerWidth;
            int offset = Math.max(70, headerBottom + 35);
            List<Cell> rebased = new ArrayList<>();
            for (Cell cell : inheritedHeader)
                rebased.add(new Cell(cell.text, (int) Math.round(cell.left * scale), 0,
                        Math.max(1, (int) Math.round(cell.width * scale)), Math.max(1, cell.height)));
            for (Cell cell : rawCells)
                rebased.add(new Cell(cell.text, (int) Math.round(cell.left * scale), cell.top + offset,
                        Math.max(1, (int) Math.round(cell.width * scale)), cell.height));
            rows = rebased;
        }
        // From here the readers work on text lines built from the possibly rebased cells.
        List<TextRow> trs = group(rows);
        StringBuilder raw = new StringBuilder();
        int tableY = -1, footerY = Integer.MAX_VALUE;
        // One pass builds the raw text, finds the header line (tableY) and the first footer line
        // below it (footerY), and reads footer amounts.
        for (TextRow row : trs) {
            String joined = row.joined();
            if (raw.length() > 0) raw.append('\n');
            raw.append(joined);
            String lower = folded(joined);
            boolean description = lower.contains("descripcion") || lower.contains("descrip")
                    || lower.contains("detalle") || lower.contains("detal") || lower.contains("producto")
                    || lower.contains("articulo") || lower.contains("concepto") || lower.contains("servicio");
            boolean quantity = lower.contains("cant") || lower.contains("cantidad") || lower.contains("qty");
            // Only the first line with both a description word and a quantity word becomes tableY.
            if (tableY < 0 && description && quantity) tableY = row.cy;
            // A detached "Subtotal:" label on the header's second line is not the
            // footer boundary.
            boolean detachedSecondHeaderLine = tableY >= 0 && row.cy > tableY && row.cy - tableY <= 75
                    && lower.matches("^(?:sub\\s*total|subtotal)\\s*:?$");
            // A total-like line below the header ends the table; taking the minimum keeps the
            // highest such line.
            if (!detachedSecondHeaderLine && tableY >= 0 && row.cy > tableY && lower.matches(
                    "^(?:bs\\s*)?(?:subtotal|sub total|importe total|total factura|total a pagar|total)\\b.*"))
                footerY = Math.min(footerY, row.cy);
            // Footer phrases end the table too, except on a line starting with an item number and
            // having at least four cells, which is treated as an item row that merged with footer
            // text.
            if (tableY >= 0 && row.cy > tableY && isSupplierFooterBoundary(lower)) {
                boolean hasIndexedItemOnSameLine = lower.matches("^\\d{1,3}\\s+.*") && row.cells.size() >= 4;
                if (!hasIndexedItemOnSameLine) footerY = Math.min(footerY, row.cy);
            }

            // The last amount on the line, or -1.
            long readValue = readFooterMoney(joined);
            if (lower.matches("^(?:bs\\s*)?(?:subtotal|sub total|total parcial)\\b.*")) {
                if (readValue >= 0) out.subtotalCents = readValue;
            } else if (lower.startsWith("descuento") || lower.startsWith("bonificacion")) {
                // A percentage sets discountCents to 0 here; the cents value is computed from the
                // subtotal after the loop. Otherwise the amount read is stored when it is not
                // negative.
                out.discountPercent = readPercent(joined);
                if ((out.discountPercent >= 0 ? 0 : readValue) >= 0)
                    out.discountCents = out.discountPercent >= 0 ? 0 : readValue;
            }
            // A "esta nota" amount anywhere in the line sets the total; a labelled total later in
            // the same line overrides it.
            long noteTotal = moneyAfterLabel(joined, "esta\\s+nota");
            if (noteTotal > 0) out.totalCents = noteTotal;
            // Each matching line overwrites the previous total, so the lowest labelled total in
            // the document wins.
            if (lower.matches("^(?:bs\\s*)?(?:total|total general|total factura|total de factura|total facturado|"
                    + "total a pagar|total neto|importe total|monto total|neto a pagar|esta nota)\\b.*")
                    && readValue > 0) out.totalCents = readValue;
        }
        out.rawText = raw.toString();
        // Final-price tables may print "Total:" in a form the labels above miss; the last such
        // amount is used.
        if (out.totalCents <= 0 && folded(out.rawText).contains("pfinal")) {
            long explicitTotal = explicitFinalPriceGrandTotal(out.rawText);
            if (explicitTotal > 0) out.totalCents = explicitTotal;
        }
        // Example: subtotal 50000 at 10 % gives a discount of 5000.
        if (out.discountPercent >= 0 && out.subtotalCents > 0)
            out.discountCents = Math.round(out.subtotalCents * out.discountPercent / 100.0);

        // Without a recognised header, the first line that looks like an item sets the table
        // start, and the result is flagged for full review.
        if (tableY < 0) {
            tableY = inferTableStart(trs);
            if (tableY >= 0) {
                out.handwrittenAssist = true;
                out.warnings.add("No se reconocieron los encabezados de la tabla; se usó lectura por renglones y requiere revisión completa.");
            }
        }
        if (tableY < 0) return out;

        Result selected = null;
        // The column-deducing grid reader runs only when the header was inferred.
        if (out.handwrittenAssist) {
            Result unlabeled = copySummary(out);
            List<Row> grid = parseUnlabeledGrid(rows, tableY, footerY, unlabeled);
            if (!grid.isEmpty()) {
                unlabeled.rows.addAll(grid);
                selected = unlabeled;
            }
        }
        Result positioned = copySummary(out);
        // Each reader gets its own copy of the summary, so counters and warnings from losing
        // candidates do not leak into the result.
        List<Row> positionedRows = parseQuantityAnchoredTable(rows, trs, tableY, footerY, positioned);
        positioned.rows.addAll(positionedRows);
        if (!positionedRows.isEmpty()
                && (selected == null || candidateScore(positioned) > candidateScore(selected)))
            selected = positioned;
        // The best candidate so far sets a reference row count: later readers must return at least
        // referenceCount - 1 rows to compete. With 10 expected rows, a reader needs 9 or more.
        int referenceCount = selected == null ? 0 : selected.expectedRows;

        Result geometric = copySummary(out);
        List<Row> geometricRows = parsePositionedTable(trs, tableY, footerY, geometric);
        geometric.rows.addAll(geometricRows);
        if (!geometricRows.isEmpty() && (referenceCount == 0 || geometricRows.size() >= Math.max(1, referenceCount - 1))
                && (selected == null || candidateScore(geometric) > candidateScore(selected)))
            selected = geometric;

        Result flatParsed = copySummary(out);
        List<Row> flatRows = parseFlatTableRows(trs, tableY, footerY, flatParsed);
        flatParsed.rows.addAll(flatRows);
        if (!flatRows.isEmpty() && (referenceCount == 0 || flatRows.size() >= Math.max(1, referenceCount - 1))
                && (selected == null || candidateScore(flatParsed) > candidateScore(selected)))
            selected = flatParsed;

        Result indexedParsed = copySummary(out);
        List<Row> indexedRows = parseIndexedRows(trs, tableY, footerY, indexedParsed);
        indexedParsed.rows.addAll(indexedRows);
        if (!indexedRows.isEmpty() && (referenceCount == 0 || indexedRows.size() >= Math.max(1, referenceCount - 1))
                && (selected == null || candidateScore(indexedParsed) > candidateScore(selected)))
            selected = indexedParsed;

        // The handwritten reader runs only when no structured reader produced rows.
        if (selected == null) {
            Result handwritten = copySummary(out);
            List<Row> handwrittenRows = parseHandwrittenCandidates(trs, tableY, footerY, handwritten);
            handwritten.rows.addAll(handwrittenRows);
            if (!handwrittenRows.isEmpty()) selected = handwritten;
        }
        // Last fallback: splits every numbered line at fixed fractions of the page width: number
        // up to 9.5 %, description to 35 %, presentation to 51 %, packages to 57.5 %, per-package
        // to 73 %, unit price to 85.5 % and total beyond.
        Result geometricOnly = copySummary(out);
        int maxX = 1; for (Cell cell : rows) maxX = Math.max(maxX, cell.left + cell.width);
        List<TextRow> numberedLines = new ArrayList<>();
        for (TextRow row : trs) {
            if (row.cy <= tableY || row.cy >= footerY) continue;
            String number = joinColumn(row, 0, (int) (maxX * 0.095));
            // A line qualifies when its first column holds a number of one to three digits.
            if (number.matches("[0-9]{1,3}") && row.joined().length() > 3) numberedLines.add(row);
        }
        for (TextRow row : numberedLines) {
                Row item = new Row();
                item.lineNumber = countValue(joinColumn(row, 0, (int) (maxX * 0.095)));
                String desc = joinColumn(row, (int) (maxX * 0.095), (int) (maxX * 0.35));
                String presentation = joinColumn(row, (int) (maxX * 0.35), (int) (maxX * 0.51));
                String packAndUnit = joinColumn(row, (int) (maxX * 0.51), (int) (maxX * 0.575));
                String perPackage = joinColumn(row, (int) (maxX * 0.575), (int) (maxX * 0.73));
                String unitPrice = joinColumn(row, (int) (maxX * 0.73), (int) (maxX * 0.855));
                String total = joinColumn(row, (int) (maxX * 0.855), Integer.MAX_VALUE);
                item.description = safe(desc);
                item.presentation = safe(presentation);
                if (item.presentation.isEmpty())
                    item.presentation = safe(readValue(perPackage, "por\\s+(\\p{L}+)")).toLowerCase(Locale.ROOT);
                item.packages = countValue(packAndUnit);
                item.perPackage = countValue(perPackage);
                item.totalCents = moneyCents(total);
                item.subtotalCents = item.totalCents;
                long directUnitPrice = moneyCents(unitPrice);
                if (item.totalCents <= 0 && item.packages > 0 && directUnitPrice > 0) {
                    // Without a readable amount, derive it from quantity and
                    // unit price and flag it as inferred.
                    item.unitPriceCents = directUnitPrice;
                    item.totalCents = item.packages * directUnitPrice;
                    item.grossCents = item.totalCents;
                    item.inferredAmount = true;
                }
                // plainRow reads the whole line as text and fills only the fields the column split
                // left empty.
                Row eachRow = plainRow(row.joined());
                if (eachRow != null) {
                    if (item.description.isEmpty()) item.description = eachRow.description;
                    if (item.presentation.isEmpty()) item.presentation = eachRow.presentation;
                    if (item.packages == 0) item.packages = eachRow.packages;
                    if (item.perPackage == 0) item.perPackage = eachRow.perPackage;
                    if (item.totalCents == 0) item.totalCents = eachRow.totalCents;
                    if (item.unitPriceCents <= 0) item.unitPriceCents = eachRow.unitPriceCents;
                }
                item.needsReview = item.needsReview || item.description.isEmpty() || item.packages < 1
                        || item.perPackage < 1 || item.totalCents <= 0;
                // Lines with neither description nor packages are dropped.
                if (!item.description.isEmpty() || item.packages > 0) geometricOnly.rows.add(item);
            }
        if (!geometricOnly.rows.isEmpty()) {
            geometricOnly.expectedRows = geometricOnly.rows.size();
            for (Row item : geometricOnly.rows) if (item.needsReview) geometricOnly.unparsedRows++;
            // These rows are used only when every other reader failed.
            if (selected == null) selected = geometricOnly;
        }
        if (selected == null) {
            // With no candidate at all, the final-price table check may still fill rows from the
            // raw text before returning.
            reconcileVerifiedFinalPriceTable(out);
            return out;
        }
        int rejectedRows = 0;
        boolean sourceHasSeparate2DecimalQuantities = false;
        // Looks on the header line for column positions, then for any body cell like "2,00" in the
        // quantity column; one such cell shows that quantities are printed with two decimals.
        for (TextRow tr : trs) {
            if (Math.abs(tr.cy - tableY) > 1) continue;
            List<HeaderColumn> probeColumns = new ArrayList<>();
            for (Cell header : tr.cells) {
                String key = headerKey(header.text);
                if (!key.isEmpty()) probeColumns.add(new HeaderColumn(key, header.left, header.left + header.width));
            }
            Collections.sort(probeColumns, (first, second) -> Integer.compare(first.center, second.center));
            for (Cell cell : rows) {
                int cy = cell.cy();
                if (cy > tableY + 5 && cy < footerY && safe(cell.text).matches("[1-9][0-9]?[.,]00")
                        && "qty".equals(physicalColumn(probeColumns, cell.left + cell.width / 2))) {
                    sourceHasSeparate2DecimalQuantities = true;
                    break;
                }
            }
            // Only the header line is probed.
            break;
        }
        for (Row item : selected.rows) {
            // Quantities printed with two decimals (e.g. 2,00) may be read as
            // 200; for gallon/drum rows the hundred is dropped when the
            // amounts agree with the smaller quantity.
            String quantityUnit = folded(item.presentation).replaceAll("[^a-z]", "");
            if (sourceHasSeparate2DecimalQuantities && item.packages >= 100 && item.packages <= 900
                    && item.packages % 100 == 0 && quantityUnit.matches("bid|bidon|bidones|gal|galon|galones")
                    && item.totalCents > 0 && !item.printedZeroTotal && !item.notAvailable
                    && (item.discountText.isEmpty() || item.discountCents == 0)
                    && (item.unitPriceCents <= 0 || Math.abs(safeProduct(
                            item.unitPriceCents, item.packages / 100) - item.totalCents) <= 2)) {
                // Example: packages 300, unit price 4500 and total 13500; 3 × 4500 = 13500, so
                // packages become 3 and gross 13500.
                item.packages /= 100; item.grossCents = item.unitPriceCents > 0
                        ? safeProduct(item.packages, item.unitPriceCents) : 0;
                item.inferredQuantity = true; item.needsReview = true;
                out.warnings.add("Cantidad con separador decimal posiblemente omitido: confirmá las presentaciones de esta partida contra el documento.");
            }
            if (!sourceHasSeparate2DecimalQuantities && item.packages >= 100 && item.packages <= 900
                    && item.packages % 100 == 0 && quantityUnit.matches("bid|bidon|bidones|gal|galon|galones")
                    && item.unitPriceCents <= 0 && item.totalCents > 0) {
                // Without a price to check it, such a quantity is cleared and
                // the row is left for manual review.
                item.packages = 0;
                item.grossCents = 0;
                item.inferredQuantity = true;
                item.needsReview = true;
                out.warnings.add("Cantidad ambigua en presentación Gal./Bid.: verificala manualmente con la nota original.");
            }
            // Any change made by the name cleanup is flagged, so the user sees that the name
            // differs from the OCR text.
            String displaySafeName = normalizeSafeProductName(item.description);
            if (!displaySafeName.equals(item.description)) {
                item.description = displaySafeName; item.needsReview = true;
                out.warnings.add("Descripción OCR corregida o recortada: verificá el nombre del artículo contra el original.");
            }
            String cleanUnit = trimDocumentFooterFromItem(item.presentation);
            // A presentation that contained footer text is cut and mapped to its canonical name.
            if (!cleanUnit.equals(item.presentation)) { item.presentation = presentationName(cleanUnit); item.needsReview = true; }
            if (item.packages == 0 && item.unitPriceCents > 0 && item.totalCents > 0
                    && !item.printedZeroTotal && !item.notAvailable
                    && (item.discountText.isEmpty() || item.discountCents == 0 || item.discountPercent == 0)) {
                // Quantity from total divided by price, accepted within 2 cents: total 13500 and
                // price 4500 give 3.
                long inferred = Math.round((double) item.totalCents / item.unitPriceCents);
                if (inferred > 0 && inferred <= 100000
                        && Math.abs(safeProduct(item.unitPriceCents, inferred) - item.totalCents) <= 2) {
                    item.packages = (int) inferred; item.grossCents = safeProduct(item.unitPriceCents, inferred);
                    item.inferredQuantity = true; item.needsReview = true;
                }
            }
            // Rows whose description holds footer phrases or more than 300 characters, or whose
            // gross exceeds ten times the total without any discount, are rejected as misreads.
            boolean noisy = folded(item.description).matches("(?s).*(?:ochocientos|forma de pago|almacen central|saldo actual|realizado por|esta nota).*")
                    || item.description.length() > 300
                    || (item.grossCents > 0 && item.totalCents > 0 && item.grossCents / 10 > item.totalCents
                    && item.discountText.isEmpty() && item.discountPercent < 0);
            if (noisy) { rejectedRows++; continue; }
            out.rows.add(item);
        }
        // Trailing-row checks run before the raw-text reconciliation so that verified raw amounts
        // can still overwrite what they cleared.
        reviewTrailingTableAmounts(out);
        reconcileStrongRawRowEvidence(out);
        boolean verifiedFinalPriceTable = false;
        // Expected rows are at least the selected reader's row count.
        out.expectedRows = Math.max(selected.expectedRows, selected.rows.size());
        // Identical rows repeating a printed number are dropped; differing
        // ones stay and are marked for review.
        out.duplicateRows = Math.max(selected.duplicateRows, resolveRepeatedLineNumbers(out.rows));
        // Supplier codes are cleared after duplicate resolution, which still used them in the row
        // signature.
        for (Row item : out.rows) item.supplierCode = "";
        out.missingIndexes = selected.missingIndexes;
        // Unparsed counts the selected reader's unparsed rows plus removed duplicates and rejected
        // rows.
        out.unparsedRows = verifiedFinalPriceTable ? 0 : selected.unparsedRows + out.duplicateRows + rejectedRows;
        if (!out.rows.isEmpty()) {
            // Checks whether the kept rows are numbered exactly 1, 2, 3, ... without gaps.
            boolean numbersAccountForAllRows = true; int expectedIndex = 0;
            for (Row item : out.rows) {
                if (item.lineNumber != expectedIndex + 1) { numbersAccountForAllRows = false; break; }
                expectedIndex = item.lineNumber;
            }
            // When the printed numbers run exactly 1..N, no row is missing;
            // only the rows needing review remain unparsed.
            if (numbersAccountForAllRows && expectedIndex == out.rows.size()) {
                out.missingIndexes = 0; out.expectedRows = out.rows.size();
                int blocked = 0; for (Row item : out.rows) if (item.needsReview) blocked++;
                // In that case only rows needing review stay unparsed, and never more than before.
                out.unparsedRows = Math.min(out.unparsedRows, blocked);
            }
        }
        if (rejectedRows > 0 && !verifiedFinalPriceTable)
            out.warnings.add("Se descartaron " + rejectedRows + " lecturas incompatibles con una partida real. Revisá el documento y agregá las faltantes manualmente.");
        out.handwrittenAssist = selected.handwrittenAssist;
        // The selected reader's warnings are added once each.
        for (String warning : selected.warnings) if (!out.warnings.contains(warning)) out.warnings.add(warning);

        // Without a labelled total line, look for a total label with an
        // amount beside it below the table.
        if (out.totalCents < 0 && out.rows.size() > 0) {
            long sum = 0;
            for (Row item : out.rows) {
                // Sum of positive totals; a total that would overflow is skipped.
                if (item.totalCents > 0 && Long.MAX_VALUE - sum >= item.totalCents) sum += item.totalCents;
            }
            // footerTotalByPosition favours an amount equal to this sum.
            long footer = footerTotalByPosition(rows, tableY, sum);
            if (footer > 0) out.totalCents = footer;
        }

        if (out.totalCents < 0 && out.rows.size() > 1) {
            long sum = 0; boolean allValid = true;
            // Every row needs a non-negative total before the sum is compared.
            for (Row item : out.rows) if (item.totalCents < 0) { allValid = false; break; } else sum += item.totalCents;
            if (allValid) for (TextRow row : trs) {
                if (row.cy <= tableY) continue;
                String label = folded(row.joined());
                // An amount under a "pagado" or "total parcial" label is accepted as total only
                // when it is within 2 cents of the row sum.
                if (label.startsWith("pagado") || label.startsWith("total parcial")) {
                    long chair = readFooterMoney(row.joined());
                    if (chair > 0 && Math.abs(chair - sum) <= 2) { out.totalCents = chair;
                        out.warnings.add("Total detectado bajo una etiqueta poco habitual: confirmá el importe del documento (no implica un pago real)."); }
                }
            }
        }

        // An unlabelled amount among the last lines that equals the row sum
        // is taken as the total.
        if (out.totalCents < 0 && out.rows.size() > 1) {
            long sum = 0; boolean complete = true;
            // Every row needs a positive total; otherwise no unlabelled amount is considered.
            for (Row item : out.rows) { if (item.totalCents <= 0 || Long.MAX_VALUE - sum < item.totalCents) { complete = false; break; } sum += item.totalCents; }
            // Scans the last five text lines from the bottom; a line must consist only of an
            // amount, optionally after "Bs", and equal the sum exactly.
            if (complete) for (int i = trs.size() - 1; i >= Math.max(0, trs.size() - 5); i--) {
                String line = safe(trs.get(i).joined());
                if (line.matches("(?i)^(?:bs\\.?\\s*)?[0-9][0-9.,]*[.,][0-9]{2}$") && moneyCents(line) == sum) {
                    out.totalCents = sum;
                    out.warnings.add("Total sin etiqueta detectado al pie del documento: comparalo con el original.");
                    break;
                }
            }
        }

        if (out.missingIndexes > 0)
            out.warnings.add("Se detectaron saltos en la numeración de partidas: " + out.missingIndexes
                    + " posible(s) renglón(es) faltante(s).");
        if (out.duplicateRows > 0)
            out.warnings.add("Se detectaron " + out.duplicateRows + " posibles problemas de numeración (repetidos o fuera de orden); revisá el documento original.");
        // Runs after the totals, so excluded trailing rows are still in the list and still counted
        // in the sums above.
        int inferredRows = inferNoStockEndingGroup(out);
        if (inferredRows > 0) {
            out.warnings.add(inferredRows + " partida(s) finales con importe cero en tabla S/C excluidas de la compra. "
                    + "Las X o tachaduras pueden no ser legibles en la foto; revisá y restaurá si corresponde.");
        }
        int zeroRows = 0; for (Row item : out.rows) if (item.printedZeroTotal || item.notAvailable) zeroRows++;
        // The general zero-row warning is given only when no trailing group was excluded.
        if (zeroRows > 0 && inferredRows == 0) {
            out.warnings.add(zeroRows + " partida(s) con importe cero o señal de no disponibilidad. Revisá qué artículos no ingresaron a la compra.");
        }

        // The per-reader count of computed quantities is replaced by one warning listing the
        // affected line numbers.
        out.warnings.removeIf(w -> w.startsWith("Cantidad(es) calculada(s) desde precio e importe en "));
        List<String> inferredQuantityLines = new ArrayList<>();
        for (int iRow = 0; iRow < out.rows.size(); iRow++) {
            if (out.rows.get(iRow).inferredQuantity) {
                Row row = out.rows.get(iRow);
                inferredQuantityLines.add(String.valueOf(row.lineNumber > 0 ? row.lineNumber : iRow + 1));
            }
        }
        if (!inferredQuantityLines.isEmpty())
            out.warnings.add("Cantidad(es) calculada(s): partida(s) " + String.join(", ", inferredQuantityLines)
                    + ". Confirmá las cantidades con el documento antes de guardar.");

        // A fully verified final-price table replaces all rows and warnings; otherwise only rows
        // the final-price evidence matches one by one are corrected.
        if (reconcileVerifiedFinalPriceTable(out)) {
            out.warnings.removeIf(warning -> warning.startsWith("Cantidad(es) calculada(s):")
                    || warning.startsWith("Se descartaron ")
                    || warning.startsWith("Partida 20:"));
        } else {
            // Otherwise correct the individual rows that the final-price
            // table proves.
            reconcilePartialFinalPriceEvidence(out);
        }

        return out;
    }

    /**
     * Copies invoice-level values and warnings but not rows or counters, so each reader starts
     * from the same summary and fills in its own counts.
     */
    private static Result copySummary(Result source) {
        Result copy = new Result();
        copy.supplier = source.supplier;
        copy.reference = source.reference;
        copy.rawText = source.rawText;
        copy.subtotalCents = source.subtotalCents;
        copy.discountCents = source.discountCents;
        copy.totalCents = source.totalCents;
        copy.discountPercent = source.discountPercent;
        copy.pageCount = source.pageCount;
        copy.warnings.addAll(source.warnings);
        return copy;
    }

    /**
     * Ranks candidate readings: readable rows count for 900 each, suspect rows cost 2000, printed
     * numbers in sequence add a small bonus, gaps and duplicates cost 800 and 900, and a row sum
     * equal to the printed total adds 2200. Example: 10 readable, numbered 1..10, no gaps, total
     * matching: 9000 + 900 - 50 + 2200 = 12050.
     */
    private static int candidateScore(Result result) {
        int readable = 0, suspect = 0, sequence = 0, withIndex = 0, previous = 0;
        long total = 0;
        for (Row row : result.rows) {
            // Readable means a description, a positive quantity, and a positive total or a printed
            // zero.
            boolean ok = !row.description.isEmpty() && row.packages > 0
                    && (row.totalCents > 0 || row.printedZeroTotal);
            // Corrupt means an overlong description, an absurd quantity, or gross and total
            // differing by more than a factor of two.
            boolean corrupt = row.description.length() > 240 || row.packages > 1000000
                    || (row.grossCents > 0 && row.totalCents > 0
                    && (row.grossCents > row.totalCents * 2 || row.totalCents > row.grossCents * 2));
            if (ok && !corrupt) {
                readable++;
                if (Long.MAX_VALUE - total >= row.totalCents) total += row.totalCents;
            } else suspect++;
            if (row.lineNumber > 0) {
                withIndex++;
                // The first numbered row and each row numbered one more than the previous add to
                // the sequence.
                if (previous == 0 || row.lineNumber == previous + 1) sequence++;
                previous = row.lineNumber;
            }
        }
        // Printed numbering in sequence only weighs lightly against the rows.
        int printedOrderTieBreaker = sequence * 90 - withIndex * 5;
        int score = readable * 900 - suspect * 2000 + printedOrderTieBreaker;
        score -= result.missingIndexes * 800 + result.duplicateRows * 900;
        if (result.totalCents > 0 && readable > 0) {
            long diff = Math.abs(total - result.totalCents);
            // A mismatch with the printed total only counts against the
            // candidate when no subtotal or discount was read.
            boolean trustedExactAmounts = result.discountCents >= 0 || result.discountPercent >= 0
                    || result.subtotalCents >= 0;
            if (diff <= 2) score += 2200;
            else if (!trustedExactAmounts) score -= (int) Math.min(3500, Math.max(0, 1500 * diff / Math.max(1, result.totalCents)));
        }
        return score;
    }

    /**
     * Key for comparing rows that share a printed number: folded code and description, quantity
     * and total.
     */
    private static String rowSignature(Row row) {
        return folded(row.supplierCode) + '|' + folded(row.description) + '|'
                + row.packages + '|' + row.totalCents;
    }

    /**
     * Keeps the first row for each printed number; later rows with the same number are dropped
     * when their signature is equal and kept for review otherwise. Rows without a number are never
     * compared. Returns the number of repeats, and the list is rewritten only when there is at
     * least one.
     */
    private static int resolveRepeatedLineNumbers(List<Row> rows) {
        Map<Integer, Row> first = new HashMap<>();
        List<Row> stable = new ArrayList<>();
        int duplicates = 0;
        for (Row candidate : rows) {
            if (candidate.lineNumber > 0 && first.containsKey(candidate.lineNumber)) {
                duplicates++;
                // A repeated printed number with the same product, quantity and
                // amount is dropped. Any mismatch stays and is marked for review.
                Row original = first.get(candidate.lineNumber);
                if (rowSignature(original).equals(rowSignature(candidate))) continue;
                candidate.needsReview = true;
                stable.add(candidate);
            } else {
                if (candidate.lineNumber > 0) first.put(candidate.lineNumber, candidate);
                stable.add(candidate);
            }
        }
        if (duplicates > 0) { rows.clear(); rows.addAll(stable); }
        return duplicates;
    }

    /**
     * Returns just above the first line that looks like an item: a number followed by text with
     * letters and another number, or a quantity followed by text with letters and an amount.
     * Subtracting one puts that line below the start, since readers skip lines with cy ≤ tableY;
     * -1 means no such line.
     */
    private static int inferTableStart(List<TextRow> rows) {
        Pattern numbered = Pattern.compile("^\\s*(\\d{1,3})\\s+(.+)$");
        for (TextRow row : rows) {
            String text = safe(row.joined());
            Matcher m = numbered.matcher(text);
            if (m.matches() && m.group(2).matches("(?s).*[\\p{L}]{2,}.*")
                    && countNumericTokens(m.group(2)) >= 1) return Math.max(-1, row.cy - 1);
            Matcher quantity = FLAT_QUANTITY.matcher(text);
            if (quantity.matches() && countValue(quantity.group(1)) > 0
                    && quantity.group(2).matches("(?s).*[\\p{L}]{2,}.*")
                    && FLAT_MONEY.matcher(quantity.group(2)).find()) return Math.max(-1, row.cy - 1);
        }
        return -1;
    }

    /**
     * Counts numbers, optionally with one decimal part, whose first digit does not follow a
     * letter.
     */
    private static int countNumericTokens(String text) {
        Matcher m = Pattern.compile("(?<![A-Za-z])\\d+(?:[.,]\\d+)?").matcher(text);
        int count = 0; while (m.find()) count++; return count;
    }

    /**
     * A column position found from aligned cells: x is the running mean of the centers added, n
     * their count.
     */
    private static final class XCluster {
        int x, n;
        /**
         * Integer mean: x = 100 with n = 1, adding 110, gives x = 105 and n = 2.
         */
        void add(int value) { x = (x * n + value) / (n + 1); n++; }
    }

    /**
     * Groups the horizontal centers of cells of one kind within [left, right] into columns: each
     * matching cell joins the nearest cluster within tolerance or starts a new one. The result
     * depends on cell order and is returned sorted by x.
     */
    private static List<XCluster> xClusters(List<Cell> cells, int left, int right, int tolerance, String kind) {
        List<XCluster> clusters = new ArrayList<>();
        for (Cell cell : cells) {
            int x = cell.left + cell.width / 2;
            if (x < left || x > right) continue;
            String value = safe(cell.text); boolean matches = false;
            switch (kind) {
                case "qty": matches = value.matches("[1-9][0-9]{0,3}"); break;
                // Unit words are compared with letters only, so "PZA." and "pza" both count.
                case "unit": matches = folded(value).replaceAll("[^a-z]", "").matches("pza|pzas|und|unid|uds|jgo|par|pares|juego|caja|bolsa|litro|kg"); break;
                case "money": matches = monetaryCell(value); break;
                case "code":
                    matches = value.matches("(?i)(?=.*[0-9])[A-Z0-9]{2,16}(?:[-/.][A-Z0-9]{1,18})*"); break;
                case "indicator": matches = folded(value).replaceAll("[^a-z]", "").matches("bra|rpc|nac|imp"); break;
                default: break;
            }
            if (!matches) continue;
            XCluster nearest = null; int best = Integer.MAX_VALUE;
            for (XCluster cluster : clusters) {
                int distance = Math.abs(cluster.x - x);
                if (distance < best) { best = distance; nearest = cluster; }
            }
            if (nearest == null || best > tolerance) { nearest = new XCluster(); clusters.add(nearest); }
            nearest.add(x);
        }
        Collections.sort(clusters, (a, b) -> Integer.compare(a.x, b.x));
        return clusters;
    }

    /**
     * The cluster with the most members and at least minimum of them; on a tie the first, leftmost
     * one is kept; null when none qualifies.
     */
    private static XCluster mostFrequent(List<XCluster> clusters, int minimum) {
        XCluster found = null;
        for (XCluster cluster : clusters) if (cluster.n >= minimum && (found == null || cluster.n > found.n)) found = cluster;
        return found;
    }

    /**
     * For a table without a readable header, deduces the columns from aligned cells, writes
     * synthetic header labels above the first data row and hands the result to
     * parseQuantityAnchoredTable. Any failed step returns an empty list, and every row produced is
     * marked for review.
     */
    private static List<Row> parseUnlabeledGrid(List<Cell> source, int tableY, int footerY, Result summary) {
        List<Cell> body = new ArrayList<>();
        int maxX = 0;
        for (Cell cell : source) {
            maxX = Math.max(maxX, cell.left + cell.width);
            if (cell.cy() >= tableY && cell.cy() < footerY) body.add(cell);
        }
        // Fewer than 20 cells in the table band are too few to find columns by alignment.
        if (body.size() < 20) return Collections.emptyList();
        // The quantity column is the most frequent cluster of small integers in the left third,
        // with at least three members.
        XCluster quantity = mostFrequent(xClusters(body, 0, maxX / 3, 15, "qty"), 3);
        if (quantity == null) return Collections.emptyList();
        List<XCluster> monetaryColumns = new ArrayList<>();
        // Monetary columns start 35 px right of the quantity column and need three or more
        // members; the first is read as unit price and the last as total.
        List<XCluster> money = xClusters(body, quantity.x + 35, maxX, 20, "money");
        for (XCluster column : money) if (column.n >= 3) monetaryColumns.add(column);
        if (monetaryColumns.size() < 2) return Collections.emptyList();
        XCluster unitPrice = monetaryColumns.get(0);
        XCluster total = monetaryColumns.get(monetaryColumns.size() - 1);
        if (unitPrice.x + 15 >= total.x) return Collections.emptyList();
        // A unit column between quantity and price is required; code and indicator columns are
        // optional.
        XCluster unit = mostFrequent(xClusters(body, quantity.x + 10, unitPrice.x - 10, 14, "unit"), 3);
        if (unit == null) return Collections.emptyList();
        XCluster code = mostFrequent(xClusters(body, quantity.x + 20, unitPrice.x - 25, 23, "code"), 4);
        XCluster indicator = mostFrequent(xClusters(body, quantity.x + 20, unitPrice.x - 20, 13, "indicator"), 4);
        List<HeaderColumn> columns = new ArrayList<>();
        columns.add(new HeaderColumn("qty", quantity.x - 8, quantity.x + 8));
        columns.add(new HeaderColumn("unit", unit.x - 8, unit.x + 8));
        if (code != null) columns.add(new HeaderColumn("code", code.x - 9, code.x + 9));
        if (indicator != null) columns.add(new HeaderColumn("ignore", indicator.x - 7, indicator.x + 7));
        columns.add(new HeaderColumn("price", unitPrice.x - 9, unitPrice.x + 9));
        columns.add(new HeaderColumn("total", total.x - 9, total.x + 9));
        Collections.sort(columns, (a, b) -> Integer.compare(a.center, b.center));
        // The description column is placed in the widest gap between the
        // deduced columns; without such a gap nothing is inferred.
        int separator = 0, descriptionCenter = -1;
        // Example: columns ending at 120 and starting at 300 leave a gap of 180, so the
        // description center is 210; gaps of 22 px or less never hold a description.
        for (int i = 0; i < columns.size() - 1; i++) {
            HeaderColumn a = columns.get(i), b = columns.get(i + 1);
            int gap = b.left - a.right;
            if (gap > separator && gap > 22) { separator = gap; descriptionCenter = (a.right + b.left) / 2; }
        }
        if (descriptionCenter < 0) return Collections.emptyList();
        columns.add(new HeaderColumn("description", descriptionCenter - 16, descriptionCenter + 16));
        // The first data row is the highest small integer near the quantity column.
        int firstData = Integer.MAX_VALUE;
        for (Cell cell : body) {
            if (Math.abs(cell.left + cell.width / 2 - quantity.x) < 12
                    && safe(cell.text).matches("[1-9][0-9]{0,3}")) firstData = Math.min(firstData, cell.cy());
        }
        if (firstData == Integer.MAX_VALUE) return Collections.emptyList();
        // The synthetic header sits 28 px above the first data row.
        int syntheticY = firstData - 28; List<Cell> model = new ArrayList<>(source);
        for (HeaderColumn column : columns) {
            // The labels are chosen so headerKey maps them back to the same keys, e.g. "IND."
            // becomes "ignore".
            String label = column.key.equals("qty") ? "CANTIDAD" : column.key.equals("description") ? "DESCRIPCION"
                    : column.key.equals("unit") ? "UNIDAD" : column.key.equals("price") ? "PRECIO"
                    : column.key.equals("total") ? "IMPORTE" : column.key.equals("code") ? "CODIGO" : "IND.";
            model.add(new Cell(label, column.left, syntheticY, column.right - column.left, 12));
        }
        // The synthetic cells have height 12, so their line center is syntheticY + 6, which is the
        // tableY parseQuantityAnchoredTable looks for.
        List<Row> result = parseQuantityAnchoredTable(model, group(model), syntheticY + 6, footerY, summary);
        // Fewer than three rows are not trusted as a table.
        if (result.size() < 3) return Collections.emptyList();
        for (Row row : result) row.needsReview = true;
        summary.warnings.add("Tabla sin títulos: columnas deducidas por alineación. Revisá cada producto.");
        return result;
    }

    /**
     * Maps a header cell's text to a column key, or "" when unknown. Tests are ordered and the
     * first hit wins: "Código artículo" folds to "codigoarticulo", which is caught as "code"
     * before the description test sees "articulo".
     */
    private static String headerKey(String value) {
        if (safe(value).equals("%")) return "discount";
        String key = folded(value).replaceAll("[^a-z0-9]", "");
        if (key.equals("nro") || key.equals("numero") || key.equals("num") || key.equals("n") || key.equals("item")
                || key.equals("no") || key.equals("nitem")) return "index";
        if (key.startsWith("cant") || key.equals("cantidad") || key.equals("qty") || key.equals("q")) return "qty";
        if (key.startsWith("unid") || key.startsWith("unidad") || key.startsWith("presentacion")
                || key.equals("und") || key.equals("ud") || key.equals("uom") || key.equals("um")) return "unit";
        if (key.startsWith("cod") || key.equals("sku") || key.equals("codigoarticulo")) return "code";
        if (key.equals("sc") || key.equals("stock") || key.equals("disp") || key.equals("disponibilidad")) return "availability";
        if (key.equals("ind") || key.equals("marca") || key.equals("fabricante") || key.equals("origen")) return "ignore";
        if (key.contains("detalle") || key.contains("descripcion") || key.contains("descrip")
                || key.contains("producto") || key.contains("articulo") || key.equals("concepto")
                || key.contains("servicio")) return "description";
        if (key.contains("punit") || key.startsWith("preciounit") || key.contains("preciounitario")
                || key.equals("precio") || key.equals("unitario") || key.equals("pu") || key.equals("puvta")
                || key.contains("valorunitario") || key.equals("costo")) return "price";
        if (key.contains("subtotal")) return "subtotal";
        if (key.equals("des") || key.equals("desc") || key.startsWith("descuento") || key.startsWith("bonif")
                || key.equals("dcto") || key.equals("dto") || key.contains("bonificacion") || key.equals("%"))
            return "discount";
        if (key.equals("total") || key.equals("importe") || key.equals("import") || key.equals("imp")
                || key.equals("monto") || key.equals("totalneto")) return "total";
        return "";
    }

    /**
     * Returns the key of the column that contains x, with columns sorted by center. Between two
     * ordinary columns the boundary is the middle of the gap; next to a description it sits 3 to
     * 12 px from the other column, so wide name text keeps the gap. Example: quantity right edge
     * 100, centers 80 and 400: gap 320 / 12 = 26, capped at 12, gives a boundary of 112.
     */
    private static String physicalColumn(List<HeaderColumn> columns, int x) {
        if (columns.isEmpty()) return "";
        for (int i = 0; i < columns.size() - 1; i++) {
            HeaderColumn left = columns.get(i), right = columns.get(i + 1);
            int boundary;
            if (right.key.equals("description") && !left.key.equals("description")) {
                // Next to a description the boundary sits close to the other
                // column, scaled with the distance between the two centers.
                int gap = Math.max(0, right.center - left.center);
                boundary = left.right + Math.max(3, Math.min(12, gap / 12));
            } else if (left.key.equals("description") && !right.key.equals("description")) {
                int gap = Math.max(0, right.center - left.center);
                boundary = right.left - Math.max(3, Math.min(12, gap / 12));
            } else boundary = (left.right + right.left) / 2;
            if (x < boundary) return left.key;
        }
        // x beyond every boundary belongs to the rightmost column.
        return columns.get(columns.size() - 1).key;
    }

    /**
     * The whole cell must be an amount with two or four to six decimals, optionally after "Bs",
     * e.g. "1.234,50" or "12,5000".
     */
    private static boolean monetaryCell(String value) {
        return safe(value).matches("(?i)^(?:bs\\.?\\s*)?[0-9]{1,9}(?:[.,][0-9]{3})*[.,](?:[0-9]{2}|[0-9]{4,6})$");
    }

    /**
     * Appends trimmed, space-collapsed text with one space separator; empty text adds nothing.
     */
    private static void append(StringBuilder target, String value) {
        String clean = safe(value);
        if (clean.isEmpty()) return;
        if (target.length() > 0) target.append(' ');
        target.append(clean);
    }

    /**
     * Rebuilds a multi-line description from its word cells: words are grouped into visual lines,
     * lines are read top to bottom and words left to right. A word joins the nearest line whose
     * center is within 40 % of the shorter height, clamped to 4..12 px, and whose vertical overlap
     * is at least a third of that height.
     */
    private static String visualDescription(List<Cell> cells) {
        if (cells.isEmpty()) return "";
        List<Cell> sorted = new ArrayList<>(cells);
        Collections.sort(sorted, (a, b) -> { int y = Integer.compare(a.cy(), b.cy());
            return y != 0 ? y : Integer.compare(a.left, b.left); });
        final class VisualLine { final List<Cell> words = new ArrayList<>(); int y, h;
            VisualLine(Cell c) { y = c.cy(); h = Math.max(1, c.height); words.add(c); }
            /**
             * The line's center and height are running means of its words.
             */
            void add(Cell c) { int count = words.size(); y = (y * count + c.cy()) / (count + 1);
                h = (h * count + Math.max(1, c.height)) / (count + 1); words.add(c); } }
        List<VisualLine> lines = new ArrayList<>();
        for (Cell cell : sorted) {
            VisualLine nearest = null; int best = Integer.MAX_VALUE;
            for (VisualLine line : lines) {
                int distance = Math.abs(line.y - cell.cy());
                int shortestHeight = Math.min(line.h, Math.max(1, cell.height));
                // Example: two words of height 15 give tolerance 6 px.
                int tolerance = Math.max(4, Math.min(12, (int) Math.round(shortestHeight * 0.40)));
                int overlap = Math.min(line.y + line.h / 2, cell.cy() + cell.height / 2)
                        - Math.max(line.y - line.h / 2, cell.cy() - cell.height / 2);
                if (distance <= tolerance && overlap * 3 >= shortestHeight && distance < best) {
                    best = distance; nearest = line;
                }
            }
            if (nearest == null) lines.add(new VisualLine(cell));
            else nearest.add(cell);
        }
        Collections.sort(lines, (a, b) -> Integer.compare(a.y, b.y));
        StringBuilder builder = new StringBuilder();
        for (VisualLine line : lines) {
            Collections.sort(line.words, (a, b) -> { int x = Integer.compare(a.left, b.left);
                return x != 0 ? x : Integer.compare(a.cy(), b.cy()); });
            for (Cell cell : line.words) append(builder, cell.text);
        }
        return safe(builder.toString());
    }

    /**
     * Reads a count after removing everything but digits and separators: "1.200" gives 1200,
     * "12,00" gives 12, "3 UND" gives 3, and "12.5" or text without digits gives 0. A value too
     * large for int also gives 0.
     */
    private static int countValue(String value) {
        String number = safe(value).replaceAll("[^0-9.,]", "");
        if (number.isEmpty()) return 0;
        if (number.matches("\\d{1,3}(?:[.,]\\d{3})+")) number = number.replaceAll("[.,]", "");
        else if (number.matches("\\d+[.,]00")) number = number.substring(0, number.length() - 3);
        else if (!number.matches("\\d+")) return 0;
        try { return Integer.parseInt(number); } catch (Exception ignored) { return 0; }
    }

    /**
     * Maps a unit or presentation text to a canonical name: "Cajas" gives "caja", "UND (BIENES)"
     * gives "unidad (bienes)". Unknown text is returned trimmed and lower-cased.
     */
    private static String presentationName(String value) {
        String folded = folded(value);
        String text = folded.replaceAll("\\(?\\s*bienes\\s*\\)?", " ").trim().replaceAll("[^a-z0-9]", "");
        boolean inlineGoods = folded.matches(".*\\bbienes\\b.*");
        // Empty text after removing "bienes" is treated as a unit.
        if (text.isEmpty()) return inlineGoods ? "unidad (bienes)" : "unidad";
        if (text.matches("pza|pzas|pieza|piezas|und|uds|ud|unid|unidad|unidades")) return inlineGoods ? "unidad (bienes)" : "unidad";
        if (text.matches("par|pares")) return "par";
        if (text.matches("jgo|juego|juegos")) return "juego";
        if (text.matches("caja|cajas")) return "caja";
        if (text.matches("bolsa|bolsas")) return "bolsa";
        if (text.matches("pack|packs|paquete|paquetes")) return "paquete";
        if (text.matches("blister|blisters")) return "blister";
        if (text.matches("kg|kilo|kilos|kilogramo|kilogramos")) return "kg";
        if (text.matches("l|lt|lts|litro|litros")) return "litro";
        if (text.matches("m|mt|metro|metros")) return "metro";
        return safe(value).toLowerCase(Locale.ROOT);
    }

    /**
     * The first number directly followed by "%", with a comma read as decimal point: "Desc. 12,5
     * %" gives 12.5; -1 when none.
     */
    private static double readPercent(String value) {
        Matcher m = Pattern.compile("(-?\\d+(?:[.,]\\d+)?)\\s*%").matcher(value == null ? "" : value);
        if (!m.find()) return -1;
        try { return Double.parseDouble(m.group(1).replace(',', '.')); } catch (Exception ignored) { return -1; }
    }

    /**
     * Product of two positive values, or 0 when either is not positive or the product would
     * overflow; callers treat 0 as "no gross".
     */
    private static long safeProduct(long quantity, long unitPrice) {
        if (quantity <= 0 || unitPrice <= 0) return 0;
        if (quantity > Long.MAX_VALUE / unitPrice) return 0;
        return quantity * unitPrice;
    }

    /**
     * Accumulates the text of one table row column by column before finishPositioned turns it into
     * a Row.
     */
    private static final class PositionedRow {
        final StringBuilder description = new StringBuilder();
        final StringBuilder code = new StringBuilder();
        final StringBuilder unit = new StringBuilder();
        final StringBuilder quantity = new StringBuilder();
        final StringBuilder price = new StringBuilder();
        final StringBuilder subtotal = new StringBuilder();
        final StringBuilder discount = new StringBuilder();
        final StringBuilder total = new StringBuilder();
        final StringBuilder availability = new StringBuilder();
        final List<Cell> descriptionCells = new ArrayList<>(); // reconstructed after all fragments are known
        /**
         * number is the printed item number (0 when none); the column flags copy what the header
         * showed, so finishPositioned can tell a missing column from an empty cell.
         */
        int number; boolean priceColumnPresent, discountColumnPresent, totalColumnPresent, discountIsPercent;
        /**
         * Set when a printed quantity such as "300" was reduced to 3; finishPositioned may restore
         * it.
         */
        boolean quantityInferredFromPrintedFormat;
        /**
         * A frame needs a description, a quantity or a code to be finished.
         */
        boolean hasData() { return description.length() > 0 || !descriptionCells.isEmpty() || quantity.length() > 0 || code.length() > 0; }
    }

    /**
     * A header column span; right is kept at least one pixel past left, and center is their
     * midpoint.
     */
    private static final class HeaderColumn {
        final String key;
        final int left;
        final int right;
        final int center;

        HeaderColumn(String key, int center) {
            this(key, center, center);
        }

        HeaderColumn(String key, int left, int right) {
            this.key = key;
            this.left = left;
            this.right = Math.max(left + 1, right);
            this.center = (this.left + this.right) / 2;
        }
    }

    /**
     * Turns an accumulated frame into a Row: reads quantity, presentation, price, discount,
     * availability and total, fills missing amounts from subtotal or price times quantity, and
     * reconciles the quantity with the amounts. Returns null without a description or code.
     */
    private static Row finishPositioned(PositionedRow source) {
        if (source == null || !source.hasData()) return null;
        boolean hasName = !safe(source.description.toString()).isEmpty()
                || !safe(source.code.toString()).isEmpty();
        if (!hasName) return null;
        Row row = new Row();
        row.lineNumber = source.number;
        row.description = normalizeSafeProductName(source.description.toString());
        row.supplierCode = safe(source.code.toString());
        row.presentation = presentationName(trimDocumentFooterFromItem(source.unit.toString()));
        row.packages = countValue(source.quantity.toString());
        row.inferredQuantity = source.quantityInferredFromPrintedFormat;
        String folded = folded(source.unit.toString()).replaceAll("[^a-z0-9]", "");
        // Unit-like presentations or no unit text mean one unit per package; other presentations
        // leave perPackage 0.
        if (folded.isEmpty() || row.presentation.startsWith("unidad")
                || row.presentation.equals("par") || row.presentation.equals("juego")) row.perPackage = 1;
        row.unitPriceCents = readMoney(source.price.toString());
        row.subtotalCents = readMoney(source.subtotal.toString());
        row.discountText = safe(source.discount.toString());
        row.discountPercent = readPercent(row.discountText);
        // A bare number under a discount header containing "%" is a percentage: "10" gives 10.
        if (row.discountPercent < 0 && source.discountIsPercent && row.discountText.matches("[0-9]{1,3}(?:[.,][0-9]{1,4})?")) {
            try { row.discountPercent = Double.parseDouble(row.discountText.replace(',', '.')); } catch (NumberFormatException ignored) { }
        }
        // A missing price counts only when the table has a price column.
        row.priceMissing = source.priceColumnPresent && row.unitPriceCents <= 0;
        row.discountMissing = false;
        long safeGross = safeProduct(row.unitPriceCents, row.packages);
        row.grossCents = safeGross;
        // Discount in cents: a percentage of the gross, rounded, or -1 when there is no gross;
        // otherwise the amount in the discount text, 0 when none is readable.
        long discount = row.discountPercent >= 0 ? (safeGross > 0
                ? Math.round(safeGross * row.discountPercent / 100.0) : -1)
                : readMoney(row.discountText);
        String visibleTotal = safe(source.total.toString());
        // Availability markers such as "x", "n/d", "s/c", "agotado" or "sin stock" mark the row
        // unavailable.
        row.notAvailable = folded(source.availability.toString()).trim()
                .matches(".*(?:^|\\s)(?:x|n/?d|s/?c|agotado|sin stock)(?:$|\\s).*");
        row.explicitPrintedZero = source.totalColumnPresent && hasPrintedZero(visibleTotal);
        row.printedZeroTotal = row.explicitPrintedZero || (row.notAvailable && visibleTotal.isEmpty());
        long total = row.printedZeroTotal ? 0 : readMoney(visibleTotal);
        // Without a readable total, fall back to the subtotal (net of the
        // discount) or to price times quantity, marking the amount as inferred.
        if (total <= 0 && !row.printedZeroTotal) {
            total = row.subtotalCents;
            // A subtotal equal to the gross within 1 cent is taken as pre-discount: gross 10000,
            // subtotal 10000 and discount 1000 give 9000.
            if (total > 0 && discount > 0 && safeGross > 0 && Math.abs(total - safeGross) <= 1)
                total = Math.max(0, total - discount);
        }
        if (total <= 0 && !row.printedZeroTotal && safeGross > 0) {
            total = Math.max(0, safeGross - Math.max(0, discount));
            row.inferredAmount = true;
        }
        if (total <= 0 && !row.printedZeroTotal && row.unitPriceCents > 0 && row.packages > 0) {
            total = safeGross;
            row.inferredAmount = true;
        }
        row.discountCents = discount;
        row.totalCents = total;
        // A quantity reduced from a printed 100..900 is restored when price
        // and total do not agree with the reduced value.
        if (source.quantityInferredFromPrintedFormat && row.unitPriceCents > 0 && total > 0
                && row.discountPercent <= 0 && discount <= 0
                && Math.abs(safeProduct(row.unitPriceCents, row.packages) - total) > 2) {
            if (row.packages <= 10000) {
                // Example: "300" reduced to 3, price 1500, total 450000: 3 × 1500 does not match,
                // so 300 is restored and gives a gross of 450000.
                row.packages *= 100;
                row.grossCents = safeProduct(row.unitPriceCents, row.packages);
            }
            row.inferredQuantity = false; row.needsReview = true;
        }
        // A quantity that disagrees with price and total is replaced by a
        // smaller whole quantity only when it reproduces the total exactly.
        if (row.packages >= 10 && row.unitPriceCents > 0 && total > 0 && !row.printedZeroTotal && !row.notAvailable
                && (row.discountText.isEmpty() || discount == 0) && safeGross > 0
                && Math.abs(safeGross - total) > 2) {
            // Example: packages 12, price 500, total 3000: gross 6000 disagrees, and 3000 / 500 =
            // 6 reproduces the total exactly, so packages become 6.
            long reconciledQuantity = total / row.unitPriceCents;
            if (reconciledQuantity >= 1 && reconciledQuantity < row.packages && reconciledQuantity <= 1000000
                    && safeProduct(reconciledQuantity, row.unitPriceCents) == total) {
                row.packages = (int) reconciledQuantity;
                row.grossCents = total;
                row.inferredQuantity = true;
                row.needsReview = true;
            }
        }
        if (row.packages == 0 && row.unitPriceCents > 0 && total > 0 && !row.printedZeroTotal
                && !row.notAvailable && (row.discountText.isEmpty() || discount == 0 || row.discountPercent == 0)) {
            // Quantity from total divided by price, rounded and accepted within 2 cents, when no
            // quantity was read.
            long n = Math.round((double) total / row.unitPriceCents);
            if (n > 0 && n <= 100000 && Math.abs(safeProduct(row.unitPriceCents, n) - total) <= 2) {
                row.packages = (int) n; row.grossCents = safeProduct(row.unitPriceCents, n);
                row.inferredQuantity = true;
            }
        }
        // With no gross, gross is total plus discount when the discount is not negative.
        if (row.grossCents <= 0 && total > 0 && discount >= 0) row.grossCents = total + discount;
        // A gross-total mismatch counts only when no discount text could explain it.
        boolean mathWarning = row.grossCents > 0 && row.totalCents > 0
                && Math.abs(row.grossCents - row.totalCents) > 2 && row.discountText.isEmpty();
        row.needsReview = row.description.isEmpty() || row.packages < 1 || row.perPackage < 1
                || row.totalCents <= 0 || row.priceMissing || mathWarning
                || row.inferredQuantity || row.printedZeroTotal || row.notAvailable
                || row.inferredAmount;
        return row;
    }

    /**
     * Returns the index of the anchor row that owns a description cell, using anchor centers in
     * top-to-bottom order; an empty anchor list gives -1.
     */
    private static int descriptionOwnerByRowStarts(List<Cell> rowBands, Cell cell) {
        if (rowBands.isEmpty()) return -1;
        int cellY = cell.cy();
        // A description fragment belongs to the last anchor whose row start
        // it reaches; text above the first anchor belongs to the first row.
        for (int i = rowBands.size() - 1; i > 0; i--) {
            Cell previous = rowBands.get(i - 1);
            Cell next = rowBands.get(i);
            int nameHeight = Math.max(1, Math.min(next.height, cell.height));
            int anchorPitch = next.cy() - previous.cy();
            int startRecall = Math.max(3, Math.min(8, nameHeight / 3));
            // With normal row spacing the boundary is just above the next
            // anchor; across large gaps the midpoint is used.
            int boundary = anchorPitch <= Math.max(30, nameHeight * 3)
                    ? next.cy() - startRecall : (previous.cy() + next.cy()) / 2;
            // Example: anchors at 100 and 125 with name height 15: pitch 25 is within max(30, 45),
            // startRecall is 5, so the boundary is 120; a cell at 121 goes to the second row and
            // one at 118 to the first.
            if (cellY >= boundary) return i;
        }
        return 0;
    }

    /**
     * Builds rows anchored on the printed quantities, plus printed item
     * numbers and unmatched prices where those columns exist; every other
     * cell is assigned to the row whose vertical band contains it.
     */
    private static List<Row> parseQuantityAnchoredTable(List<Cell> rawCells,
            List<TextRow> rows, int tableY, int footerY, Result summary) {
        TextRow headerRow = null;
        // The header is the text line whose center is within 1 px of tableY.
        for (TextRow row : rows) if (Math.abs(row.cy - tableY) <= 1) { headerRow = row; break; }
        if (headerRow == null) return Collections.emptyList();
        List<HeaderColumn> columns = new ArrayList<>();
        for (Cell header : headerRow.cells) {
            String key = headerKey(header.text);
            if (!key.isEmpty()) columns.add(new HeaderColumn(key, header.left,
                    header.left + header.width));
        }
        Collections.sort(columns, (a, b) -> Integer.compare(a.center, b.center));
        int qtyIndex = -1, descriptionIndex = -1; boolean hasPrice = false, hasDiscount = false;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).key.equals("qty")) qtyIndex = i;
            if (columns.get(i).key.equals("description")) descriptionIndex = i;
            if (columns.get(i).key.equals("price")) hasPrice = true;
            if (columns.get(i).key.equals("discount")) hasDiscount = true;
        }
        // A quantity column, a description column and at least three recognised columns are
        // required.
        if (qtyIndex < 0 || descriptionIndex < 0 || columns.size() < 3) return Collections.emptyList();
        int qtyCenter = columns.get(qtyIndex).center;
        int leftBoundary = qtyIndex == 0 ? 0
                : (columns.get(qtyIndex - 1).center + qtyCenter) / 2;
        int rightBoundary = qtyIndex == columns.size() - 1 ? Integer.MAX_VALUE
                : (columns.get(qtyIndex + 1).center + qtyCenter) / 2;
        List<Cell> anchors = new ArrayList<>();
        List<Integer> anchorQuantities = new ArrayList<>();
        List<Integer> anchorIndexes = new ArrayList<>();
        int indexIndex = -1;
        for (int i = 0; i < columns.size(); i++) if (columns.get(i).key.equals("index")) indexIndex = i;
        // A body cell like "2,00" in the quantity column shows that quantities are printed with
        // two decimals, so "300" may stand for 3.
        boolean sourceHasSeparate2DecimalQuantities = false;
        for (Cell probe : rawCells) {
            int cx = probe.left + probe.width / 2;
            int cy = probe.cy();
            if (cy > tableY + 5 && cy < footerY && "qty".equals(physicalColumn(columns, cx))
                    && safe(probe.text).matches("[1-9][0-9]?[.,]00")) {
                sourceHasSeparate2DecimalQuantities = true;
                break;
            }
        }
        // packedUnit reads a quantity merged with its unit, e.g. "12 PZA"; packedIndex reads an
        // item number merged with the quantity, e.g. "3 12", which is used only when an index
        // column exists.
        Pattern packedUnit = Pattern.compile("^(\\d{1,6}(?:[.,]00)?)\\s*(?:PZA|PZAS|UND|UNID|UD|JGO|PAR|CAJA)\\.?$",
                Pattern.CASE_INSENSITIVE);
        Pattern packedIndex = Pattern.compile("^(\\d{1,3})\\s+(\\d{1,6}(?:[.,]00)?)$");
        // Each readable quantity in the quantity column below the header and above the footer
        // becomes a row anchor.
        for (Cell cell : rawCells) {
            int cx = cell.left + cell.width / 2, cy = cell.cy();
            if (cy <= tableY + 5 || cy >= footerY || !"qty".equals(physicalColumn(columns, cx))) continue;
            String value = safe(cell.text);
            int printedIndex = 0;
            Matcher indexedQuantity = packedIndex.matcher(value);
            if (indexIndex >= 0 && indexedQuantity.matches()) { printedIndex = countValue(indexedQuantity.group(1));
                value = indexedQuantity.group(2); }
            else { Matcher matcher = packedUnit.matcher(value);
                if (matcher.matches()) value = matcher.group(1); }
            if (!value.matches("\\d{1,6}(?:[.,]00)?")) continue;
            int number = countValue(value);
            if (number <= 0) continue;        // zero never opens a row
            if (number > 1000000) continue;   // implausibly large quantity
            anchors.add(cell); anchorQuantities.add(number); anchorIndexes.add(printedIndex);
        }

        // Printed item numbers are attached to the nearest quantity anchor,
        // or open a row of their own when no quantity lies close enough.
        if (indexIndex >= 0) {
            int indexCenter = columns.get(indexIndex).center;
            int indexLeftBoundary = indexIndex == 0 ? 0
                    : (columns.get(indexIndex - 1).center + indexCenter) / 2;
            int indexRightBoundary = indexIndex == columns.size() - 1 ? Integer.MAX_VALUE
                    : (columns.get(indexIndex + 1).center + indexCenter) / 2;
            for (Cell cell : rawCells) {
                int cx = cell.left + cell.width / 2, cy = cell.cy();
                if (cy <= tableY + 5 || cy >= footerY
                        || !"index".equals(physicalColumn(columns, cx))) continue;
                // An index cell may hold only the number ("7") or the number and the quantity ("7
                // 12").
                String indexText = safe(cell.text); int rowNumber = 0; int sharedQuantity = 0;
                if (indexText.matches("\\d{1,3}")) rowNumber = countValue(indexText);
                else {
                    Matcher pair = packedIndex.matcher(indexText);
                    if (pair.matches()) {
                        rowNumber = countValue(pair.group(1));
                        sharedQuantity = countValue(pair.group(2));
                    }
                }
                if (rowNumber < 1 || rowNumber > 999) continue;
                int nearest = -1, nearestDistance = Integer.MAX_VALUE;
                for (int i = 0; i < anchors.size(); i++) {
                    int distance = Math.abs(anchors.get(i).cy() - cy);
                    if (distance < nearestDistance) { nearestDistance = distance; nearest = i; }
                }
                // The distance allowed for attaching a number is half the cell height plus 2,
                // clamped to 5..11 px: height 14 gives 9.
                int allowedDistance = Math.max(5, Math.min(11, cell.height / 2 + 2));
                if (nearest >= 0 && nearestDistance <= allowedDistance) {
                    anchorIndexes.set(nearest, rowNumber);
                    if (sharedQuantity > 0 && anchorQuantities.get(nearest) == 0) anchorQuantities.set(nearest, sharedQuantity);
                } else {
                    // A number without a nearby quantity opens its own row, with the merged
                    // quantity or 0.
                    anchors.add(cell); anchorQuantities.add(sharedQuantity); anchorIndexes.add(rowNumber);
                }
            }
        }

        // A monetary value in the price column with no anchor near it opens
        // a row of its own, even without a readable quantity.
        if (hasPrice) {
            List<Cell> priceAnchors = new ArrayList<>();
            for (Cell price : rawCells) {
                if (price.cy() > tableY + 5 && price.cy() < footerY && monetaryCell(price.text)
                        && "price".equals(physicalColumn(columns, price.left + price.width / 2)))
                    priceAnchors.add(price);
            }
            Collections.sort(priceAnchors, (a, b) -> Integer.compare(a.cy(), b.cy()));
            // The typical pitch is the median gap between anchors, ignoring gaps of 4 px or less,
            // with 22 as default.
            int typicalPitch = 22;
            if (anchors.size() > 2) {
                List<Integer> pitches = new ArrayList<>();
                for (Cell anchor : anchors) pitches.add(anchor.cy());
                Collections.sort(pitches); List<Integer> observed = new ArrayList<>();
                for (int i = 1; i < pitches.size(); i++) if (pitches.get(i) - pitches.get(i - 1) > 4)
                    observed.add(pitches.get(i) - pitches.get(i - 1));
                if (!observed.isEmpty()) { Collections.sort(observed); typicalPitch = observed.get(observed.size() / 2); }
            }
            // Less than half the anchor pitch, so amounts of a wrapped
            // description do not create extra rows.
            int tolerance = Math.max(5, Math.min(16, typicalPitch * 2 / 5));
            for (Cell price : priceAnchors) {
                boolean covered = false;
                for (Cell anchor : anchors) if (Math.abs(anchor.cy() - price.cy()) <= tolerance) { covered = true; break; }
                // An uncovered price opens a row with quantity 0 and no number.
                if (!covered) { anchors.add(price); anchorQuantities.add(0); anchorIndexes.add(0); }
            }
        }
        if (anchors.isEmpty()) return Collections.emptyList();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < anchors.size(); i++) order.add(i);
        // Anchors are sorted by vertical center before close ones are merged.
        Collections.sort(order, (a, b) -> Integer.compare(anchors.get(a).cy(), anchors.get(b).cy()));
        List<Cell> sortedAnchors = new ArrayList<>();
        List<Integer> sortedQuantities = new ArrayList<>();
        List<Integer> sortedIndexes = new ArrayList<>();
        for (int sourceIndex : order) {
            Cell current = anchors.get(sourceIndex);
            int last = sortedAnchors.size() - 1;
            // Anchors within max(3, a third of the cell height) of the previous one are merged,
            // filling its quantity or number when it had none.
            if (last >= 0 && Math.abs(current.cy() - sortedAnchors.get(last).cy()) <= Math.max(3, current.height / 3)) {
                if (sortedQuantities.get(last) == 0 && anchorQuantities.get(sourceIndex) > 0)
                    sortedQuantities.set(last, anchorQuantities.get(sourceIndex));
                if (sortedIndexes.get(last) == 0 && anchorIndexes.get(sourceIndex) > 0)
                    sortedIndexes.set(last, anchorIndexes.get(sourceIndex));
                continue;
            }
            sortedAnchors.add(current); sortedQuantities.add(anchorQuantities.get(sourceIndex));
            sortedIndexes.add(anchorIndexes.get(sourceIndex));
        }
        List<PositionedRow> frames = new ArrayList<>();
        for (int i = 0; i < sortedAnchors.size(); i++) {
            PositionedRow frame = new PositionedRow();
            int frameQuantity = sortedQuantities.get(i);
            String qtyText = safe(sortedAnchors.get(i).text);
            boolean qtyColumnCell = "qty".equals(physicalColumn(columns,
                    sortedAnchors.get(i).left + sortedAnchors.get(i).width / 2));
            // In two-decimal tables a quantity cell reading "100".."900" becomes 1..9 and is
            // flagged, so finishPositioned can restore it when amounts disagree.
            if (sourceHasSeparate2DecimalQuantities && qtyColumnCell && qtyText.matches("[1-9]00")
                    && frameQuantity >= 100 && frameQuantity <= 900) {
                frameQuantity /= 100; frame.quantityInferredFromPrintedFormat = true;
            }
            if (frameQuantity > 0) frame.quantity.append(frameQuantity);
            frame.number = sortedIndexes.get(i);
            frame.priceColumnPresent = hasPrice;
            frame.discountColumnPresent = hasDiscount;
            for (HeaderColumn column : columns) if (column.key.equals("total")) frame.totalColumnPresent = true;
            for (Cell header : headerRow.cells)
                if (headerKey(header.text).equals("discount") && header.text.contains("%"))
                    frame.discountIsPercent = true;
            frames.add(frame);
        }
        // rowPitch is the median anchor gap, default 25, used to stop stray amounts below the last
        // row.
        int rowPitch = 25;
        if (sortedAnchors.size() > 2) {
            List<Integer> pitches = new ArrayList<>();
            for (int i = 1; i < sortedAnchors.size(); i++)
                if (sortedAnchors.get(i).cy() - sortedAnchors.get(i - 1).cy() > 4)
                    pitches.add(sortedAnchors.get(i).cy() - sortedAnchors.get(i - 1).cy());
            if (!pitches.isEmpty()) { Collections.sort(pitches); rowPitch = pitches.get(pitches.size() / 2); }
        }
        List<Cell> orderedRawCells = new ArrayList<>(rawCells);
        Collections.sort(orderedRawCells, (a, b) -> {
            int y = Integer.compare(a.cy(), b.cy());
            return y != 0 ? y : Integer.compare(a.left, b.left);
        });
        // Cells are visited top to bottom; each belongs to the band between the midpoints to the
        // neighbouring anchors, the first band starting just below the header and the last ending
        // at footerY.
        for (Cell cell : orderedRawCells) {
            int cellY = cell.cy();
            if (cellY <= tableY + 5 || cellY >= footerY) continue;
            if (safe(cell.text).isEmpty()) continue;
            int owner = -1;
            for (int i = 0; i < sortedAnchors.size(); i++) {
                int top = i == 0 ? tableY + 5 : (sortedAnchors.get(i - 1).cy() + sortedAnchors.get(i).cy()) / 2;
                int bottom = i + 1 == sortedAnchors.size() ? footerY
                        : (sortedAnchors.get(i).cy() + sortedAnchors.get(i + 1).cy()) / 2;
                if (cellY >= top && cellY < bottom) { owner = i; break; }
            }
            if (owner < 0) continue;
            int cx = cell.left + cell.width / 2;
            String visualColumn = physicalColumn(columns, cx);
            // Description cells use the row-start rule instead of the midpoint band, so a wrapped
            // name stays with the row it begins in.
            if (visualColumn.equals("description")) owner = descriptionOwnerByRowStarts(sortedAnchors, cell);
            // An amount well below the last anchor is not attached to the
            // last row.
            if (owner == sortedAnchors.size() - 1
                    && cellY > sortedAnchors.get(owner).cy() + Math.max(12, rowPitch * 3 / 5)
                    && (visualColumn.equals("total") || visualColumn.equals("subtotal")
                    || visualColumn.equals("price")) && monetaryCell(cell.text)) continue;
            boolean isAnchor = false;
            for (Cell anchor : sortedAnchors) if (anchor == cell) { isAnchor = true; break; }
            // The anchor's own cell already supplied the quantity.
            if (isAnchor && visualColumn.equals("qty")) continue;
            PositionedRow target = frames.get(owner);
            switch (visualColumn) {
                case "description": target.descriptionCells.add(cell); break;
                case "unit": append(target.unit, cell.text); break;
                case "price": append(target.price, cell.text); break;
                case "subtotal": append(target.subtotal, cell.text); break;
                case "discount": append(target.discount, cell.text); break;
                case "availability": append(target.availability, cell.text); break;
                case "total": append(target.total, cell.text); break;
                case "index": if (target.number == 0 && safe(cell.text).matches("\\d{1,3}"))
                        target.number = countValue(cell.text); break;
                default: break;
            }
        }
        List<Row> parsed = new ArrayList<>();
        int unparsed = 0, needsChecking = 0, missing = 0, previousNumber = 0, previousRow = -1,
                duplicates = 0, inferredQuantityRows = 0;
        for (int i = 0; i < frames.size(); i++) {
            PositionedRow frame = frames.get(i);
            // The description is built only after every cell has been assigned, so its lines are
            // in visual order.
            if (!frame.descriptionCells.isEmpty()) append(frame.description, visualDescription(frame.descriptionCells));
            if (frame.number > 0) {
                if (previousNumber > 0 && frame.number > previousNumber) {
                    // A jump in numbering beyond the frames in between counts as missing rows:
                    // number 3 at frame 2 followed by 7 at frame 4 gives 7 - 3 - 2 = 2.
                    int gap = frame.number - previousNumber - (i - previousRow);
                    if (gap > 0) missing += gap;
                }
                if (previousNumber > 0 && frame.number <= previousNumber) duplicates++;
                previousNumber = frame.number; previousRow = i;
            }
            // Frames without a description count as unparsed even when they have a code.
            if (safe(frame.description.toString()).isEmpty()) { unparsed++; continue; }
            Row row = finishPositioned(frame);
            if (row == null) continue;
            row.supplierCode = "";
            if (row.grossCents > 0 && row.totalCents > 0
                    && (row.grossCents > row.totalCents * 2 || row.totalCents > row.grossCents * 2)) row.needsReview = true;
            parsed.add(row);
            if (row.inferredQuantity) inferredQuantityRows++;
            if (row.needsReview) needsChecking++;
        }
        if (inferredQuantityRows > 0)
            summary.warnings.add("Cantidad(es) calculada(s) desde precio e importe en "
                    + inferredQuantityRows + " partida(s): confirmalas con el documento antes de guardar.");
        if (parsed.isEmpty()) return Collections.emptyList();
        // Expected rows are the anchors plus the missing numbers.
        summary.expectedRows = Math.max(summary.expectedRows, sortedAnchors.size() + missing);
        summary.unparsedRows = Math.max(summary.unparsedRows, unparsed + missing);
        summary.missingIndexes = missing;
        summary.duplicateRows = duplicates;
        if (missing > 0) summary.warnings.add("Hay saltos en la numeración impresa. Verificá si falta algún producto.");
        if (unparsed > 0 || needsChecking > 0) summary.warnings.add("Algunas filas de la tabla necesitan revisión manual: verificá cantidad, descripción, precio e importe.");
        return parsed;
    }

        /**
         * Reads the table line by line with columns from the header at exactly tableY. Each line's
         * cells are bucketed by physicalColumn; a line starts a row when it has an item number
         * 1..999, or a quantity beside a description or code while no row is open or the open row
         * already has a quantity. Other lines add to the open row, and the first footer line
         * without a quantity ends the table.
         */
        private static List<Row> parsePositionedTable(List<TextRow> rows, int tableY, int footerY, Result summary) {
        TextRow headerRow = null;
        for (TextRow row : rows) {
            if (row.cy != tableY) continue;
            String key = folded(row.joined());
            if ((key.contains("cant") || key.contains("cantidad") || key.contains("qty"))
                    && (key.contains("detalle") || key.contains("descripcion") || key.contains("producto") || key.contains("articulo"))) {
                headerRow = row; break;
            }
        }
        if (headerRow == null) return Collections.emptyList();
        List<HeaderColumn> columns = new ArrayList<>();
        for (Cell header : headerRow.cells) {
            String key = headerKey(header.text);
            if (!key.isEmpty()) columns.add(new HeaderColumn(key, header.left, header.left + header.width));
        }
        Collections.sort(columns, (a, b) -> Integer.compare(a.center, b.center));
        boolean hasQty = false, hasDescription = false, hasPrice = false, hasDiscount = false;
        for (HeaderColumn column : columns) {
            hasQty |= column.key.equals("qty");
            hasDescription |= column.key.equals("description");
            hasPrice |= column.key.equals("price");
            hasDiscount |= column.key.equals("discount");
        }
        if (!hasQty || !hasDescription || columns.size() < 3) return Collections.emptyList();

        PositionedRow current = null;
        List<Row> parsed = new ArrayList<>();
        int expected = 0, unparsed = 0, previousNumber = 0, missing = 0, duplicates = 0;
        for (TextRow tr : rows) {
            if (tr.cy <= tableY) continue;
            if (tr.cy >= footerY) continue;
            String joined = safe(tr.joined());
            String folded = folded(joined);
            if (joined.isEmpty()) continue;
            // A repeated header line, e.g. on a continued table, is skipped.
            if ((folded.contains("cant") || folded.contains("cantidad") || folded.contains("qty"))
                    && (folded.contains("detalle") || folded.contains("descripcion") || folded.contains("producto"))) continue;

            Map<String, StringBuilder> data = new HashMap<>();
            for (Cell cell : tr.cells) {
                int center = cell.left + cell.width / 2;
                String key = physicalColumn(columns, center);
                StringBuilder value = data.computeIfAbsent(key, ignored -> new StringBuilder());
                append(value, cell.text);
            }
            String index = data.containsKey("index") ? safe(data.get("index").toString()) : "";
            String qty = data.containsKey("qty") ? safe(data.get("qty").toString()) : "";
            String description = data.containsKey("description") ? safe(data.get("description").toString()) : "";
            String code = data.containsKey("code") ? safe(data.get("code").toString()) : "";
            // A footer word on a line without a quantity finishes the open row and stops reading.
            boolean footer = qty.isEmpty() && folded.matches(".*\\b(?:subtotal|total|importe total|total factura|total a pagar|descuento)\\b.*");
            if (footer) {
                if (current != null) {
                    Row row = finishPositioned(current);
                    if (row != null) { parsed.add(row); if (row.needsReview) unparsed++; }
                }
                current = null; break;
            }

            // A line with only amounts and no unit closes an open row that already has a total, so
            // a second amount line is not merged into it.
            boolean auxiliaryTotalOnly = index.isEmpty() && qty.isEmpty() && description.isEmpty() && code.isEmpty()
                    && (data.containsKey("total") || data.containsKey("subtotal") || data.containsKey("price"))
                    && !data.containsKey("unit");
            if (auxiliaryTotalOnly && current != null && !safe(current.total.toString()).isEmpty()) {
                Row row = finishPositioned(current);
                if (row != null) { parsed.add(row); if (row.needsReview) unparsed++; }
                current = null; continue;
            }

            int number = countValue(index);
            boolean starts = (number >= 1 && number <= 999)
                    || (!qty.isEmpty() && (!description.isEmpty() || !code.isEmpty()) && (current == null || !current.quantity.toString().isEmpty()));
            if (number >= 1 && number <= 999 && current != null) {
                Row row = finishPositioned(current);
                if (row != null) { parsed.add(row); if (row.needsReview) unparsed++; }
                current = null;
            } else if ((number < 1 || number > 999) && !qty.isEmpty() && (!description.isEmpty() || !code.isEmpty())
                    && current != null && !current.quantity.toString().isEmpty()) {
                // Without an item number, the next row that begins with a
                // quantity in the same column is the object boundary.
                Row row = finishPositioned(current);
                if (row != null) { parsed.add(row); if (row.needsReview) unparsed++; }
                current = null;
            }
            // Numbers not above the previous one count as duplicates; jumps count the numbers
            // skipped.
            if (number >= 1 && number <= 999 && previousNumber > 0 && number <= previousNumber) duplicates++;
            if (number >= 1 && number <= 999 && previousNumber > 0 && number > previousNumber + 1) missing += number - previousNumber - 1;
            if (starts) {
                current = new PositionedRow();
                current.number = number;
                current.priceColumnPresent = hasPrice;
                current.discountColumnPresent = hasDiscount;
                for (HeaderColumn column : columns) {
                    if (column.key.equals("total")) current.totalColumnPresent = true;
                }
                for (Cell header : headerRow.cells) {
                    if (headerKey(header.text).equals("discount") && header.text.contains("%")) {
                        current.discountIsPercent = true;
                    }
                }
                // expected counts every row start.
                expected++;
                if (number > 0) previousNumber = number;
            }
            if (current == null) continue;
            if (!qty.isEmpty()) append(current.quantity, qty);
            if (!description.isEmpty()) append(current.description, description);
            if (!code.isEmpty()) append(current.code, code);
            if (data.containsKey("unit")) append(current.unit, data.get("unit").toString());
            if (data.containsKey("price")) append(current.price, data.get("price").toString());
            if (data.containsKey("subtotal")) append(current.subtotal, data.get("subtotal").toString());
            if (data.containsKey("discount")) append(current.discount, data.get("discount").toString());
            if (data.containsKey("availability")) append(current.availability, data.get("availability").toString());
            if (data.containsKey("total")) append(current.total, data.get("total").toString());
        }
        if (current != null) {
            Row row = finishPositioned(current);
            if (row != null) { parsed.add(row); if (row.needsReview) unparsed++; }
        }
        if (parsed.isEmpty()) return Collections.emptyList();
        summary.expectedRows = Math.max(summary.expectedRows, expected + missing);
        summary.unparsedRows = Math.max(summary.unparsedRows, unparsed + missing);
        summary.missingIndexes = missing;
        summary.duplicateRows = duplicates;
        if (missing > 0) summary.warnings.add("Saltos de numeración detectados en la tabla.");
        return parsed;
    }

    /**
     * Text accumulator for one flat text row; the unit defaults to "unidad".
     */
    private static final class FlatRow {
        int index, quantity;
        String unit = "unidad";
        final StringBuilder detail = new StringBuilder();
    }

    /**
     * Reads amounts from a flat row's text: the last amount is the total and the one before it the
     * unit price. Amounts are removed from the description and a leading supplier code is split
     * off. Example: "TORNILLO 1,50 18,00" with quantity 12 gives price 150, total 1800, gross 1800
     * and description "TORNILLO".
     */
    private static Row finishFlatRow(FlatRow source) {
        if (source == null || source.detail.length() == 0) return null;
        String detail = safe(source.detail.toString());
        Matcher m = FLAT_MONEY.matcher(detail);
        List<String> money = new ArrayList<>();
        while (m.find()) money.add(m.group());
        long total = money.isEmpty() ? 0 : moneyCents(money.get(money.size() - 1));
        // With a single amount the unit price stays -1.
        long unitPrice = money.size() > 1 ? moneyCents(money.get(money.size() - 2)) : -1;
        String description = FLAT_MONEY.matcher(detail).replaceAll(" ");
        description = description.replaceAll("\\s+", " ").trim();
        Row row = new Row();
        row.lineNumber = source.index;
        row.description = description;
        row.presentation = presentationName(source.unit);
        row.packages = source.quantity;
        row.perPackage = row.presentation.startsWith("unidad") || row.presentation.equals("par")
                || row.presentation.equals("juego") ? 1 : 0;
        row.unitPriceCents = unitPrice;
        row.grossCents = unitPrice > 0 ? safeProduct(unitPrice, source.quantity) : 0;
        row.subtotalCents = total;
        Matcher code = SUPPLIER_CODE.matcher(row.description);
        if (code.matches()) { row.supplierCode = code.group(1); row.description = safe(code.group(2)); }
        row.totalCents = total;
        // The first percentage in the text becomes the discount percentage; no cents discount is
        // derived here.
        Matcher percent = Pattern.compile("(-?\\d+(?:[.,]\\d+)?)\\s*%").matcher(detail);
        if (percent.find()) { try { row.discountPercent = Double.parseDouble(percent.group(1).replace(',', '.')); } catch (Exception ignored) { } }
        if (row.grossCents > 0 && row.totalCents > 0 && Math.abs(row.grossCents - row.totalCents) > 2
                && row.discountPercent < 0) row.needsReview = true;
        row.needsReview = row.needsReview || row.description.isEmpty() || row.packages < 1
                || row.perPackage < 1 || row.totalCents <= 0;
        return row;
    }

    /**
     * Keeps each readable line below the table start as a review candidate,
     * with a leading quantity and a trailing amount where present. Lines with
     * totals, balances or thanks are skipped.
     */
    private static List<Row> parseHandwrittenCandidates(List<TextRow> rows, int tableY, int footerY,
            Result summary) {
        List<Row> parsed = new ArrayList<>();
        for (TextRow tr : rows) {
            if (tr.cy <= tableY || tr.cy >= footerY) continue;
            String line = safe(tr.joined());
            if (line.isEmpty()) continue;
            String key = folded(line);
            // Lines with balance, thanks, total, discount or addressee words, or holding only
            // currency signs, are skipped.
            if (key.contains("a cuenta") || key.contains("saldo") || key.contains("gracias")
                    || key.contains("preferencia") || key.contains("total") || key.contains("subtotal")
                    || key.contains("descuento") || key.contains("senor") || key.contains("bs/")
                    || key.matches("(?i)^(?:bs\\.?|\\$us\\.?|us\\$|\\$)+$")) continue;
            // A line needs two letters in a row and at most 100 characters.
            if (!line.matches(".*[\\p{L}]{2,}.*") || line.length() > 100) continue;
            Row row = new Row();
            row.presentation = "unidad"; row.needsReview = true;
            // Three shapes are tried in order: quantity, text and amount; quantity and text; text
            // and amount. "2 pan 10,50" gives 2 packages, "pan" and a total of 1050.
            Matcher qtyAmount = Pattern.compile(
                    "^([0-9]{1,4})\\s+(.+?)\\s+([0-9]{1,7}(?:[.,][0-9]{1,2})?)$").matcher(line);
            Matcher qtyText = Pattern.compile("^([0-9]{1,4})\\s+(.+)$").matcher(line);
            Matcher rightAmount = Pattern.compile("^(.+?)\\s+([0-9]{1,7}(?:[.,][0-9]{1,2})?)$")
                    .matcher(line);
            if (qtyAmount.matches()) {
                row.packages = firstInt(qtyAmount.group(1)); row.perPackage = 1;
                row.description = safe(qtyAmount.group(2));
                row.totalCents = moneyCents(qtyAmount.group(3));
            } else if (qtyText.matches()) {
                row.packages = firstInt(qtyText.group(1)); row.perPackage = 1;
                row.description = safe(qtyText.group(2));
            } else if (rightAmount.matches()) {
                row.description = safe(rightAmount.group(1));
                row.totalCents = moneyCents(rightAmount.group(2));
            } else row.description = line;
            // Descriptions shorter than two characters are dropped.
            if (row.description.length() < 2) continue;
            parsed.add(row);
        }
        if (!parsed.isEmpty()) {
            summary.handwrittenAssist = true;
            // Every candidate already needs review, so none is counted as unparsed.
            summary.expectedRows = parsed.size(); summary.unparsedRows = 0;
        }
        return parsed;
    }

    /**
     * Parses one numbered item built from one or more text lines: the leading number (leading
     * zeros allowed) becomes lineNumber, then flexibleRow is tried on the rest before ITEM_TEXT.
     * Returns null when no quantity or total is found.
     */
    private static Row parseItemSegment(String segment) {
        Matcher idMatcher = Pattern.compile("^\\s*0*([1-9][0-9]{0,2})\\s+").matcher(safe(segment));
        int lineNumber = 0; if (idMatcher.find()) { try { lineNumber = Integer.parseInt(idMatcher.group(1)); } catch (Exception ignored) { } }
        String valueOnly = safe(segment).replaceFirst("^0*[1-9][0-9]{0,2}\\s+", "");
        Row fallback = flexibleRow(valueOnly);
        if (fallback != null) { fallback.lineNumber = lineNumber; return fallback; }
        Matcher m = ITEM_TEXT.matcher(valueOnly);
        if (!m.matches()) return null;
        Row row = new Row(); row.lineNumber = lineNumber;
        String description = safe(m.group(1));
        Matcher code = SUPPLIER_CODE.matcher(description);
        if (code.matches()) { row.supplierCode = code.group(1); description = safe(code.group(2)); }
        if (description.isEmpty()) return null;
        row.description = description;
        row.presentation = folded(m.group(2));
        row.packages = firstInt(m.group(3));
        row.perPackage = m.group(4) == null ? 0 : firstInt(m.group(4));
        // A unit presentation without a per-package count means one unit each.
        if ((row.presentation.startsWith("unidad") || row.presentation.equals("unidades"))
                && row.perPackage == 0) row.perPackage = 1;
        row.unitPriceCents = moneyCents(m.group(5));
        row.grossCents = safeProduct(row.unitPriceCents, row.packages);
        row.totalCents = moneyCents(m.group(6));
        row.subtotalCents = row.totalCents;
        if (row.grossCents > 0 && row.totalCents > 0 && Math.abs(row.grossCents - row.totalCents) > 2)
            row.needsReview = true;
        row.needsReview = row.needsReview || row.description.isEmpty()
                || row.packages < 1 || row.perPackage < 1 || row.totalCents <= 0;
        return row.packages < 1 || row.totalCents <= 0 ? null : row;
    }

    /**
     * Reads a line ending in two amounts with a presentation word before them. The text between
     * the word and the amounts decides packages and content: "3 12 unid" gives 3 packages of 12
     * with packageSize "12 unid"; "12 unid 3" gives 12 per package and 3 packages; "500 ml 3"
     * gives 3 packages of size "500 ml"; a lone "3" gives 3 packages. Any other middle returns
     * null.
     */
    private static Row flexibleRow(String flat) {
        Matcher money = MONEY_AT_END.matcher(flat);
        if (!money.matches()) return null;
        Matcher right = PRESENTATION_AT_END.matcher(safe(money.group(1)));
        if (!right.matches()) return null;
        String description = safe(right.group(1));
        String presentation = folded(right.group(2));
        String middle = safe(right.group(3));
        Row row = new Row();
        Matcher code = SUPPLIER_CODE.matcher(description);
        if (code.matches()) { row.supplierCode = code.group(1); description = safe(code.group(2)); }
        if (description.isEmpty()) return null;
        row.description = description;
        row.presentation = presentation;
        row.unitPriceCents = moneyCents(money.group(2));
        // Provisional gross; it is recomputed from the quantity once that is read.
        row.grossCents = safeProduct(row.unitPriceCents, 1);
        row.totalCents = moneyCents(money.group(3));
        row.subtotalCents = row.totalCents;
        Matcher qtyThenPack = Pattern.compile("^(\\d{1,6})\\s+(\\d{1,6})\\s*(?:por\\s+|x\\s*)?(?:"
                + COUNT_UNITS + ")$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(middle);
        Matcher packThenQty = Pattern.compile("^(\\d{1,6})\\s+(" + COUNT_UNITS + ")\\s+(\\d{1,6})$",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(middle);
        Matcher physicalContent = Pattern.compile("^(\\d{1,6})\\s*(" + PHYSICAL_UNITS + ")\\s+(\\d{1,6})$",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(middle);
        Matcher quantityOnly = Pattern.compile("^(\\d{1,6})$").matcher(middle);
        if (qtyThenPack.matches()) {
            row.packages = firstInt(qtyThenPack.group(1));
            row.perPackage = firstInt(qtyThenPack.group(2));
            row.packageSize = qtyThenPack.group(2) + " " + qtyThenPack.group(0).replaceFirst("^\\d+\\s+\\d+\\s*", "");
        } else if (packThenQty.matches()) {
            row.perPackage = firstInt(packThenQty.group(1));
            row.packages = firstInt(packThenQty.group(3));
            row.packageSize = packThenQty.group(1) + " " + packThenQty.group(2);
        } else if (physicalContent.matches()) {
            row.packages = firstInt(physicalContent.group(3));
            row.perPackage = 0;
            row.packageSize = physicalContent.group(1) + " " + physicalContent.group(2);
        } else if (quantityOnly.matches()) {
            row.packages = firstInt(quantityOnly.group(1));
            row.perPackage = presentation.equals("unidad") || presentation.equals("unidades") ? 1 : 0;
        } else return null;
        if (row.unitPriceCents > 0) row.grossCents = safeProduct(row.unitPriceCents, row.packages);
        if (row.grossCents > 0 && row.totalCents > 0 && Math.abs(row.grossCents - row.totalCents) > 2
                && row.discountPercent < 0)
            row.needsReview = true;
        row.needsReview = row.needsReview || row.description.isEmpty() || row.packages < 1
                || row.perPackage < 1 || row.totalCents <= 0;
        // Rows without packages or a positive total are not returned.
        return row.packages > 0 && row.totalCents > 0 ? row : null;
    }

    /**
     * Reads the table as plain text lines: a line opening with number, quantity and optional unit,
     * or with a quantity followed by text, starts a row; other lines extend the row's text.
     */
    private static List<Row> parseFlatTableRows(List<TextRow> rows, int tableY, int footerY, Result summary) {
        List<Row> parsed = new ArrayList<>(); FlatRow current = null;
        int expected = 0, unparsed = 0, previousNumber = 0, missing = 0, duplicates = 0;
        for (TextRow tr : rows) {
            if (tr.cy <= tableY || tr.cy >= footerY) continue;
            String line = safe(tr.joined()); if (line.isEmpty()) continue;
            String folded = folded(line);
            if ((folded.contains("cant") || folded.contains("cantidad") || folded.contains("qty"))
                    && (folded.contains("detalle") || folded.contains("descripcion") || folded.contains("producto"))) continue;
            // The first total line ends the table.
            if (folded.matches("^(?:bs\\s*)?(?:subtotal|sub total|importe total|total factura|total a pagar|total)\\b.*")) break;
            Matcher iu = FLAT_INDEX_UNIT.matcher(line);
            Matcher i = FLAT_INDEX.matcher(line);
            Matcher q = FLAT_QUANTITY.matcher(line);
            int index = 0, quantity = 0; String unit = "unidad", detail = ""; boolean starts = false;
            if (iu.matches()) { index = countValue(iu.group(1)); quantity = countValue(iu.group(2)); unit = iu.group(3); detail = iu.group(4); starts = index > 0 && quantity > 0 && detail.matches(".*[\\p{L}]{2,}.*"); }
            else if (i.matches()) { index = countValue(i.group(1)); quantity = countValue(i.group(2)); detail = i.group(3); starts = index > 0 && quantity > 0 && detail.matches(".*[\\p{L}]{2,}.*"); }
            else if (q.matches() && !INDEXED_START.matcher(line).find()) { quantity = countValue(q.group(1)); detail = q.group(2); starts = quantity > 0 && detail.matches(".*[\\p{L}]{2,}.*"); }
            if (starts) {
                if (current != null) { Row done = finishFlatRow(current); if (done != null) { parsed.add(done); if (done.needsReview) unparsed++; } }
                if (index > 0 && previousNumber > 0 && index > previousNumber + 1) missing += index - previousNumber - 1;
                if (index > 0 && previousNumber > 0 && index <= previousNumber) duplicates++;
                current = new FlatRow(); current.index = index; current.quantity = quantity; current.unit = unit;
                append(current.detail, detail); if (index > 0) previousNumber = index; expected++;
            } else if (current != null) append(current.detail, line);
        }
        if (current != null) { Row done = finishFlatRow(current); if (done != null) { parsed.add(done); if (done.needsReview) unparsed++; } }
        if (parsed.isEmpty()) return Collections.emptyList();
        summary.expectedRows = Math.max(summary.expectedRows, expected + missing);
        summary.unparsedRows = Math.max(summary.unparsedRows, unparsed + missing);
        summary.missingIndexes = missing; summary.duplicateRows = duplicates;
        return parsed;
    }

    /**
     * Splits the table into numbered items: a line with a number 1..999 at its start begins a new
     * buffer, and following lines are appended until a footer word. Each buffer is parsed by
     * parseItemSegment; rows it cannot read are dropped and counted through expectedRows.
     */
    private static List<Row> parseIndexedRows(List<TextRow> rows, int tableY, int footerY, Result summary) {
        List<Row> parsed = new ArrayList<>(); StringBuilder buffer = new StringBuilder();
        int previousNumber = 0, missing = 0, duplicates = 0; boolean started = false;
        for (TextRow tr : rows) {
            if (tr.cy <= tableY || tr.cy >= footerY) continue;
            String line = safe(tr.joined()); if (line.isEmpty()) continue;
            Matcher start = INDEXED_START.matcher(line); int index = start.find() ? firstInt(start.group(1)) : 0;
            // A number not above the previous one counts as a duplicate.
            if (index > 0 && previousNumber > 0 && index <= previousNumber) duplicates++;
            if (index >= 1 && index <= 999) {
                if (buffer.length() > 0) { Row row = parseItemSegment(buffer.toString()); if (row != null) parsed.add(row); }
                // A gap in the numbering counts as possibly missing rows.
                if (previousNumber > 0 && index > previousNumber + 1) missing += index - previousNumber - 1;
                buffer.setLength(0); buffer.append(line); previousNumber = index; started = true; summary.expectedRows++; continue;
            }
            // Lines before the first numbered line are ignored.
            if (!started) continue;
            if (line.matches("(?i)^(?:observaciones?|condiciones de pago|total|descuento|subtotal)\\b.*")) break;
            buffer.append(' ').append(line);
        }
        if (buffer.length() > 0) { Row row = parseItemSegment(buffer.toString()); if (row != null) parsed.add(row); }
        summary.missingIndexes = missing; summary.duplicateRows = duplicates;
        summary.expectedRows += missing;
        int incomplete = 0; for (Row row : parsed) if (row.needsReview) incomplete++;
        // Unparsed rows are the expected rows not returned plus the returned rows that need
        // review.
        summary.unparsedRows = Math.max(0, summary.expectedRows - parsed.size()) + incomplete;
        return parsed;
    }

    /**
     * Reads a numbered line with presentation, package count, per-package count, "por/x/" and a
     * word, then price and total, e.g. "1 ACEITE cajas 2 12 por unidad 45,00 90,00"; returns null
     * when the shape is not found.
     */
    private static Row plainRow(String clean) {
        Matcher m = Pattern.compile("^\\s*0*[1-9][0-9]{0,2}\\s+(.+?)\\s+(caja|bolsa|blister|blíster|paquete|"
                + "saco|fardo|bidón|bidon|bandeja|rollo|docena|unidad|sobre)s?\\s+(\\d{1,6})\\s+(\\d{1,6})\\s+"
                + "(?:por|x|/)\\s+\\p{L}+\\s+(?:Bs\\s*)?([0-9.,]+)\\s+(?:Bs\\s*)?([0-9.,]+)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(clean);
        if (!m.find()) return null; Row row = new Row();
        row.description = safe(m.group(1)); row.presentation = safe(m.group(2));
        row.packages = firstInt(m.group(3)); row.perPackage = firstInt(m.group(4));
        row.unitPriceCents = moneyCents(m.group(5)); row.grossCents = safeProduct(row.unitPriceCents, row.packages); row.totalCents = moneyCents(m.group(6));
        row.subtotalCents = row.totalCents; if (row.grossCents > 0 && row.totalCents > 0 && Math.abs(row.grossCents - row.totalCents) > 2) row.needsReview = true; return row;
    }

    /**
     * True when every token after removing "Bs" is a zero such as "0", "0,00" or "000"; empty text
     * is not a printed zero.
     */
    private static boolean hasPrintedZero(String value) {
        String text = safe(value).replaceAll("(?i)bs\\.?", "").trim();
        if (text.isEmpty()) return false;
        for (String token : text.split("\\s+")) if (!token.matches("0+(?:[.,]0{1,6})?")) return false;
        return true;
    }

    /**
     * Takes a folded line and tells whether it opens the document footer.
     */
    private static boolean isSupplierFooterBoundary(String foldedLine) {
        String line = safe(foldedLine);
        // Lines that open the document footer (amount in words, warehouse,
        // payment terms, signatures, totals) end the table.
        return line.matches("^son\\b\\s*:?\\s*.*")
                || line.matches("^(?:almacen|forma de pago|items? vencidos|esta nota|saldo actual|total parcial|observaciones|despues de haber|recibido su pedido|alistado por|revisado por|realizado por)\\b.*")
                || line.matches("^(?:total\\s+s\\s*/?\\s*d\\s*\\.?\\s*bs|total\\s+bs)\\b.*")
                || (line.contains("forma de pago") && line.contains("almacen"));
    }

    /**
     * Phrases that mark footer text merged into an item, including "son:" and two specific
     * number-word openings of an amount written in words.
     */
    private static final Pattern FOOTER_INSIDE_ITEM = Pattern.compile("(?iu)(?:"
            + "\\bobservaciones\\b|\\bdespu[eé]s\\s+de\\s+haber\\b|\\brecibido\\s+su\\s+pedido\\b|"
            + "\\btiene\\s+hasta\\s+\\d+\\s+d[ií]as\\b|\\balistado\\s+por\\b|\\brevisado\\s+por\\b|"
            + "\\brealizado\\s+por\\b|\\bcambios\\s+nombre\\s+fecha\\b|\\bnombre\\s+fecha\\s+hora\\b|"
            + "\\bforma\\s+de\\s+pago\\b|\\balmac[eé]n\\s+central\\b|"
            + "\\b(?:son\\s*[:.]\\s*|diez\\s+mil\\s+|ochocientos\\s+treinta\\s+))");

    /**
     * Cuts a text at the first footer phrase and removes trailing punctuation: "TORNILLO 3/8 FORMA
     * DE PAGO contado" gives "TORNILLO 3/8". Text without one is returned trimmed.
     */
    private static String trimDocumentFooterFromItem(String value) {
        String text = safe(value);
        Matcher footer = FOOTER_INSIDE_ITEM.matcher(text);
        if (!footer.find()) return text;
        return safe(text.substring(0, footer.start()).replaceAll("[.,;:\\s-]+$", ""));
    }

    /**
     * Wraps a row rebuilt from a final-price table line, matched later against parsed rows.
     */
    private static final class FinalPriceEvidence {
        final Row row;
        FinalPriceEvidence(Row row) { this.row = row; }
    }

    /**
     * Cleans the raw text between two final-price rows into a product name: "AB12-UND UNIDAD 500
     * ML ACEITE X" gives "ACEITE X".
     */
    private static String verifiedFinalPriceDescription(String description) {
        String text = safe(description);
        // Drop everything up to the last supplier code.
        Matcher codeMatcher = RAW_SUPPLIER_SKU.matcher(text);
        int lastCode = -1;
        while (codeMatcher.find()) lastCode = codeMatcher.end();
        if (lastCode >= 0) text = safe(text.substring(lastCode));
        // Then remove a leading capacity such as "UNIDAD 500 ML" and
        // leading punctuation.
        text = text.replaceFirst(
                        "(?iu)^(?:(?:UNIDAD|UND)\\s+)?[0-9]{1,3}\\s*(?:ML|LTS?|LT|LITROS?)\\b\\s*", "")
                .replaceFirst("^[.,;:()\\s-]+", "");
        return safe(text);
    }

    /**
     * Appends a capacity (e.g. "500 ML") printed alone on the first line after
     * the row's amounts, unless the description already names one.
     */
    private static String attachIsolatedTrailingCapacity(String description, String raw, int amountEnd) {
        String original = safe(description);
        if (original.isEmpty() || amountEnd < 0 || amountEnd >= raw.length()
                || PRINTED_CAPACITY.matcher(original).find()) return original;
        // Takes the first non-blank line after the amounts; split stops after three line breaks,
        // so the fourth piece is the rest of the text.
        String first = null;
        for (String line : raw.substring(amountEnd).split("\\r?\\n", 4)) {
            if (!safe(line).isEmpty()) { first = safe(line); break; }
        }
        // Lines longer than 60 characters are not a capacity line.
        if (first == null || first.length() > 60) return original;
        Matcher capacity = STANDALONE_CAPACITY_LINE.matcher(first);
        if (!capacity.matches()) return original;
        String volume = safe(capacity.group(2));
        String prefix = capacity.group(1) == null ? "" : "UNIDAD ";
        // "UNIDAD " is not added twice when the description already ends with it.
        if (!prefix.isEmpty() && original.matches("(?iu).*\\b(?:UNIDAD|UND)\\s*$")) prefix = "";
        return safe(original + " " + prefix + volume);
    }

    /**
     * Rebuilds every row from the raw text of a table with price, discount, final price and
     * subtotal columns, but only when every row after the header passes all checks and the
     * subtotals sum to the printed total within 2 cents. On success it replaces rows, counters and
     * warnings and returns true; any failure returns false and leaves the invoice as it was.
     */
    static boolean reconcileVerifiedFinalPriceTable(Result invoice) {
        if (invoice == null || safe(invoice.rawText).isEmpty() || invoice.totalCents <= 0) return false;
        String raw = invoice.rawText; String folded = folded(raw);
        // The raw text must mention final price, subtotal, price and quantity.
        if (!folded.matches("(?s).*(?:pfinal|precio\\s*final|p\\s*final).*")
                || !folded.contains("subtotal") || !folded.contains("precio")
                || !folded.matches("(?s).*\\bcant(?:idad)?\\b.*")) return false;
        // Rows are read after the first "subtotal" of the header.
        int signatureEnd = raw.toLowerCase(Locale.ROOT).indexOf("subtotal");
        if (signatureEnd < 0) return false;
        signatureEnd += "subtotal".length();
        // Repairs doubled separators before four to six decimals: "12,,5000" becomes "12.5000".
        String source = raw.replaceAll("(?<=\\d)[.,]{2}(?=\\d{4,6}\\b)", ".");
        Matcher matcher = RAW_FINAL_PRICE_ITEM.matcher(source);
        List<Row> formed = new ArrayList<>(); int cursor = signatureEnd; long subtotal = 0;
        while (matcher.find()) {
            // Rows before the end of the first "subtotal" are part of the header.
            if (matcher.start() < signatureEnd) continue;
            // The text between the previous row and this one holds this row's description.
            String between = source.substring(cursor, matcher.start());
            // Stop at the footer of the note.
            if (folded(between).matches("(?s).*(?:venta\\s+a\\s+credito|forma\\s*pago|fecha\\s*venc|"
                    + "\\busua\\s*:|\\bvende\\s*:|no\\s+se\\s+aceptan\\s+cambios).*")) break;
            String description = verifiedFinalPriceDescription(between);
            description = attachIsolatedTrailingCapacity(description, source, matcher.end());
            int qty = countValue(matcher.group(1)); String presentation = presentationName(matcher.group(2));
            // Example: qty 2, price "50,0000" (5000 cents), discount "5,0000" (500), final
            // "45,0000" (4500) and subtotal "90,0000" (9000): 5000 - 500 = 4500 and 2 × 4500 =
            // 9000, so the row passes.
            long grossValue = moneyCents(matcher.group(3)); long discountRate = moneyCents(matcher.group(4));
            long netValue = moneyCents(matcher.group(5)); long rowSubtotal = moneyCents(matcher.group(6));
            // Every row must carry a name and four consistent amounts;
            // otherwise the table is left alone.
            if (qty < 1 || qty > 100000 || description.length() < 5 || !description.matches("(?s).*\\p{L}{3}.*")
                    || grossValue <= 0 || discountRate < 0 || netValue <= 0 || rowSubtotal <= 0
                    || grossValue < discountRate || Math.abs(grossValue - discountRate - netValue) > 1
                    || Math.abs(safeProduct(qty, netValue) - rowSubtotal) > 2
                    || Long.MAX_VALUE - subtotal < rowSubtotal) return false;
            Row row = new Row(); row.lineNumber = formed.size() + 1; row.description = description;
            row.presentation = presentation; row.packages = qty; row.perPackage = 1;
            row.unitPriceCents = grossValue; row.grossCents = safeProduct(qty, grossValue);
            // The printed discount is per unit, so the row discount is quantity times it.
            row.discountCents = safeProduct(qty, discountRate);
            row.discountText = String.format(Locale.ROOT, "%.2f", row.discountCents / 100.0);
            row.discountPercent = -1; row.totalCents = rowSubtotal; row.subtotalCents = rowSubtotal; row.needsReview = true;
            // A box described as "CAJA 12 X 1 LT" holds that many units;
            // other boxes leave the content open.
            if (presentation.equals("caja")) {
                Matcher pack = RAW_PACK_12X1.matcher(description);
                if (pack.find()) {
                    int packagedUnits = countValue(pack.group(1));
                    if (packagedUnits >= 2 && packagedUnits <= 1000) {
                        row.perPackage = packagedUnits;
                        row.packageSize = pack.group();
                    } else row.perPackage = 0;
                } else row.perPackage = 0;
            }
            formed.add(row); cursor = matcher.end(); subtotal += rowSubtotal;
            // More than 300 rows is not accepted.
            if (formed.size() > 300) return false;
        }
        // At least two rows are required.
        if (formed.size() < 2 || Math.abs(subtotal - invoice.totalCents) > 2) return false;
        invoice.rows.clear(); invoice.rows.addAll(formed);
        invoice.expectedRows = formed.size(); invoice.unparsedRows = 0; invoice.duplicateRows = 0;
        invoice.missingIndexes = 0;
        // All earlier warnings are replaced by the verification summary.
        invoice.warnings.clear();
        invoice.warnings.add("Tabla con Precio, Descuento, Precio Final y Subtotal cotejada con el texto OCR: "
                + formed.size() + " partidas y suma igual al total impreso. Revisá cada producto y su presentación antes de confirmar.");
        boolean hasBoxRows = false;
        for (Row row : formed) if (row.presentation.equals("caja")) { hasBoxRows = true; break; }
        if (hasBoxRows) invoice.warnings.add("Cajas detectadas: verificá cuántas unidades contiene cada caja antes de ingresar existencias.");
        return true;
    }

    /**
     * The last "Total:" amount with two to six decimals and a positive value, or -1; "Bs" may
     * precede it.
     */
    private static long explicitFinalPriceGrandTotal(String rawText) {
        String raw = safe(rawText);
        Matcher total = Pattern.compile("(?iu)\\btotal\\s*:\\s*(?:bs[.,]?\\s*)?([0-9][0-9.,]*[.,][0-9]{2,6})(?![\\d/])").matcher(raw);
        long value = -1; while (total.find()) { long parsed = moneyCents(total.group(1)); if (parsed > 0) value = parsed; }
        return value;
    }

    /**
     * Collects final-price rows from the raw text like reconcileVerifiedFinalPriceTable, but a row
     * that fails the checks is skipped instead of stopping, and no printed total is needed. Stops
     * at the footer or after more than 300 rows.
     */
    private static List<FinalPriceEvidence> collectFinalPriceEvidence(String rawText) {
        List<FinalPriceEvidence> evidence = new ArrayList<>();
        String raw = rawText == null ? "" : rawText.trim();
        if (raw.isEmpty()) return evidence;
        String folded = folded(raw);
        if (!folded.matches("(?s).*(?:pfinal|precio\\s*final|p\\s*final).*")
                || !folded.contains("subtotal") || !folded.contains("precio")
                || !folded.matches("(?s).*\\bcant(?:idad)?\\b.*")) return evidence;

        int signatureEnd = folded(raw).indexOf("subtotal");
        if (signatureEnd < 0) return evidence;
        String source = raw.replaceAll("(?<=\\d)[.,]{2}(?=\\d{4,6}\\b)", ".");
        Matcher row = RAW_FINAL_PRICE_ITEM.matcher(source);
        int cursor = signatureEnd + "subtotal".length();
        while (row.find()) {
            if (row.start() < cursor) continue;
            String between = source.substring(cursor, row.start());
            if (folded(between).matches("(?s).*(?:venta\\s+a\\s+credito|forma\\s*pago|fecha\\s*venc|"
                    + "\\busua\\s*:|\\bvende\\s*:|no\\s+se\\s+aceptan\\s+cambios).*")) break;
            Row formed = completeFinalPriceRow(row, between, evidence.size() + 1, source);
            if (formed != null) evidence.add(new FinalPriceEvidence(formed));
            // The cursor moves past every matched line, including skipped ones, so a failed row's
            // text is not given to the next description.
            cursor = row.end();
            if (evidence.size() > 300) break;
        }
        return evidence;
    }

    /**
     * Builds a row from one final-price match and the text before it, applying the same amount and
     * name checks; returns null when any check fails.
     */
    private static Row completeFinalPriceRow(Matcher match, String betweenText,
            int lineNumber, String source) {
        String description = verifiedFinalPriceDescription(betweenText);
        description = attachIsolatedTrailingCapacity(description, source, match.end());
        int qty = countValue(match.group(1));
        String presentation = presentationName(match.group(2));
        long grossValue = moneyCents(match.group(3));
        long discountRate = moneyCents(match.group(4));
        long netValue = moneyCents(match.group(5));
        long rowSubtotal = moneyCents(match.group(6));
        if (qty < 1 || qty > 100000 || description.length() < 5 || !description.matches("(?s).*\\p{L}{3}.*")
                || grossValue <= 0 || discountRate < 0 || netValue <= 0 || rowSubtotal <= 0
                || grossValue < discountRate || Math.abs(grossValue - discountRate - netValue) > 1
                || Math.abs(safeProduct(qty, netValue) - rowSubtotal) > 2) return null;
        Row row = new Row(); row.lineNumber = lineNumber; row.description = description;
        row.presentation = presentation; row.packages = qty; row.perPackage = 1;
        row.unitPriceCents = grossValue; row.grossCents = safeProduct(qty, grossValue);
        row.discountCents = safeProduct(qty, discountRate);
        row.discountText = String.format(Locale.ROOT, "%.2f", row.discountCents / 100.0);
        row.totalCents = rowSubtotal; row.subtotalCents = rowSubtotal; row.needsReview = true;
        if ("caja".equals(presentation)) {
            Matcher packSize = RAW_PACK_12X1.matcher(description);
            if (packSize.find()) {
                int packagedUnits = countValue(packSize.group(1));
                if (packagedUnits >= 2 && packagedUnits <= 1000) {
                    row.perPackage = packagedUnits; row.packageSize = packSize.group();
                } else row.perPackage = 0;
            } else row.perPackage = 0;
        }
        return row;
    }

    /**
     * Corrects parsed rows that match final-price evidence one by one, then removes signature or
     * condition text read as products among the last rows. Returns the number of rows corrected.
     */
    static int reconcilePartialFinalPriceEvidence(Result invoice) {
        if (invoice == null || invoice.rows.isEmpty()) return 0;
        List<FinalPriceEvidence> evidence = collectFinalPriceEvidence(invoice.rawText);
        if (evidence.isEmpty()) return 0;
        int replaced = 0; boolean[] used = new boolean[invoice.rows.size()];
        for (FinalPriceEvidence proven : evidence) {
            Row expected = proven.row; int best = -1; int bestScore = 0; int secondScore = 0;
            for (int i = 0; i < invoice.rows.size(); i++) {
                if (used[i]) continue;
                Row current = invoice.rows.get(i);
                // A candidate needs the same quantity and at least two shared name words; equal
                // price, gross and total add to the score.
                if (current.packages != expected.packages || current.description.isEmpty()) continue;
                int score = productTextMatchScore(current.description, expected.description);
                if (score < 2) continue;
                if (current.unitPriceCents == expected.unitPriceCents) score += 2;
                if (current.grossCents == expected.grossCents) score += 1;
                if (current.totalCents == expected.totalCents) score += 1;
                if (score > bestScore) { secondScore = bestScore; bestScore = score; best = i; }
                else if (score > secondScore) secondScore = score;
            }
            // The best row must score strictly higher than every other, so ties leave the evidence
            // unused; each row is used once.
            if (best < 0 || bestScore <= secondScore) continue;
            Row current = invoice.rows.get(best); used[best] = true;
            // A row that already equals the evidence is left untouched and not counted.
            if (safe(current.description).equals(safe(expected.description))
                    && current.totalCents == expected.totalCents
                    && current.discountCents == expected.discountCents
                    && current.unitPriceCents == expected.unitPriceCents
                    && current.presentation.equals(expected.presentation)) continue;
            current.description = expected.description; current.packages = expected.packages;
            current.presentation = expected.presentation; current.perPackage = expected.perPackage;
            current.packageSize = expected.packageSize; current.unitPriceCents = expected.unitPriceCents;
            current.grossCents = expected.grossCents; current.discountCents = expected.discountCents;
            current.discountText = expected.discountText; current.discountPercent = -1;
            current.subtotalCents = expected.subtotalCents; current.totalCents = expected.totalCents;
            current.inferredAmount = false; current.inferredQuantity = false;
            current.discountMissing = false; current.priceMissing = false; current.needsReview = true;
            replaced++;
        }
        // Among the last rows, remove footer text (signatures, conditions)
        // that was read as a product, together with its row warnings.
        int suppressedFooters = 0; List<String> cellifiedFooterRows = new ArrayList<>();
        // Only the last three rows, and never the first two, are checked: with 10 rows, indexes 7
        // to 9.
        for (int i = invoice.rows.size() - 1, first = Math.max(2, invoice.rows.size() - 3); i >= 0; i--) {
            Row row = invoice.rows.get(i);
            if (i < first || !clearlyNotMerchandise(row)) continue;
            cellifiedFooterRows.add("Partida " + (row.lineNumber > 0 ? row.lineNumber : i + 1) + ":");
            invoice.rows.remove(i); suppressedFooters++;
        }
        if (suppressedFooters > 0) {
            // Warnings that start with a removed row's "Partida N:" are dropped with it.
            invoice.warnings.removeIf(warning -> { for (String prefix : cellifiedFooterRows) if (warning.startsWith(prefix)) return true; return false; });
        }
        if (replaced > 0 || suppressedFooters > 0) {
            invoice.expectedRows = Math.max(invoice.expectedRows - suppressedFooters, invoice.rows.size());
            invoice.unparsedRows = Math.max(0, invoice.unparsedRows - suppressedFooters);
            invoice.warnings.add("Tabla Precio/Desc./PFinal: " + replaced
                    + " partida(s) cotejada(s) individualmente con el OCR. "
                    + "Revisá las demás contra el original.");
            if (suppressedFooters > 0) invoice.warnings.add("Pie de nota identificado: "
                    + suppressedFooters + " texto(s) de firmas/condiciones retirado(s) de la lista de productos.");
        }
        return replaced;
    }

    /**
     * Counts words of three or more characters, not only digits, from the current description that
     * appear as whole words in the proven one; a word repeated in the current text counts each
     * time.
     */
    private static int productTextMatchScore(String currentDescription, String provenDescription) {
        String[] currentWords = readableWords(currentDescription).split(" "); int score = 0;
        String provenWords = " " + readableWords(provenDescription) + " ";
        for (String word : currentWords) if (word.length() >= 3 && !word.matches("\\d+")
                && provenWords.contains(" " + word + " ")) score++;
        return score;
    }

    /**
     * A row counts as footer text only without quantity and positive total, and when at least two
     * of four groups of footer phrases appear in its name.
     */
    private static boolean clearlyNotMerchandise(Row row) {
        if (row == null || row.packages > 0 || row.totalCents > 0) return false;
        String text = folded(row.description); int reasons = 0;
        if (text.contains("cliente:") || text.contains("usua:") || text.contains("vende:")) reasons++;
        if (text.contains("no se aceptan") || text.contains("devoluciones")) reasons++;
        if (text.contains("garantia") || text.contains("documento generado")) reasons++;
        if (text.contains("firma") || text.contains("caja original") || text.contains("forma pago")) reasons++;
        return reasons >= 2;
    }

    /**
     * Rows at a photograph border are the same when their names, reduced to letters and digits,
     * are equal with nine or more characters, and quantity, unit price and total are equal and
     * positive. Supplier codes must agree only when both rows have one.
     */
    private static boolean samePhotographBorderRow(Row previous, Row next) {
        if (previous == null || next == null) return false;
        String oldName = folded(previous.description).replaceAll("[^a-z0-9]", "");
        String newName = folded(next.description).replaceAll("[^a-z0-9]", "");
        if (oldName.length() < 9 || !oldName.equals(newName)) return false;
        if (previous.packages <= 0 || previous.packages != next.packages) return false;
        if (previous.unitPriceCents <= 0 || previous.unitPriceCents != next.unitPriceCents) return false;
        if (previous.totalCents <= 0 || previous.totalCents != next.totalCents) return false;
        return previous.supplierCode.isEmpty() || next.supplierCode.isEmpty()
                || previous.supplierCode.equalsIgnoreCase(next.supplierCode);
    }

    /**
     * Decomposes accents, removes them and lower-cases: "Descripción" becomes "descripcion"; null
     * becomes "".
     */
    private static String folded(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
    /**
     * Trims and collapses whitespace runs to one space; null becomes "".
     */
    private static String safe(String value) { return value == null ? "" : value.trim().replaceAll("\\s+", " "); }
    /**
     * The first digit run as an int: "x12 y 3" gives 12; no digits or an int overflow give 0.
     */
    private static int firstInt(String value) {
        Matcher m = Pattern.compile("\\d+").matcher(value == null ? "" : value);
        if (!m.find()) return 0; try { return Integer.parseInt(m.group()); } catch (Exception ignored) { return 0; }
    }

    /**
     * Converts an amount text to cents. The last dot or comma is the decimal separator only when
     * one or two or four to six digits follow; with three digits it is a thousands separator.
     * "1.234,50" gives 123450, "1,234" gives 123400, "12,5000" gives 1250 and "Bs 45" gives 4500.
     * Null, empty or unreadable text gives 0.
     */
    public static long moneyCents(String raw) {
        if (raw == null) return 0;
        String text = raw.replaceAll("(?i)bs\\.?\\s*", "").replaceAll("[^0-9,.-]", "").trim();
        if (text.isEmpty()) return 0;
        // A leading minus makes the result negative; every minus sign is then removed.
        boolean negative = text.startsWith("-") ; text = text.replace("-", "");
        int lastDot = text.lastIndexOf('.');
        int lastComma = text.lastIndexOf(',');
        int decimal = Math.max(lastDot, lastComma);
        boolean hasDecimal = false;
        if (decimal >= 0) {
            int digits = text.length() - decimal - 1;
            hasDecimal = (digits >= 1 && digits <= 2) || (digits >= 4 && digits <= 6);
        }
        if (hasDecimal) {
            String whole = text.substring(0, decimal).replaceAll("[.,]", "");
            String fraction = text.substring(decimal + 1).replaceAll("[.,]", "");
            text = whole + '.' + fraction;
        } else text = text.replaceAll("[.,]", "");
        try {
            // Fractions beyond cents are rounded half up: "0,12345" gives 12.
            BigDecimal value = new BigDecimal(text).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
            long cents = value.longValueExact();
            return negative ? -cents : cents;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Returns the last amount with two to six decimals in a line, or -1; amounts glued to letters
     * or after a slash, such as dates, are skipped.
     */
    private static long readFooterMoney(String text) {
        if (text == null) return -1;
        // Rejoin amounts split after the decimal separator, e.g. "199. 50".
        String normalized = text.replaceAll("(?<=\\d[,\\.])\\s+(?=\\d{2}(?:\\s|$))", "");
        Matcher money = Pattern.compile("(?<![\\w/])(?:Bs\\.?\\s*|\\$\\s*)?(-?\\d[\\d.,]*[.,]\\d{2,6})(?![\\d/])",
                Pattern.CASE_INSENSITIVE).matcher(normalized); long last = -1;
        while (money.find()) last = moneyCents(money.group(1)); return last;
    }

    /**
     * Group 1 of the first case-insensitive match, trimmed, or "".
     */
    private static String readValue(String text, String pattern) {
        Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        return m.find() ? safe(m.group(1)) : "";
    }

    /**
     * Returns the last non-zero number in a cell's text, or 0. Plain integers are whole currency
     * units: "45" gives 4500, and "6/36 12,50" gives 1250.
     */
    private static long readMoney(String raw) {
        String source = safe(raw)
                // Presentation ratios such as 6/36 are not amounts.
                .replaceAll("(?<![\\w])\\d{1,3}\\s*/\\s*\\d{1,3}(?![\\d])", " ");
        Matcher m = Pattern.compile("(?:Bs\\.?\\s*)?-?\\d[\\d.,]*").matcher(source);
        long value = 0; while (m.find()) { long parsed = moneyCents(m.group()); if (parsed != 0) value = parsed; }
        return value;
    }

    /**
     * One text line: cy is the running mean of its cells' centers, and joined() sorts the cells by
     * left edge in place before joining their texts with spaces.
     */
    private static final class TextRow {
        int cy; final List<Cell> cells = new ArrayList<>();
        void add(Cell cell) { cy = (cy * cells.size() + cell.cy()) / (cells.size() + 1); cells.add(cell); }
        String joined() {
            Collections.sort(cells, (a, b) -> Integer.compare(a.left, b.left));
            StringBuilder out = new StringBuilder();
            for (Cell cell : cells) { if (out.length() > 0) out.append(' '); out.append(cell.text); }
            return out.toString();
        }
    }

    /**
     * True for a row with total 0 that is either marked unavailable with a zero printed in the
     * total column, or part of the excluded trailing group.
     */
    public static boolean explicitlyUnavailableForReceipt(Row row) {
        return row != null && row.totalCents == 0
                && ((row.notAvailable && row.explicitPrintedZero) || row.excludedByNoStockGroup);
    }

    /**
     * Groups cells into text lines: empty cells are removed, cells are sorted by center, and each
     * joins the nearest of the last four lines when within 70 % of its height, clamped to 9..19
     * px. A cell of height 20 allows 14 px.
     */
    private static List<TextRow> group(List<Cell> input) {
        List<Cell> cells = new ArrayList<>(input);
        cells.removeIf(cell -> cell.text.isEmpty());
        Collections.sort(cells, (a, b) -> { int y = Integer.compare(a.cy(), b.cy()); return y != 0 ? y : Integer.compare(a.left, b.left); });
        // OCR sometimes repeats the same physical word. Only near-identical
        // duplicates are collapsed, so genuinely repeated values remain.
        List<Cell> filtered = new ArrayList<>();
        for (Cell cell : cells) {
            boolean duplicate = false;
            // Only the last twelve kept cells are compared, which is enough because duplicates sit
            // next to each other in sorted order.
            for (int i = Math.max(0, filtered.size() - 12); i < filtered.size(); i++) {
                Cell previous = filtered.get(i);
                if (previous.text.equalsIgnoreCase(cell.text)
                        && Math.abs(previous.left - cell.left) <= 2
                        && Math.abs(previous.top - cell.top) <= 2) { duplicate = true; break; }
            }
            if (!duplicate) filtered.add(cell);
        }
        cells = filtered;
        Collections.sort(cells, (a, b) -> Integer.compare(a.cy(), b.cy()));
        List<TextRow> rows = new ArrayList<>();
        for (Cell cell : cells) {
            TextRow nearest = null; int best = Integer.MAX_VALUE;
            // Only the last four lines are candidates, since cells arrive in order of vertical
            // center.
            for (int i = Math.max(0, rows.size() - 4); i < rows.size(); i++) {
                TextRow row = rows.get(i); int distance = Math.abs(row.cy - cell.cy());
                if (distance < best) { best = distance; nearest = row; }
            }
            if (nearest != null && best <= Math.max(9, Math.min(19, cell.height * 0.70))) nearest.add(cell);
            else { TextRow row = new TextRow(); row.add(cell); rows.add(row); }
        }
        // Lines are re-sorted because running means can shift their centers after creation.
        Collections.sort(rows, (a, b) -> Integer.compare(a.cy, b.cy));
        return rows;
    }
}
