/*
 * Records how a sale is collected, either fully paid up front ("CONTADO") or on credit split into
 * dated installments, along with each payment made against it, in four SQLite tables. register
 * checks a Plan and writes the sale_credit row, an optional initial payment and the numbered dues.
 * addPayment later adds abonos inside a transaction after checking the pending balance. get and
 * accounts rebuild Account objects by summing payments, and Account applies every payment beyond
 * the initial one to the dues in sequence order. Reporting methods sum amounts collected in a time
 * window, reaching into combined payments through their parts.
 */
package com.welnefen.negocios;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Installment ledger. Due dates are stored as day-start boundaries. */
public final class CreditLedger {
    /**
     * Mode values; these exact strings are the only ones allowed by the CHECK constraint on
     * sale_credit.mode.
     */
    public static final String PAID = "CONTADO", CREDIT = "CREDITO";
    /**
     * Payment methods; a MIXED payment is also split into rows of sale_payment_parts, one per
     * CASH, QR or TRANSFER share.
     */
    public static final String CASH = "EFECTIVO", QR = "QR", TRANSFER = "TRANSFERENCIA", MIXED = "COMBINADO";

    private CreditLedger() {}

    /**
     * Truncates to local midnight in the default time zone, so 15:30 on a day becomes 00:00 that
     * same day; register rejects any due date that is not already equal to this value.
     */
    public static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long today() { return dayStart(System.currentTimeMillis()); }
    /**
     * Adding a calendar day keeps the result at local midnight even on days whose length differs
     * from 24 hours, unlike adding a fixed millisecond count.
     */
    public static long tomorrow() { Calendar c = Calendar.getInstance(); c.setTimeInMillis(today()); c.add(Calendar.DAY_OF_YEAR, 1); return c.getTimeInMillis(); }
    public static long dayAfterTomorrow() { Calendar c = Calendar.getInstance(); c.setTimeInMillis(today()); c.add(Calendar.DAY_OF_YEAR, 2); return c.getTimeInMillis(); }

    /**
     * Every statement uses IF NOT EXISTS, so calling this again leaves existing tables intact.
     * doc_id is the key of sale_credit, so a second register for the same sale fails on
     * insertOrThrow.
     */
    public static void createTables(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS sale_credit("
                + "doc_id INTEGER PRIMARY KEY,"
                + "mode TEXT NOT NULL CHECK(mode IN ('CONTADO','CREDITO')),"
                + "total_cents INTEGER NOT NULL CHECK(total_cents>=0),"
                + "initial_cents INTEGER NOT NULL CHECK(initial_cents>=0),"
                + "created INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE IF NOT EXISTS sale_payments("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "doc_id INTEGER NOT NULL,"
                + "amount_cents INTEGER NOT NULL CHECK(amount_cents>0),"
                + "method TEXT NOT NULL,"
                + "note TEXT NOT NULL DEFAULT '',"
                + "created INTEGER NOT NULL)");
        // Serves the per-sale payment sums used by get and accounts.
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_sale_payments_doc ON sale_payments(doc_id,created)");
        d.execSQL("CREATE TABLE IF NOT EXISTS sale_payment_parts("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "payment_id INTEGER NOT NULL,"
                + "method TEXT NOT NULL,"
                + "amount_cents INTEGER NOT NULL CHECK(amount_cents>0))");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_sale_payment_parts ON sale_payment_parts(payment_id)");
        d.execSQL("CREATE TABLE IF NOT EXISTS credit_dues("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "doc_id INTEGER NOT NULL,"
                + "sequence INTEGER NOT NULL,"
                + "due_date INTEGER NOT NULL,"
                + "amount_cents INTEGER NOT NULL CHECK(amount_cents>0),"
                + "UNIQUE(doc_id,sequence))");
        // Serves lookups of dues by date.
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_credit_dues_date ON credit_dues(due_date,doc_id)");
    }

    /**
     * Accepts only the four method constants; mode strings such as CREDIT are rejected.
     */
    private static boolean methodValid(String m) {
        return CASH.equals(m) || QR.equals(m) || TRANSFER.equals(m) || MIXED.equals(m);
    }

