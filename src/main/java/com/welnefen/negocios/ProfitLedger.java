/*
 * Turns sales documents into per-line profit rows, keeping all amounts in integer cents.
 * fromHistory keeps PROFORMA documents created at or after a start time and infers each document's
 * discount as line gross minus the document total. That discount is spread over the lines with
 * distribute, so the per-line parts add up exactly to it. Rows come back newest first.
 */
package com.welnefen.negocios;

import java.util.ArrayList;
import java.util.List;

/** Profit allocation. All arithmetic is integer cents. */
public final class ProfitLedger {
    private ProfitLedger() {}

    /**
     * This holds one sold line. netCents is grossCents minus discountCents, and profitCents is
     * netCents minus costCents, which can be negative.
     */
    public static final class Row {
        public long docId;
        public long soldAt;
        public long productId;
        public String document = "";
        public String client = "";
        public String name = "";
        public String code = "";
        public int quantity;
        public double unitPrice;
        public double unitCost;
        public long grossCents;
        public long discountCents;
        public long netCents;
        public long costCents;
        public long profitCents;
        public boolean estimatedCost;
    }

    /**
     * NaN and infinities are rejected; other values round to the nearest cent with halves going
     * up, so 0.125 becomes 13.
     */
    public static long toCents(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Importe no válido");
        return Math.round(value * 100d);
    }

    /** Largest-remainder allocation prevents rounding drift and zero-gross division. */
    public static long[] distribute(long[] grossCents, long totalDiscountCents) {
        // Each line first gets floor(discount·gross[i]/total); leftover cents then go one each to
        // the largest remainders, with the lower index winning ties. For gross [100,200,300] and
        // discount 100, the floors are 16 r400, 33 r200 and 50 r0, so 99 is allocated and index 0
        // takes the last cent: [17,33,50].
        long[] result = new long[grossCents.length];
        long gross = 0;
        for (long value : grossCents) {
            if (value < 0) throw new IllegalArgumentException("Importe negativo");
            gross = Math.addExact(gross, value);
        }
        // Zero gross or a non-positive discount gives all zeros, avoiding division by zero. A
        // discount above gross is capped, so no line's share exceeds its own gross.
        if (gross == 0 || totalDiscountCents <= 0) return result;
        long discount = Math.min(gross, totalDiscountCents);
        java.math.BigInteger grossBig = java.math.BigInteger.valueOf(gross);
        java.math.BigInteger[] remainder = new java.math.BigInteger[grossCents.length];
        long allocated = 0;
        for (int i = 0; i < grossCents.length; i++) {
            // BigInteger keeps discount times gross from overflowing a long.
            java.math.BigInteger[] qr = java.math.BigInteger.valueOf(discount)
                    .multiply(java.math.BigInteger.valueOf(grossCents[i]))
                    .divideAndRemainder(grossBig);
            result[i] = qr[0].longValueExact();
            remainder[i] = qr[1];
            allocated += result[i];
        }
        Integer[] order = new Integer[grossCents.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> {
            int compared = remainder[b].compareTo(remainder[a]);
            return compared != 0 ? compared : Integer.compare(a, b);
        });
        // Each floor loses less than one cent, so the leftover is smaller than the line count and
        // order[i] stays in range.
        for (int i = 0; i < discount - allocated; i++) result[order[i]]++;
        return result;
    }

    public static List<Row> fromHistory(List<Store.Doc> history, long fromMillis) {
        List<Row> rows = new ArrayList<>();
        for (Store.Doc doc : history) {
            // Documents of other types, those created before fromMillis, and those with no lines
            // produce no rows.
            if (!"PROFORMA".equals(doc.type) || doc.created < fromMillis || doc.lines.isEmpty()) continue;
            long[] gross = new long[doc.lines.size()];
            long grossTotal = 0;
            for (int i = 0; i < gross.length; i++) {
                Store.Line line = doc.lines.get(i);
                gross[i] = Math.max(0, toCents(line.qty * line.price));
                grossTotal = Math.addExact(grossTotal, gross[i]);
            }
            // A document with 1000 cents of line gross and a total of 9.50 yields a discount of
            // 50; a total above gross yields 0.
            long discount = Math.max(0, grossTotal - toCents(doc.total()));
            long[] discounts = distribute(gross, discount);
            for (int i = 0; i < gross.length; i++) {
                Store.Line line = doc.lines.get(i);
                Row row = new Row();
                row.docId = doc.id;
                row.soldAt = doc.created;
                row.document = doc.number;
                row.client = doc.clientName;
                row.productId = line.productId;
                row.code = line.code;
                row.name = line.name;
                row.quantity = line.qty;
                row.unitPrice = line.price;
                row.unitCost = line.cost;
                row.grossCents = gross[i];
                row.discountCents = discounts[i];
                row.netCents = gross[i] - discounts[i];
                row.costCents = Math.max(0, toCents(line.cost * line.qty));
                row.profitCents = row.netCents - row.costCents;
                // The cost is marked as estimated when the line says so, or when its cost was not
                // fixed.
                row.estimatedCost = line.costEstimated || !line.costFixed;
                rows.add(row);
            }
        }
        // Rows are ordered newest sale first, and by higher docId when timestamps match. List.sort
        // is stable, so lines of one document keep their original order.
        rows.sort((first, second) -> {
            int byDate = Long.compare(second.soldAt, first.soldAt);
            return byDate != 0 ? byDate : Long.compare(second.docId, first.docId);
        });
        return rows;
    }
}