    /**
     * Runs every check before its first insert, so a rejected plan writes nothing; it opens no
     * transaction of its own, so the caller decides whether the three kinds of insert commit
     * together.
     */
    static void register(SQLiteDatabase d, long saleId, long totalCents, Plan plan) {
        if (plan == null) throw new IllegalArgumentException("Elegí cómo se cobrará la venta.");
        if (totalCents <= 0) throw new IllegalArgumentException("El importe de la venta debe ser positivo.");
        if (plan.initialCents < 0 || plan.initialCents > totalCents) throw new IllegalArgumentException("El pago inicial no puede superar la venta.");
        // The method is checked only when money is received up front; a credit sale with zero down
        // may carry any method string.
        if (plan.initialCents > 0 && !methodValid(plan.method)) throw new IllegalArgumentException("Seleccioná un medio de cobro válido.");
        validateParts(plan.method, plan.initialCents, plan.mixedParts);
        boolean credit = CREDIT.equals(plan.mode);
        if (!credit && !PAID.equals(plan.mode)) throw new IllegalArgumentException("Tipo de pago inválido.");
        if (!credit && plan.initialCents != totalCents) throw new IllegalArgumentException("Una venta de contado debe quedar pagada completamente.");
        if (credit && plan.initialCents == totalCents) throw new IllegalArgumentException("Elegí contado si la venta está pagada completamente.");
        // A credit sale needs 1 to 12 dues, and a paid sale needs none.
        if (credit && (plan.dues.isEmpty() || plan.dues.size() > 12)) throw new IllegalArgumentException("Configurá entre 1 y 12 fechas para el crédito.");
        if (!credit && !plan.dues.isEmpty()) throw new IllegalArgumentException("Una venta de contado no requiere cuotas.");
        // previous starts at 0, so the first due is only compared against today.
        long installmentSum = 0, previous = 0, today = today();
        for (Due due : plan.dues) {
            if (due.cents <= 0 || due.cents > totalCents) throw new IllegalArgumentException("Revisá el monto de cada cuota.");
            // Dates may repeat but never go backwards. For example, two dues on the same midnight
            // pass, while a due at 10:00 fails because dayStart changes it.
            if (due.date < today || due.date < previous || due.date != dayStart(due.date)) {
                throw new IllegalArgumentException("Las fechas de pago deben estar en orden y no ser anteriores a hoy.");
            }
            // Checked before adding, so the running sum cannot wrap past Long.MAX_VALUE.
            if (installmentSum > Long.MAX_VALUE - due.cents) throw new IllegalArgumentException("Importes excesivos.");
            installmentSum += due.cents;
            previous = due.date;
        }
        // Example: a total of 10000 with 2000 down requires dues summing exactly 8000, such as
        // 4000 + 4000.
        if (installmentSum != totalCents - plan.initialCents) throw new IllegalArgumentException("Las cuotas deben sumar exactamente el saldo a crédito.");
        // The sale must already exist in docs with type PROFORMA.
        try (Cursor c = d.rawQuery("SELECT type FROM docs WHERE id=?", new String[]{String.valueOf(saleId)})) {
            if (!c.moveToFirst() || !"PROFORMA".equals(c.getString(0))) throw new IllegalArgumentException("La venta no está confirmada.");
        }
        ContentValues rec = new ContentValues();
        rec.put("doc_id", saleId);
        rec.put("mode", plan.mode);
        rec.put("total_cents", totalCents);
        rec.put("initial_cents", plan.initialCents);
        rec.put("created", System.currentTimeMillis());
        d.insertOrThrow("sale_credit", null, rec);
        // The initial payment goes into sale_payments, so Account.paidCents includes it, and
        // paidAfterInitial subtracts it back out.
        if (plan.initialCents > 0) savePayment(d, saleId, plan.initialCents, plan.method, "Pago inicial", plan.mixedParts);
        int order = 0;
        for (Due due : plan.dues) {
            ContentValues row = new ContentValues();
            row.put("doc_id", saleId);
            // Sequence numbers are 1-based in list order; get reads dues back ordered by this
            // column.
            row.put("sequence", order++ + 1);
            row.put("due_date", due.date);
            row.put("amount_cents", due.cents);
            d.insertOrThrow("credit_dues", null, row);
        }
    }

    /**
     * When method is not MIXED, parts may be null or all zeros. A MIXED zero amount likewise needs
     * all-zero parts. Otherwise there must be exactly three entries, each between 0 and total, at
     * least two of them positive, summing to total. Example: total 5000 with {3000, 2000, 0}
     * passes; {5000, 0, 0} fails because only one method is used.
     */
    private static void validateParts(String method, long total, long[] parts) {
        if (!MIXED.equals(method)) {
            if (parts != null) for (long value : parts) if (value != 0) throw new IllegalArgumentException("El desglose corresponde solo a pagos combinados.");
            return;
        }
        if (total == 0) {
            if (parts != null) for (long value : parts) if (value != 0) throw new IllegalArgumentException("No se puede desglosar un pago inicial de cero.");
            return;
        }
        if (parts == null || parts.length != 3) throw new IllegalArgumentException("Desglosá el pago combinado en efectivo, QR y transferencia.");
        long sum = 0; int used = 0;
        for (long value : parts) {
            if (value < 0 || value > total) throw new IllegalArgumentException("Importe combinado inválido.");
            if (value > 0) used++;
            sum += value;
        }
        if (used < 2 || sum != total) throw new IllegalArgumentException("El pago combinado requiere al menos dos medios y debe sumar exactamente el importe recibido.");
    }

    /**
     * Parts are validated again here, so the index access below always sees three entries for
     * MIXED. It returns the new sale_payments row id.
     */
    private static long savePayment(SQLiteDatabase d, long saleId, long cents, String method, String note, long[] parts) {
        validateParts(method, cents, parts);
        ContentValues p = new ContentValues();
        p.put("doc_id", saleId);
        p.put("amount_cents", cents);
        p.put("method", method);
        p.put("note", note);
        p.put("created", System.currentTimeMillis());
        long id = d.insertOrThrow("sale_payments", null, p);
        if (MIXED.equals(method)) {
            String[] names = {CASH, QR, TRANSFER};
            // The part position sets the method: index 0 is cash, 1 is QR and 2 is transfer. Zero
            // shares get no row.
            for (int i = 0; i < names.length; i++) if (parts[i] > 0) {
                ContentValues part = new ContentValues();
                part.put("payment_id", id);
                part.put("method", names[i]);
                part.put("amount_cents", parts[i]);
                d.insertOrThrow("sale_payment_parts", null, part);
            }
        }
        return id;
    }

    public static long addPayment(Store store, long saleId, long cents, String method) {
        // No breakdown; this only works for non-MIXED methods, since MIXED with a positive amount
        // needs three parts.
        return addPayment(store, saleId, cents, method, null);
    }

    public static long addPayment(Store store, long saleId, long cents, String method, long[] parts) {
        // An empty note becomes "Abono" further down.
        return addPayment(store, saleId, cents, method, parts, "");
    }

    /** An empty note is stored as "Abono". */
    public static long addPayment(Store store, long saleId, long cents, String method, long[] parts, String note) {
        // The access check runs before any validation or database work.
        store.requireCommercialAccess();
        if (cents <= 0 || !methodValid(method)) throw new IllegalArgumentException("Revisá el abono y el medio de pago.");
        validateParts(method, cents, parts);
        SQLiteDatabase d = store.getWritableDatabase();
        // The balance read and the insert share one transaction, so the payment is stored only
        // when it commits.
        d.beginTransaction();
        try {
            Account a = get(store, saleId);
            // A sale without a sale_credit row cannot take payments.
            if (a == null) throw new IllegalArgumentException("Esta venta antigua no tiene control de cobros; no inventaremos pagos anteriores.");
            if (!CREDIT.equals(a.mode)) throw new IllegalArgumentException("Esta venta ya fue pagada de contado.");
            // Example: with a balance of 3000, a payment of 3500 is rejected, while 3000 settles
            // the sale.
            if (cents > a.balance()) throw new IllegalArgumentException("El abono no puede superar el saldo pendiente.");
            long id = savePayment(d, saleId, cents, method, note == null || note.isEmpty() ? "Abono" : note, parts);
            d.setTransactionSuccessful();
            return id;
        } finally { d.endTransaction(); }
    }

    /**
     * Returns null when there is no sale_credit row, or when the JOIN finds no matching docs row.
     * The paid sum comes from a correlated subquery with COALESCE, so a sale without payments
     * reads 0. Dues are loaded in sequence order, which dueOutstanding depends on.
     */
    public static Account get(Store store, long docId) {
        SQLiteDatabase d = store.getReadableDatabase();
        Account a;
        try (Cursor c = d.rawQuery("SELECT s.doc_id,s.mode,s.total_cents,s.initial_cents,s.created,v.number,v.client_name,v.client_id,"
                + "COALESCE((SELECT SUM(amount_cents) FROM sale_payments WHERE doc_id=s.doc_id),0) FROM sale_credit s "
                + "JOIN docs v ON v.id=s.doc_id WHERE s.doc_id=?", new String[]{String.valueOf(docId)})) {
            if (!c.moveToFirst()) return null;
            a = new Account();
            a.docId = c.getLong(0); a.mode = c.getString(1); a.totalCents = c.getLong(2);
            a.initialCents = c.getLong(3); a.created = c.getLong(4); a.number = c.getString(5);
            a.client = c.getString(6); a.clientId = c.getLong(7); a.paidCents = c.getLong(8);
        }
        try (Cursor c = d.rawQuery("SELECT id,sequence,due_date,amount_cents FROM credit_dues WHERE doc_id=? ORDER BY sequence",
                new String[]{String.valueOf(docId)})) {
            while (c.moveToNext()) {
                Due due = new Due(c.getLong(2), c.getLong(3));
                due.id = c.getLong(0);
                due.order = c.getInt(1);
                a.dues.add(due);
            }
        }
        return a;
    }

    public static List<Account> accounts(Store store, boolean includePaid) {
        List<Account> out = new ArrayList<>();
        SQLiteDatabase d = store.getReadableDatabase();
        // Without includePaid, only credit sales whose total still exceeds their summed payments
        // are kept, newest first.
        String filter = includePaid ? "" : "WHERE mode='CREDITO' AND total_cents>(SELECT COALESCE(SUM(amount_cents),0) FROM sale_payments WHERE doc_id=sale_credit.doc_id) ";
        try (Cursor c = d.rawQuery("SELECT doc_id FROM sale_credit " + filter + "ORDER BY created DESC", null)) {
            // Each id is reloaded through get, so every account costs two more queries.
            while (c.moveToNext()) { Account a = get(store, c.getLong(0)); if (a != null) out.add(a); }
        }
        return out;
    }

    public static List<Payment> payments(Store store, long docId) {
        List<Payment> out = new ArrayList<>();
        // Newest first by row id; parts of combined payments are not included here.
        try (Cursor c = store.getReadableDatabase().rawQuery("SELECT id,doc_id,amount_cents,method,note,created FROM sale_payments WHERE doc_id=? ORDER BY id DESC",
                new String[]{String.valueOf(docId)})) {
            while (c.moveToNext()) {
                Payment p = new Payment(); p.id=c.getLong(0); p.docId=c.getLong(1); p.cents=c.getLong(2);
                p.method=c.getString(3); p.note=c.getString(4); p.at=c.getLong(5); out.add(p);
            }
        }
        return out;
    }

    /**
     * The window is half-open: from is included and until is excluded.
     */
    public static long collectedSince(Store store, long from, long until) {
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(amount_cents),0) FROM sale_payments WHERE created>=? AND created<?",
                new String[]{String.valueOf(from), String.valueOf(until)})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Adds payments made wholly with method to the matching shares of combined payments. A
     * combined payment's own row has method MIXED, so asking for CASH counts its cash part once.
     * Asking for MIXED returns whole combined payments.
     */
    public static long collectedByMethod(Store store, long from, long until, String method) {
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM (SELECT amount_cents AS amount FROM sale_payments WHERE created>=? AND created<? AND method=? "
                        + "UNION ALL SELECT parts.amount_cents AS amount FROM sale_payment_parts parts JOIN sale_payments pay ON pay.id=parts.payment_id WHERE pay.created>=? AND pay.created<? AND parts.method=?)",
                new String[]{String.valueOf(from), String.valueOf(until), method, String.valueOf(from), String.valueOf(until), method})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public static String paymentBreakdown(Store store, long paymentId) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT method,amount_cents FROM sale_payment_parts WHERE payment_id=? ORDER BY id", new String[]{String.valueOf(paymentId)})) {
            while (c.moveToNext()) {
                if (text.length() > 0) text.append(" + ");
                // Dividing cents by 100 and formatting with Locale.US gives a dot decimal, e.g.
                // "EFECTIVO Bs 30.00 + QR Bs 20.00". A payment without parts yields an empty
                // string.
                text.append(c.getString(0)).append(" Bs ").append(String.format(Locale.US, "%.2f", c.getLong(1) / 100.0));
            }
        }
        return text.toString();
    }

    public static int alertCount(Store store) {
        int n = 0;
        // Counts open credit accounts with any unpaid amount dated before the day after tomorrow,
        // which covers overdue dues and those falling today or tomorrow.
        for (Account a : accounts(store, false)) if (a.dueUntil(dayAfterTomorrow()) > 0) n++;
        return n;
    }

    /**
     * Defaults to credit with QR. mixedParts has a fixed length of 3, ordered cash, QR, transfer.
     */
    public static final class Plan {
        public String mode = CREDIT, method = QR;
        public long initialCents;
        public final long[] mixedParts = new long[3];
        public final List<Due> dues = new ArrayList<>();
    }

    public static final class Due {
        /**
         * date holds local-midnight millis. id and order are set only when a due is read by get; a
         * newly built Due keeps id 0.
         */
        public long id; public long date, cents; public int order;
        public Due(long d, long c) { date = d; cents = c; }
    }

    public static final class Account {
        public long docId, totalCents, initialCents, paidCents, created, clientId;
        public String mode, number, client;
        public List<Due> dues = new ArrayList<>();
        /**
         * Clamped at zero, so a paid sum above the total never shows a negative balance.
         */
        public long balance() { return Math.max(0, totalCents - paidCents); }
        /**
         * Fully paid wins first; otherwise any payment, including the initial one, counts as
         * partial.
         */
        public String state() { return balance() == 0 ? "PAGADO" : paidCents > 0 ? "PAGO PARCIAL" : "CRÉDITO PENDIENTE"; }
        /**
         * Only money beyond the initial payment is applied to the dues.
         */
        public long paidAfterInitial() { return Math.max(0, paidCents - initialCents); }
        /**
         * Fills dues in list order until the payments run out. Example: dues of 4000 and 4000 with
         * 5000 paid after the initial give 0 for the first and 3000 for the second. The target is
         * matched by id, and 0 is returned when no due matches.
         */
        public long dueOutstanding(Due target) {
            long payments = paidAfterInitial();
            for (Due due : dues) {
                long paidForDue = Math.min(due.cents, payments);
                if (due.id == target.id) return due.cents - paidForDue;
                payments = Math.max(0, payments - due.cents);
            }
            return 0;
        }
        public long dueUntil(long limit) {
            long total = 0;
            // Uses a strict less-than, so a due dated exactly on limit is not counted.
            for (Due due : dues) if (due.date < limit) total += dueOutstanding(due);
            return total;
        }
    }

    /**
     * at holds the created millis of the sale_payments row.
     */
    public static final class Payment { public long id, docId, cents, at; public String method, note; }
}
