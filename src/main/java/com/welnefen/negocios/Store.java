/*
 * Keeps a small shop's data in one SQLite database: products and categories, clients, quotes and
 * sales, stock movements, purchase lots costed first-in first-out, expenses and owner money, an
 * audit trail and in-app notifications. Sales work through documents. Each price mode has one
 * active draft that collects lines, and finalizeDraft turns a draft into a numbered quote or sale.
 * A quote can be edited through a linked draft and later converted into a separate sale. Every
 * stock increase adds a lot and every decrease consumes the oldest lots, so the summed remaining
 * units of a product's lots track its stock column. Multi-step writes run inside one transaction,
 * and shared static helpers take the open database so they join the caller's transaction.
 */
package com.welnefen.negocios;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens and migrates the database, and exposes typed read and write methods over it. The string
 * constants are the literal values stored in docs.type, docs.mode and
 * business_expenses.kind/funding, and they must keep matching the SQL literals and CHECK
 * constraints written out in the queries below.
 */
public final class Store extends SQLiteOpenHelper {
    /**
     * Application-level context passed to the license check; it is only used by
     * requireCommercialAccess.
     */
    private final Context licenseContext;
    /**
     * Price modes stored in docs.mode. Product.price returns retail only for RETAIL and wholesale
     * for any other mode, and Doc.discountAmount applies discounts only in RETAIL mode.
     */
    public static final String RETAIL = "PUBLICO";
    public static final String WHOLESALE = "MAYORISTA";
    /**
     * Document types: a DRAFT becomes a QUOTE or a SALE in finalizeDraft, and a QUOTE can later
     * produce a separate SALE row in convertQuote.
     */
    public static final String DRAFT = "BORRADOR";
    public static final String QUOTE = "COTIZACION";
    public static final String SALE = "PROFORMA";
    /**
     * Funding sources and expense kinds; the business_expenses CHECK constraints accept exactly
     * these literals.
     */
    public static final String BUSINESS_CASH = "CAJA";
    public static final String OWNER_MONEY = "PERSONAL";
    public static final String EXPENSE = "GASTO";
    public static final String OWNER_CONTRIBUTION = "APORTE";
    public static final String OWNER_REPAYMENT = "REEMBOLSO";

    public Store(Context c) {
        // Raising the version number makes the helper call onUpgrade with the stored version, so
        // every schema change needs a matching block there as well as the same change in onCreate.
        super(c, "taca_negocios_v1.db", null, 8);
        licenseContext = c.getApplicationContext();
    }

    /**
     * Called first in registerExpense, finalizeDraft, saveQuoteEdit, convertQuote and
     * registerPurchase, before any transaction starts, so if it throws nothing has been written.
     */
    void requireCommercialAccess() {
        CommercialLicense.requireActive(licenseContext);
    }

    /**
     * Builds the current schema directly, reusing the same table helpers that onUpgrade calls, so
     * fresh and upgraded databases end up with the same tables. On a fresh database products is
     * empty, so seedOpeningLots and the category scan in createExtras insert nothing.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, name TEXT NOT NULL, description TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', supplier TEXT NOT NULL DEFAULT '', cost REAL NOT NULL DEFAULT 0, wholesale REAL NOT NULL DEFAULT 0, retail REAL NOT NULL DEFAULT 0, stock INTEGER NOT NULL DEFAULT 0, min_stock INTEGER NOT NULL DEFAULT 3, base_unit TEXT NOT NULL DEFAULT 'unidad', photo TEXT NOT NULL DEFAULT '')");
        d.execSQL("CREATE INDEX idx_product_name ON products(name)");
        d.execSQL("CREATE TABLE clients (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT NOT NULL DEFAULT '', address TEXT NOT NULL DEFAULT '', tax TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX idx_client_name ON clients(name)");
        // Client fields are copied into each document so a quote or sale keeps the client data it
        // was issued with. active marks the draft currently being edited for a mode, linked_quote
        // ties an edit draft or sale back to its quote, and converted_to on a quote holds the id
        // of the sale made from it.
        d.execSQL("CREATE TABLE docs (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL DEFAULT '', type TEXT NOT NULL, mode TEXT NOT NULL, client_id INTEGER NOT NULL DEFAULT 0, client_name TEXT NOT NULL DEFAULT '', client_phone TEXT NOT NULL DEFAULT '', client_address TEXT NOT NULL DEFAULT '', client_tax TEXT NOT NULL DEFAULT '', discount TEXT NOT NULL DEFAULT 'NONE', linked_quote INTEGER NOT NULL DEFAULT 0, converted_to INTEGER NOT NULL DEFAULT 0, active INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX idx_docs_history ON docs(type,updated)");
        // UNIQUE(doc_id,product_id) allows one line per product per document, so addQuantity
        // raises an existing line's qty instead of inserting a second row. The qty>0 check is why
        // changeQuantity deletes a line rather than storing zero.
        d.execSQL("CREATE TABLE lines (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL, product_id INTEGER NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL, qty INTEGER NOT NULL CHECK(qty>0), price REAL NOT NULL, cost REAL NOT NULL DEFAULT 0, cost_fixed INTEGER NOT NULL DEFAULT 0, cost_estimated INTEGER NOT NULL DEFAULT 0, UNIQUE(doc_id,product_id))");
        d.execSQL("CREATE INDEX idx_lines_doc ON lines(doc_id)");
        createMovementsTable(d);
        createExtras(d);
        createExpensesTable(d);
        createPurchaseTables(d); seedOpeningLots(d);
        CreditLedger.createTables(d);
    }

    /**
     * The version blocks are cumulative and run in ascending order, so a version 1 database passes
     * through all of them. The order matters: block 3 creates notifications, which block 4 reads,
     * and block 6 creates purchase_lots, which freezeLegacySaleCosts reads in block 7.
     */
    @Override public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            d.execSQL("ALTER TABLE products ADD COLUMN description TEXT NOT NULL DEFAULT ''");
            createMovementsTable(d);
        }
        if (oldVersion < 3) {
            d.execSQL("ALTER TABLE lines ADD COLUMN cost REAL NOT NULL DEFAULT 0");
            createExtras(d);
        }
        if (oldVersion < 4) {
            d.execSQL("ALTER TABLE lines ADD COLUMN cost_fixed INTEGER NOT NULL DEFAULT 0");
            // Backfills quote creation times from the newest "Cotización creada" notification
            // whose detail ends in " · " plus the quote number, the detail format finalizeDraft
            // writes. Quotes with no matching notification keep their current created value.
            d.execSQL("UPDATE docs SET created=(SELECT n.created FROM notifications n WHERE n.title='Cotización creada' AND n.detail LIKE '% · ' || docs.number ORDER BY n.id DESC LIMIT 1) WHERE type='COTIZACION' AND EXISTS(SELECT 1 FROM notifications n WHERE n.title='Cotización creada' AND n.detail LIKE '% · ' || docs.number)");
        }
        if (oldVersion < 5) {
            createExpensesTable(d);
        }
        if (oldVersion < 6) {
            d.execSQL("ALTER TABLE products ADD COLUMN base_unit TEXT NOT NULL DEFAULT 'unidad'");
            createPurchaseTables(d);
            seedOpeningLots(d);
        }
        if (oldVersion < 7) {
            d.execSQL("ALTER TABLE lines ADD COLUMN cost_estimated INTEGER NOT NULL DEFAULT 0");
            freezeLegacySaleCosts(d);
            // Databases below version 6 had supplier_purchases just created by block 6 with
            // request_token already present, so the column is only added for tables that existed
            // before. The index uses IF NOT EXISTS for the same reason.
            if (oldVersion >= 6) d.execSQL("ALTER TABLE supplier_purchases ADD COLUMN request_token TEXT NOT NULL DEFAULT ''");
            d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_supplier_request_token ON supplier_purchases(request_token) WHERE request_token<>''");
        }
        if (oldVersion < 8) CreditLedger.createTables(d);
    }

    /**
     * Gives every sale line whose cost is not yet fixed a frozen cost marked as estimated. The
     * stored line cost is used when positive. Otherwise the product's earliest opening lot
     * (purchase_id 0) is used, falling back to the product's current cost, and the result is
     * clamped at zero. Example: stored 0, opening lot 10, product cost 12.5 gives 10; with no
     * opening lot it gives 12.5.
     */
    private static void freezeLegacySaleCosts(SQLiteDatabase d) {
        final class Fix { long id; double cost; Fix(long i,double c){id=i;cost=c;} }
        // Entries are collected while the query cursor is open and the updates are applied only
        // after it closes, so the lines table is not rewritten while being iterated.
        List<Fix> fixes = new ArrayList<>();
        try (Cursor c = d.rawQuery("SELECT l.id,l.product_id,l.cost,COALESCE(p.cost,0) FROM lines l JOIN docs v ON v.id=l.doc_id LEFT JOIN products p ON p.id=l.product_id WHERE v.type='PROFORMA' AND l.cost_fixed=0", null)) {
            while (c.moveToNext()) {
                long id=c.getLong(0), product=c.getLong(1);
                double stored=c.getDouble(2), estimate=stored>0?stored:c.getDouble(3);
                if (stored<=0) try (Cursor lot=d.rawQuery("SELECT unit_cost FROM purchase_lots WHERE product_id=? AND purchase_id=0 ORDER BY id ASC LIMIT 1", new String[]{product+""})) { if (lot.moveToFirst()) estimate=lot.getDouble(0); }
                fixes.add(new Fix(id,Math.max(0,estimate)));
            }
        }
        for (Fix f:fixes) { ContentValues cv=new ContentValues(); cv.put("cost",f.cost); cv.put("cost_fixed",1); cv.put("cost_estimated",1); d.update("lines",cv,"id=?",new String[]{f.id+""}); }
        // The audit row and notification are written only when at least one line was frozen.
        if (!fixes.isEmpty()) {
            audit(d,"Rentabilidad histórica","Estimaciones congeladas","Costos variables anteriores",fixes.size()+" líneas de ventas antiguas fijadas como estimadas");
            event(d,"Costos antiguos protegidos",fixes.size()+" partidas históricas conservan costos estimados que no cambiarán al comprar más mercadería.");
        }
    }

    private static void createExpensesTable(SQLiteDatabase d){
        // amount_cents must be positive and kind/funding are limited to the class constants; a row
        // that breaks these fails the insert.
        d.execSQL("CREATE TABLE IF NOT EXISTS business_expenses (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL CHECK(kind IN ('GASTO','APORTE','REEMBOLSO')), category TEXT NOT NULL DEFAULT '', description TEXT NOT NULL, amount_cents INTEGER NOT NULL CHECK(amount_cents>0), funding TEXT NOT NULL CHECK(funding IN ('CAJA','PERSONAL')), created INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_business_expenses_created ON business_expenses(created)");
    }

    /**
     * Validates before opening a transaction. Amounts range from 1 to 99,999,999,999 cents.
     * Funding is only checked for EXPENSE; contributions are always stored as OWNER_MONEY and
     * repayments as BUSINESS_CASH, whatever the caller passed.
     */
    public void registerExpense(String kind,String category,String description,long cents,String funding){
        requireCommercialAccess();
        if(cents<=0||cents>99_999_999_999L) throw new IllegalArgumentException("Ingresá un importe válido, mayor a cero.");
        if(description==null||description.trim().isEmpty()) throw new IllegalArgumentException("Escribí el concepto del movimiento.");
        if(!EXPENSE.equals(kind)&&!OWNER_CONTRIBUTION.equals(kind)&&!OWNER_REPAYMENT.equals(kind)) throw new IllegalArgumentException("Tipo de movimiento inválido.");
        if(EXPENSE.equals(kind)&&!BUSINESS_CASH.equals(funding)&&!OWNER_MONEY.equals(funding)) throw new IllegalArgumentException("Indicá de dónde salió el dinero.");
        if(OWNER_CONTRIBUTION.equals(kind)) funding=OWNER_MONEY;
        if(OWNER_REPAYMENT.equals(kind)) funding=BUSINESS_CASH;
        SQLiteDatabase d=getWritableDatabase();d.beginTransaction();
        try{
            // The balance is read inside the same transaction as the insert. Example:
            // contributions of 50000 cents plus a personally funded expense of 2000 minus earlier
            // repayments of 10000 give 42000, so a repayment of 42001 cents is rejected and 42000
            // is accepted.
            if(OWNER_REPAYMENT.equals(kind)&&cents>ownerBalanceCents(d)) throw new IllegalArgumentException("El reembolso supera el dinero que el negocio debe al propietario.");
            // The category is kept only for expenses and stored blank for contributions and
            // repayments; the timestamp is wall-clock milliseconds.
            ContentValues cv=new ContentValues();cv.put("kind",kind);cv.put("category",EXPENSE.equals(kind)?category:"");cv.put("description",description.trim());cv.put("amount_cents",cents);cv.put("funding",funding);cv.put("created",System.currentTimeMillis());d.insertOrThrow("business_expenses",null,cv);
            // The amount is shown in the notification with two decimals in the es-BO locale; 12345
            // cents become 123.45 in that format.
            event(d,EXPENSE.equals(kind)?"Gasto registrado":OWNER_CONTRIBUTION.equals(kind)?"Aporte del propietario":"Reembolso al propietario",description.trim()+" · Bs "+String.format(new Locale("es","BO"),"%.2f",cents/100.0));
            d.setTransactionSuccessful();
        }finally{d.endTransaction();}
    }

    /**
     * Lists every expense row, newest id first, with no limit.
     */
    public java.util.List<Expense> expenses(){
        java.util.List<Expense> l=new java.util.ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT id,kind,category,description,amount_cents,funding,created FROM business_expenses ORDER BY id DESC",null)){while(c.moveToNext()){Expense e=new Expense();e.id=c.getLong(0);e.kind=c.getString(1);e.category=c.getString(2);e.description=c.getString(3);e.cents=c.getLong(4);e.funding=c.getString(5);e.created=c.getLong(6);l.add(e);}}
        return l;
    }
    /**
     * Sums only EXPENSE rows, whichever source funded them, created at or after the given time;
     * COALESCE makes the result 0 when no rows match.
     */
    public long expenseCentsSince(long since){try(Cursor c=getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount_cents),0) FROM business_expenses WHERE kind=? AND created>=?",new String[]{EXPENSE,since+""})){return c.moveToFirst()?c.getLong(0):0;}}
    /**
     * What the business owes the owner: contributions and personally funded expenses add,
     * repayments subtract, and cash-funded expenses count zero.
     */
    private static long ownerBalanceCents(SQLiteDatabase d){try(Cursor c=d.rawQuery("SELECT COALESCE(SUM(CASE WHEN kind='APORTE' OR (kind='GASTO' AND funding='PERSONAL') THEN amount_cents WHEN kind='REEMBOLSO' THEN -amount_cents ELSE 0 END),0) FROM business_expenses",null)){return c.moveToFirst()?c.getLong(0):0;}}
    public long ownerBalanceCents(){return ownerBalanceCents(getReadableDatabase());}

    /**
     * amount() turns cents into currency units, e.g. 1999 cents gives 19.99.
     */
    public static final class Expense{public long id,cents,created;public String kind,category,description,funding;public double amount(){return cents/100.0;}}

    /**
     * Creates the category, audit and notification tables, then seeds the default category with
     * CONFLICT_IGNORE so a repeated run adds nothing. Each distinct non-blank product category
     * that is not yet registered gets a row with a generated prefix, so existing products can be
     * coded and imported against it.
     */
    private static void createExtras(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE COLLATE NOCASE, prefix TEXT NOT NULL UNIQUE COLLATE NOCASE)");
        d.execSQL("CREATE TABLE IF NOT EXISTS audit_changes (id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT NOT NULL, field TEXT NOT NULL, before_value TEXT NOT NULL, after_value TEXT NOT NULL, created INTEGER NOT NULL)");
        d.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, detail TEXT NOT NULL, created INTEGER NOT NULL, seen INTEGER NOT NULL DEFAULT 0)");
        String[][] defaults = {{"General", "GEN"}};
        for (String[] row : defaults) { ContentValues cv = new ContentValues(); cv.put("name", row[0]); cv.put("prefix", row[1]); d.insertWithOnConflict("categories", null, cv, SQLiteDatabase.CONFLICT_IGNORE); }
        try (Cursor c = d.rawQuery("SELECT DISTINCT category FROM products WHERE TRIM(category)<>''", null)) {
            while (c.moveToNext()) { String n = c.getString(0); if (!hasCategory(d, n)) { ContentValues cv = new ContentValues(); cv.put("name", n); cv.put("prefix", unusedPrefix(d, n)); d.insertWithOnConflict("categories", null, cv, SQLiteDatabase.CONFLICT_IGNORE); } }
        }
    }

    private static boolean hasCategory(SQLiteDatabase d, String n) { try (Cursor c = d.rawQuery("SELECT 1 FROM categories WHERE name=? COLLATE NOCASE", new String[]{n})) { return c.moveToFirst(); } }

    /**
     * Strips accents by NFD-decomposing and removing combining marks, uppercases, keeps only A-Z,
     * pads with X and takes three letters, then appends 1, 2, … until no category uses the prefix,
     * ignoring case. Example: "Limpieza" gives "LIM", or "LIM1" when LIM is taken; "Té" gives
     * "TEX"; a name with no letters gives "XXX".
     */
    private static String unusedPrefix(SQLiteDatabase d, String n) {
        String s = Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        String base = (s + "XXX").substring(0, 3), p = base; int k = 1;
        while (true) { try (Cursor c = d.rawQuery("SELECT 1 FROM categories WHERE prefix=? COLLATE NOCASE", new String[]{p})) { if (!c.moveToFirst()) return p; } p = base + (k++); }
    }

    public java.util.List<Category> categories() {
        java.util.List<Category> list = new java.util.ArrayList<>();
        // Sorted by name ignoring case; each call runs a fresh query.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,name,prefix FROM categories ORDER BY name COLLATE NOCASE", null)) {
            while (c.moveToNext()) { Category item = new Category(); item.id = c.getLong(0); item.name = c.getString(1); item.prefix = c.getString(2); list.add(item); }
        }
        return list;
    }

    /**
     * Linear case-insensitive scan over a fresh list; returns null when nothing matches.
     */
    public Category category(String n) { for (Category c : categories()) if (c.name.equalsIgnoreCase(n)) return c; return null; }

    /**
     * The name must have at least two characters after trimming. The prefix is uppercased and must
     * be 2 to 5 letters with an optional single digit: " lim " becomes "LIM" and passes, while
     * "LIMPIA" and "AB12" fail. Name and prefix are unique ignoring case, and any insert failure
     * is reported as already used.
     */
    public void saveCategory(String name, String prefix) {
        String n = name.trim(), q = prefix.trim().toUpperCase(Locale.ROOT);
        if (n.length() < 2 || !q.matches("[A-Z]{2,5}[0-9]?")) throw new IllegalArgumentException("Categoría o prefijo inválido (2 a 5 letras).");
        SQLiteDatabase d = getWritableDatabase(); ContentValues cv = new ContentValues(); cv.put("name", n); cv.put("prefix", q);
        try { d.insertOrThrow("categories", null, cv); } catch (Exception e) { throw new IllegalArgumentException("Categoría o prefijo ya utilizado."); }
        audit(d, "Categoría", "Alta", "", n + " (" + q + ")"); event(d, "Categoría creada", n + " · prefijo " + q);
    }

    /**
     * The category row and the products carrying the old name, matched ignoring case, are renamed
     * in one transaction. The prefix stays, so existing codes keep it. Only SQLException, such as
     * a clash with another name, is turned into the "already used" message; the validation
     * exceptions thrown inside pass through unchanged.
     */
    public void renameCategory(long id, String newName) {
        String n = newName.trim(); if (n.length() < 2) throw new IllegalArgumentException("Nombre de categoría inválido.");
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            String old = ""; try (Cursor c = d.rawQuery("SELECT name FROM categories WHERE id=?", new String[]{id + ""})) { if (c.moveToFirst()) old = c.getString(0); }
            if (old.isEmpty()) throw new IllegalArgumentException("Categoría inexistente.");
            ContentValues cv = new ContentValues(); cv.put("name", n); if (d.update("categories", cv, "id=?", new String[]{id + ""}) != 1) throw new IllegalArgumentException("No se pudo actualizar.");
            ContentValues p = new ContentValues(); p.put("category", n); d.update("products", p, "category=? COLLATE NOCASE", new String[]{old});
            audit(d, "Categoría", "Nombre", old, n); event(d, "Categoría actualizada", old + " → " + n); d.setTransactionSuccessful();
        } catch (SQLException e) { throw new IllegalArgumentException("Nombre de categoría ya utilizado."); } finally { d.endTransaction(); }
    }

    public String nextCode(String category) { return nextCode(getReadableDatabase(), category); }
    /**
     * Finds the highest numeric suffix after "PREFIX-" and adds one, padded to at least three
     * digits. Rows found by LIKE are rechecked with case-sensitive startsWith, and suffixes that
     * are not integers are skipped. Example: GEN-001, GEN-007 and GEN-A1 give GEN-008, and after
     * GEN-999 comes GEN-1000. It throws when the category has no row.
     */
    private static String nextCode(SQLiteDatabase d, String category) {
        String p; try (Cursor c = d.rawQuery("SELECT prefix FROM categories WHERE name=? COLLATE NOCASE", new String[]{category})) { if (c.moveToFirst()) p = c.getString(0); else throw new IllegalArgumentException("Primero creá la categoría: " + category); }
        int max = 0; try (Cursor c2 = d.rawQuery("SELECT code FROM products WHERE code LIKE ?", new String[]{p + "-%"})) { while (c2.moveToNext()) { String code = c2.getString(0); if (code.startsWith(p + "-")) try { max = Math.max(max, Integer.parseInt(code.substring(p.length() + 1))); } catch (NumberFormatException ignored) {} } }
        return p + "-" + String.format(Locale.US, "%03d", max + 1);
    }

    /**
     * Skips unchanged values, so saving a product without edits adds no audit rows; before and
     * after must be non-null for the comparison.
     */
    private static void audit(SQLiteDatabase d, String subject, String field, String before, String after) {
        if (before.equals(after)) return; ContentValues cv = new ContentValues(); cv.put("subject", subject); cv.put("field", field); cv.put("before_value", before); cv.put("after_value", after); cv.put("created", System.currentTimeMillis()); d.insertOrThrow("audit_changes", null, cv);
    }
    /**
     * New notifications start unseen through the seen column default, so they count toward
     * unread().
     */
    private static void event(SQLiteDatabase d, String title, String detail) {
        ContentValues cv = new ContentValues(); cv.put("title", title); cv.put("detail", detail); cv.put("created", System.currentTimeMillis()); d.insertOrThrow("notifications", null, cv);
    }
    /**
     * Writes with its own implicit transaction; inside a running transaction the static overload
     * taking the database is used instead.
     */
    public void event(String title, String detail) { event(getWritableDatabase(), title, detail); }

    public java.util.List<Audit> audits() {
        // Only the 250 newest audit rows are returned.
        java.util.List<Audit> list = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().rawQuery("SELECT subject,field,before_value,after_value,created FROM audit_changes ORDER BY id DESC LIMIT 250", null)) { while (c.moveToNext()) { Audit a = new Audit(); a.subject = c.getString(0); a.field = c.getString(1); a.before = c.getString(2); a.after = c.getString(3); a.created = c.getLong(4); list.add(a); } } return list;
    }
    public int unread() { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notifications WHERE seen=0", null)) { c.moveToFirst(); return c.getInt(0); } }
    public java.util.List<Event> events(int limit) {
        // The limit is clamped to 1..250 before being put into the SQL text, so 0 or a negative
        // value still returns one row.
        java.util.List<Event> list = new java.util.ArrayList<>(); try (Cursor c = getReadableDatabase().rawQuery("SELECT id,title,detail,created,seen FROM notifications ORDER BY id DESC LIMIT " + Math.max(1, Math.min(limit, 250)), null)) { while (c.moveToNext()) { Event e = new Event(); e.id = c.getLong(0); e.title = c.getString(1); e.detail = c.getString(2); e.created = c.getLong(3); e.seen = c.getInt(4) != 0; list.add(e); } } return list;
    }
    /**
     * An id of 0 marks every unseen notification as seen; any other id marks just that row.
     */
    public void markRead(long id) { ContentValues cv = new ContentValues(); cv.put("seen", 1); getWritableDatabase().update("notifications", cv, id == 0 ? "seen=0" : "id=?", id == 0 ? null : new String[]{id + ""}); }

    /**
     * Counts codes ignoring case, matching how saveProduct and importProducts detect an existing
     * code.
     */
    public int productCountByCode(String code) { try (Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM products WHERE code=? COLLATE NOCASE",new String[]{code})) { c.moveToFirst(); return c.getInt(0); } }

    private static void createMovementsTable(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS stock_movements (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id INTEGER NOT NULL, code TEXT NOT NULL, product_name TEXT NOT NULL, difference INTEGER NOT NULL, reason TEXT NOT NULL, created INTEGER NOT NULL)");
    }

    /**
     * A zero difference records nothing; positive values are stock added and negative values stock
     * removed.
     */
    private static void movement(SQLiteDatabase d, long id, String code, String name, int diff, String reason) {
        if (diff == 0) return;
        ContentValues cv = new ContentValues();
        cv.put("product_id", id); cv.put("code", code); cv.put("product_name", name); cv.put("difference", diff); cv.put("reason", reason); cv.put("created", System.currentTimeMillis());
        d.insertOrThrow("stock_movements", null, cv);
    }

    public java.util.List<Movement> movements() {
        java.util.List<Movement> list = new java.util.ArrayList<>();
        // SELECT * rows are read by column name, so column order in the table does not matter.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM stock_movements ORDER BY id DESC LIMIT 250", null)) { while (c.moveToNext()) { Movement m=new Movement(); m.id=column(c,"id"); m.created=column(c,"created"); m.code=text(c,"code"); m.name=text(c,"product_name"); m.reason=text(c,"reason"); m.difference=(int)column(c,"difference"); list.add(m); } }
        return list;
    }

    /** Inserta nuevos y actualiza inventario existente. Todo o nada: una fila inválida revierte el archivo completo. present[2..9] = categoria,proveedor,costo,mayorista,publico,stock,minimo,descripcion. */
    public int[] importProducts(java.util.List<Product> rows, boolean[] present) {
        // result[0] counts inserted products and result[1] updated ones. Each row's category must
        // exist and is rewritten to the stored spelling, and rows are matched to existing products
        // by code ignoring case. Any exception stops the loop before setTransactionSuccessful, so
        // endTransaction rolls back every row written so far.
        SQLiteDatabase d = getWritableDatabase();
        int[] result = new int[2];
        d.beginTransaction();
        try {
            for (Product p : rows) {
                if (p.name == null || p.name.trim().isEmpty()) throw new IllegalArgumentException("Falta nombre del producto.");
                if (p.category == null || p.category.trim().isEmpty() || !hasCategory(d, p.category)) throw new IllegalArgumentException("La categoría '" + p.category + "' no existe. Creala antes de importar.");
                try (Cursor categoryCursor = d.rawQuery("SELECT name FROM categories WHERE name=? COLLATE NOCASE", new String[]{p.category})) { if (categoryCursor.moveToFirst()) p.category = categoryCursor.getString(0); }
                p.name = p.name.trim();
                // Only the first character is uppercased in the es-BO locale, e.g. "jabón azul"
                // becomes "Jabón azul".
                if (!p.name.isEmpty()) p.name = p.name.substring(0, 1).toUpperCase(new Locale("es", "BO")) + p.name.substring(1);
                // Generated codes see products inserted earlier in this same transaction, so two
                // blank-code rows in one category get consecutive numbers.
                if (p.code == null || p.code.trim().isEmpty()) p.code = nextCode(d, p.category);
                Product old = null;
                try (Cursor c = d.rawQuery("SELECT * FROM products WHERE code=? COLLATE NOCASE", new String[]{p.code.trim()})) { if (c.moveToFirst()) old = product(c); }
                ContentValues cv = new ContentValues();
                cv.put("code", p.code.trim()); cv.put("name", p.name.trim()); cv.put("description", p.description == null ? "" : p.description.trim()); cv.put("category", p.category == null ? "" : p.category.trim()); cv.put("supplier", p.supplier == null ? "" : p.supplier.trim()); cv.put("cost", p.cost); cv.put("wholesale", p.wholesale); cv.put("retail", p.retail); cv.put("stock", p.stock); cv.put("min_stock", p.minimum);
                // A new product records its whole stock as a movement and, when stock is positive,
                // an opening lot at the imported cost, keeping lot totals equal to stock for later
                // FIFO sales.
                if (old == null) { long id=d.insertOrThrow("products", null, cv); result[0]++; movement(d, id, p.code, p.name, p.stock, "IMPORTACIÓN EXCEL (ALTA)"); if(p.stock>0) addAdjustmentLot(d,id,p.stock,p.cost,"Inventario importado"); audit(d,p.name,"Importación","","Alta "+p.code); }
                else {
                    // With at least 9 flags, each column whose flag is false is dropped so the
                    // stored value survives; the description flag is read only when a tenth entry
                    // exists. Code and name are always written. With no array or a shorter one
                    // every column is overwritten.
                    if (present != null && present.length >= 9) { if(present.length>9&&!present[9]) cv.remove("description"); if (!present[2]) cv.remove("category"); if (!present[3]) cv.remove("supplier"); if (!present[4]) cv.remove("cost"); if (!present[5]) cv.remove("wholesale"); if (!present[6]) cv.remove("retail"); if (!present[7]) cv.remove("stock"); if (!present[8]) cv.remove("min_stock"); }
                    d.update("products", cv, "id=?", new String[]{old.id + ""}); result[1]++;
                    // Audits follow the same flags, and a missing or short array counts as
                    // present; audit itself skips values that did not change.
                    if (present == null || present.length < 6 || present[5]) audit(d, p.name, "Mayorista (Excel)", old.wholesale + "", p.wholesale + "");
                    if (present == null || present.length < 7 || present[6]) audit(d, p.name, "Público (Excel)", old.retail + "", p.retail + "");
                    if (present == null || present.length < 8 || present[7]) audit(d, p.name, "Stock (Excel)", old.stock + "", p.stock + "");
                    if (present == null || present.length < 5 || present[4]) audit(d, p.name, "Costo (Excel)", old.cost + "", p.cost + "");
                    if (present == null || present.length < 3 || present[2]) audit(d, p.name, "Categoría (Excel)", old.category, p.category);
                    // The stock difference is recorded and the lots are brought in line: added
                    // units become a lot at the imported cost, or at the old cost when the cost
                    // column was absent, and removed units are consumed from the oldest lots.
                    // Example: old stock 10, imported 14, cost absent, old cost 3.2 gives a 4-unit
                    // lot at 3.2.
                    if (present == null || present.length < 8 || present[7]) { int diff = p.stock - old.stock; movement(d, old.id, p.code, p.name, diff, "IMPORTACIÓN EXCEL (ACTUALIZACIÓN)"); reconcileAdjustment(d,old.id,diff,present!=null&&present.length>4&&!present[4]?old.cost:p.cost);}
                }
            }
            event(d, "Excel importado", result[0] + " nuevos · " + result[1] + " actualizados");
            d.setTransactionSuccessful();
            return result;
        } finally { d.endTransaction(); }
    }

    /**
     * Column lookups by name; getColumnIndexOrThrow throws IllegalArgumentException when the query
     * did not return that column.
     */
    private static String text(Cursor c, String col) { return c.getString(c.getColumnIndexOrThrow(col)); }
    private static long column(Cursor c, String col) { return c.getLong(c.getColumnIndexOrThrow(col)); }
    private static int columnInt(Cursor c, String col) { return c.getInt(c.getColumnIndexOrThrow(col)); }
    private static double columnDouble(Cursor c, String col) { return c.getDouble(c.getColumnIndexOrThrow(col)); }
    /**
     * Maps a full products row, including the base_unit and photo columns, so callers must select
     * every column.
     */
    private static Product product(Cursor c) { Product p=new Product(); p.id=column(c,"id"); p.code=text(c,"code"); p.name=text(c,"name"); p.description=text(c,"description"); p.category=text(c,"category"); p.supplier=text(c,"supplier"); p.photo=text(c,"photo"); p.cost=columnDouble(c,"cost"); p.wholesale=columnDouble(c,"wholesale"); p.retail=columnDouble(c,"retail"); p.stock=(int)column(c,"stock"); p.minimum=(int)column(c,"min_stock"); p.baseUnit=text(c,"base_unit"); return p; }
    private static Client client(Cursor c) { Client x=new Client(); x.id=column(c,"id"); x.name=text(c,"name"); x.phone=text(c,"phone"); x.address=text(c,"address"); x.tax=text(c,"tax"); return x; }
    /**
     * active is true only when the stored flag is exactly 1.
     */
    private static Doc doc(Cursor c) { Doc d=new Doc(); d.id=column(c,"id"); d.number=text(c,"number"); d.type=text(c,"type"); d.mode=text(c,"mode"); d.clientId=column(c,"client_id"); d.clientName=text(c,"client_name"); d.clientPhone=text(c,"client_phone"); d.clientAddress=text(c,"client_address"); d.clientTax=text(c,"client_tax"); d.discount=text(c,"discount"); d.linkedQuote=column(c,"linked_quote"); d.convertedTo=column(c,"converted_to"); d.active=columnInt(c,"active")==1; d.created=column(c,"created"); d.updated=column(c,"updated"); return d; }

    public java.util.List<Product> products() { java.util.List<Product> list=new java.util.ArrayList<>(); try (Cursor c=getReadableDatabase().rawQuery("SELECT * FROM products ORDER BY name COLLATE NOCASE",null)) { while(c.moveToNext()) list.add(product(c)); } return list; }
    public Product getProduct(long id) { try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM products WHERE id=?",new String[]{id+""})) { return c.moveToFirst()?product(c):null; } }
    /**
     * Rejects blank names or codes and negative prices, costs, stock or minimum. category and
     * supplier are trimmed without a null check, so callers must set them. A code held by a
     * different product, ignoring case, is refused; p.id of 0 inserts and anything else updates.
     */
    public void saveProduct(Product p) {
        if (p.name.trim().isEmpty() || p.code.trim().isEmpty() || p.wholesale < 0 || p.retail < 0 || p.cost < 0 || p.stock < 0 || p.minimum < 0) throw new IllegalArgumentException("Revisá los datos del producto.");
        ContentValues cv=new ContentValues(); cv.put("code",p.code.trim()); cv.put("name",p.name.trim()); cv.put("description",p.description==null?"":p.description.trim()); cv.put("category",p.category.trim()); cv.put("supplier",p.supplier.trim()); cv.put("cost",p.cost); cv.put("wholesale",p.wholesale); cv.put("retail",p.retail); cv.put("stock",p.stock); cv.put("min_stock",p.minimum); cv.put("base_unit", p.baseUnit == null || p.baseUnit.trim().isEmpty() ? "unidad" : p.baseUnit.trim());
        SQLiteDatabase db = getWritableDatabase(); long newId=0; db.beginTransaction();
        try (Cursor duplicate=db.rawQuery("SELECT id FROM products WHERE code=? COLLATE NOCASE LIMIT 1", new String[]{p.code.trim()})) {
            if (duplicate.moveToFirst() && duplicate.getLong(0)!=p.id) throw new IllegalArgumentException("Ese código ya pertenece a otro producto.");
            // A new product gets an ALTA MANUAL movement, an opening lot when stock is positive,
            // an audit row and a notification, all in the same transaction.
            if(p.id==0) { newId=db.insertOrThrow("products",null,cv); movement(db,newId,p.code,p.name,p.stock,"ALTA MANUAL"); if(p.stock>0) addAdjustmentLot(db,newId,p.stock,p.cost,"Alta manual"); audit(db,p.name,"Producto","","Alta "+p.code); event(db,"Producto registrado",p.name+" · "+p.code);}
            else { Product old=getProduct(p.id); db.update("products",cv,"id=?",new String[]{p.id+""}); if(old!=null){ if(old.stock>0&&!old.baseUnit.equalsIgnoreCase(p.baseUnit==null?"unidad":p.baseUnit.trim())) throw new IllegalArgumentException("Para cambiar la unidad de control, primero llevá el stock a cero y prepará la conversión. No se cambió el producto."); movement(db,p.id,p.code,p.name,p.stock-old.stock,"AJUSTE MANUAL"); reconcileAdjustment(db,p.id,p.stock-old.stock,p.cost); audit(db,p.name,"Precio mayorista",old.wholesale+"",p.wholesale+""); audit(db,p.name,"Precio público",old.retail+"",p.retail+""); audit(db,p.name,"Costo",old.cost+"",p.cost+""); audit(db,p.name,"Stock",old.stock+"",p.stock+""); audit(db,p.name,"Categoría",old.category,p.category); audit(db,p.name,"Nombre",old.name,p.name); event(db,"Producto actualizado",p.name+" · "+p.code);} }
            // The new id is copied into p only after the transaction ends, so a rolled-back insert
            // leaves p.id unchanged.
            db.setTransactionSuccessful(); } finally { db.endTransaction(); } if(newId>0)p.id=newId;
    }
    /**
     * Only fills an empty or null photo, so a photo already set is kept; no notification is
     * posted.
     */
    public void setDemoPhoto(long id,String uri){ContentValues c=new ContentValues();c.put("photo",uri);getWritableDatabase().update("products",c,"id=? AND (photo='' OR photo IS NULL)",new String[]{id+""});}

    /**
     * Replaces any existing photo and posts a notification naming the product id.
     */
    public void setPhoto(long id,String uri){ContentValues c=new ContentValues();c.put("photo",uri);getWritableDatabase().update("products",c,"id=?",new String[]{id+""});event("Fotografía actualizada","Producto #"+id);}

    public java.util.List<Client> clients() { java.util.List<Client> list=new java.util.ArrayList<>(); try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM clients ORDER BY name COLLATE NOCASE",null)) { while(c.moveToNext()) list.add(client(c)); } return list; }
    /**
     * phone, address and tax are trimmed without null checks, so they must be set. Id 0 inserts
     * and stores the assigned id on the same object. The "Cliente registrado" notification is
     * posted for updates too.
     */
    public Client saveClient(Client c) { if(c.name==null||c.name.trim().isEmpty()) throw new IllegalArgumentException("Escribí el nombre del cliente."); ContentValues cv=new ContentValues(); cv.put("name",c.name.trim()); cv.put("phone",c.phone.trim()); cv.put("address",c.address.trim()); cv.put("tax",c.tax.trim()); if(c.id==0) { cv.put("created",System.currentTimeMillis()); c.id=getWritableDatabase().insertOrThrow("clients",null,cv);} else getWritableDatabase().update("clients",cv,"id=?",new String[]{c.id+""}); event("Cliente registrado",c.name); return c; }

    /**
     * A new draft is active with an empty number and the 'NONE' discount default, so it becomes
     * the draft active() returns for its mode.
     */
    private long createDraft(SQLiteDatabase d,String mode){ContentValues cv=new ContentValues();cv.put("type",DRAFT);cv.put("mode",mode);cv.put("active",1);cv.put("created",System.currentTimeMillis());cv.put("updated",System.currentTimeMillis());return d.insertOrThrow("docs",null,cv);}  
    /**
     * Returns the newest active draft of the mode with its lines loaded, creating an empty one
     * when there is none; this is why it needs the writable database even though it mostly reads.
     */
    public Doc active(String mode){SQLiteDatabase d=getWritableDatabase();try(Cursor c=d.rawQuery("SELECT * FROM docs WHERE type=? AND mode=? AND active=1 ORDER BY id DESC LIMIT 1",new String[]{DRAFT,mode})){if(c.moveToFirst())return hydrate(d,doc(c));}return getDoc(createDraft(d,mode));}
    /**
     * Appends the document's lines in insertion order. Line ids are not loaded, so lines are
     * addressed by doc id and product id elsewhere.
     */
    private Doc hydrate(SQLiteDatabase db,Doc d){try(Cursor c=db.rawQuery("SELECT * FROM lines WHERE doc_id=? ORDER BY id",new String[]{d.id+""})){while(c.moveToNext()){Line l=new Line();l.productId=column(c,"product_id");l.code=text(c,"code");l.name=text(c,"name");l.qty=(int)column(c,"qty");l.price=columnDouble(c,"price");l.cost=columnDouble(c,"cost");l.costFixed=columnInt(c,"cost_fixed")==1;l.costEstimated=columnInt(c,"cost_estimated")==1;d.lines.add(l);}}return d;}  
    public Doc getDoc(long id){SQLiteDatabase db=getReadableDatabase();try(Cursor c=db.rawQuery("SELECT * FROM docs WHERE id=?",new String[]{id+""})){return c.moveToFirst()?hydrate(db,doc(c)):null;}}  
    /**
     * Quotes and sales, newest created first, each loaded with its lines by a separate query.
     */
    public java.util.List<Doc> history(){java.util.List<Doc> l=new java.util.ArrayList<>();SQLiteDatabase db=getReadableDatabase();try(Cursor c=db.rawQuery("SELECT * FROM docs WHERE type IN (?,?) ORDER BY created DESC,id DESC",new String[]{QUOTE,SALE})){while(c.moveToNext())l.add(hydrate(db,doc(c)));}return l;}
    /**
     * A negative start time is treated as 0, which returns every sale.
     */
    public java.util.List<Doc> salesSince(long since){java.util.List<Doc> l=new java.util.ArrayList<>();SQLiteDatabase db=getReadableDatabase();try(Cursor c=db.rawQuery("SELECT * FROM docs WHERE type=? AND created>=? ORDER BY created DESC,id DESC",new String[]{SALE,Math.max(0,since)+""})){while(c.moveToNext())l.add(hydrate(db,doc(c)));}return l;}
    /**
     * Parked drafts ordered by last change; drafts with no units and no client name are left out
     * of the list but not deleted.
     */
    public java.util.List<Doc> parked(){java.util.List<Doc> l=new java.util.ArrayList<>();SQLiteDatabase db=getReadableDatabase();try(Cursor c=db.rawQuery("SELECT * FROM docs WHERE type=? AND active=0 ORDER BY updated DESC",new String[]{DRAFT})){while(c.moveToNext()){Doc d=hydrate(db,doc(c));if(d.hasContent())l.add(d);}}return l;}
    /**
     * Passing null clears the client. The type condition means only drafts change; for a quote or
     * sale the update matches no rows and nothing happens.
     */
    public void assignClient(long did,Client c){ContentValues cv=new ContentValues();cv.put("client_id",c==null?0:c.id);cv.put("client_name",c==null?"":c.name);cv.put("client_phone",c==null?"":c.phone);cv.put("client_address",c==null?"":c.address);cv.put("client_tax",c==null?"":c.tax);cv.put("updated",System.currentTimeMillis());getWritableDatabase().update("docs",cv,"id=? AND type=?",new String[]{did+"",DRAFT});}
    public void setDiscount(long did,String discount){ContentValues cv=new ContentValues();cv.put("discount",discount);cv.put("updated",System.currentTimeMillis());getWritableDatabase().update("docs",cv,"id=? AND type=?",new String[]{did+"",DRAFT});}
    public void addProduct(long did,long pid){addQuantity(did,pid,1);}    
    /**
     * The new quantity is summed as a long before comparing with stock. Example: stock 5, 3
     * already on the order, adding 3 gives 6, which is rejected with a message showing 5 and 3. A
     * new line copies code, name, the mode's price and the product's current cost; an existing
     * line only gets a new qty.
     */
    public void addQuantity(long did,long pid,int adding){if(adding<=0)throw new IllegalArgumentException("La cantidad debe ser mayor a cero.");SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc doc=getDoc(did);Product p=getProduct(pid);if(doc==null||!DRAFT.equals(doc.type)||p==null)throw new IllegalStateException("No se pudo agregar el producto.");Line current=null;for(Line l:doc.lines)if(l.productId==pid){current=l;break;}long target=(current==null?0:current.qty)+(long)adding;if(target>p.stock)throw new IllegalStateException("Stock disponible: "+p.stock+". Ya hay "+(current==null?0:current.qty)+" en el pedido.");if(current!=null){ContentValues c=new ContentValues();c.put("qty",(int)target);d.update("lines",c,"doc_id=? AND product_id=?",new String[]{did+"",pid+""});}else{ContentValues c=new ContentValues();c.put("doc_id",did);c.put("product_id",pid);c.put("code",p.code);c.put("name",p.name);c.put("qty",adding);c.put("price",p.price(doc.mode));c.put("cost",p.cost);d.insertOrThrow("lines",null,c);}touch(d,did);d.setTransactionSuccessful();}finally{d.endTransaction();}}  
    /**
     * Zero or a negative qty deletes the line, since the table forbids qty below 1. Otherwise the
     * qty may not exceed current stock. The line price stays as it was when first added.
     */
    public void changeQuantity(long did,long pid,int qty){SQLiteDatabase d=getWritableDatabase();Doc doc=getDoc(did);if(doc==null||!DRAFT.equals(doc.type))throw new IllegalStateException("Pedido no editable.");if(qty<=0){d.delete("lines","doc_id=? AND product_id=?",new String[]{did+"",pid+""});touch(d,did);return;}Product p=getProduct(pid);if(p==null||qty>p.stock)throw new IllegalStateException("Cantidad superior al stock. Disponibles: "+(p==null?0:p.stock));ContentValues c=new ContentValues();c.put("qty",qty);d.update("lines",c,"doc_id=? AND product_id=?",new String[]{did+"",pid+""});touch(d,did);}  
    /**
     * Bumps updated so parked() sorts by the latest edit.
     */
    private void touch(SQLiteDatabase d,long id){ContentValues c=new ContentValues();c.put("updated",System.currentTimeMillis());d.update("docs",c,"id=?",new String[]{id+""});}  
    /**
     * Deactivates the draft; the next active() call for the mode then creates a fresh one.
     */
    public void park(long did){SQLiteDatabase d=getWritableDatabase();ContentValues c=new ContentValues();c.put("active",0);c.put("updated",System.currentTimeMillis());d.update("docs",c,"id=? AND type=?",new String[]{did+"",DRAFT});}  
    /**
     * Every active draft of the same mode is switched off before the chosen draft is switched on,
     * so after this call the mode has exactly one active draft.
     */
    public void resume(long did){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc doc=getDoc(did);if(doc==null||!DRAFT.equals(doc.type))throw new IllegalStateException("Borrador no disponible.");ContentValues off=new ContentValues();off.put("active",0);d.update("docs",off,"type=? AND mode=? AND active=1",new String[]{DRAFT,doc.mode});ContentValues on=new ContentValues();on.put("active",1);on.put("updated",System.currentTimeMillis());d.update("docs",on,"id=?",new String[]{did+""});d.setTransactionSuccessful();}finally{d.endTransaction();}}  
    /**
     * The prefix is COT for quotes and PRO otherwise. SUBSTR(number,5) skips the four-character
     * prefix and dash, and the highest value plus one is padded to four digits. Example: PRO-0009
     * and PRO-0012 give PRO-0013, and PRO-9999 is followed by PRO-10000.
     */
    private String nextNumber(SQLiteDatabase d,String type){String p=QUOTE.equals(type)?"COT":"PRO";long next=1;try(Cursor c=d.rawQuery("SELECT COALESCE(MAX(CAST(SUBSTR(number,5) AS INTEGER)),0) FROM docs WHERE type=?",new String[]{type})){if(c.moveToFirst())next=c.getLong(0)+1;}return String.format(Locale.US,"%s-%04d",p,next);}  
    /**
     * A document is complete only with at least one line and a non-blank client name.
     */
    private void validateDoc(Doc d){if(d==null||d.lines.isEmpty())throw new IllegalStateException("Agregá al menos un producto.");if(d.clientName.trim().isEmpty())throw new IllegalStateException("Seleccioná o registrá un cliente.");}

    /** Descuenta todo o nada. Se llama con la transacción ya iniciada. */
    private void deductStock(SQLiteDatabase d,long saleId,List<Line> lines){
        // The first pass checks every line against both product stock and the summed remaining
        // units of its lots before anything is written, so a shortage on the last line stops the
        // sale before earlier lines are touched.
        for(Line item:lines){Product current=getProduct(item.productId);if(current==null||current.stock<item.qty)throw new IllegalStateException("Stock insuficiente: "+item.name+". Disponibles: "+(current!=null?current.stock:0));
            long lots=lotRemaining(d,item.productId);if(lots<item.qty)throw new IllegalStateException("El historial de lotes no coincide con el stock de "+item.name+". Revisá el inventario antes de vender.");}
        for(Line item:lines){
 // The line's cost becomes the average of the lots consumed. Example: 3 units at 10 and 2 at 12
 // cost 54, so the line stores 10.8. The line is then marked fixed and no longer estimated.
 double cost=consumeFifo(d,item.productId,item.qty,saleId);ContentValues lineCost=new ContentValues();lineCost.put("cost",cost/item.qty);lineCost.put("cost_fixed",1);lineCost.put("cost_estimated",0);d.update("lines",lineCost,"doc_id=? AND product_id=?",new String[]{saleId+"",item.productId+""});
// The stock>= condition keeps the column from going negative even if stock changed after the check
// above.
d.execSQL("UPDATE products SET stock=stock-? WHERE id=? AND stock>=?",new Object[]{item.qty,item.productId,item.qty});movement(d,item.productId,item.code,item.name,-item.qty,"VENTA PROFORMA");
            // The low-stock notification fires only when this sale crosses the minimum. Example:
            // minimum 3, stock 5, selling 2 leaves 3 and notifies; a later sale from 3 to 2 does
            // not, because stock was already at the minimum.
            Product after=getProduct(item.productId);if(after!=null&&after.stock<=after.minimum&&after.stock+item.qty>after.minimum)event(d,"Stock bajo",after.name+" · quedan "+after.stock+" unidades");
        }
    }

    /**
     * Finalizes without a credit plan, passing null on to CreditLedger.register for sales.
     */
    public Doc finalizeDraft(long did,String type){return finalizeDraft(did,type,null);}

    /**
     * Only fresh drafts qualify; drafts linked to a quote go through saveQuoteEdit or
     * convertQuote. For a sale, stock and lots are consumed before the type changes. The document
     * gets a number, loses the active flag and has created reset to now, and a sale's total is
     * registered in rounded cents (99.5 gives 9950). The returned document is read again after the
     * update.
     */
    public Doc finalizeDraft(long did,String type,CreditLedger.Plan plan){requireCommercialAccess();if(!QUOTE.equals(type)&&!SALE.equals(type))throw new IllegalArgumentException("Tipo inválido");SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc b=getDoc(did);if(b==null||!DRAFT.equals(b.type)||b.linkedQuote!=0)throw new IllegalStateException("No es un pedido nuevo.");validateDoc(b);if(SALE.equals(type))deductStock(d,did,b.lines);long now=System.currentTimeMillis();ContentValues c=new ContentValues();c.put("type",type);c.put("number",nextNumber(d,type));c.put("active",0);c.put("created",now);c.put("updated",now);d.update("docs",c,"id=? AND type=?",new String[]{did+"",DRAFT});if(SALE.equals(type))CreditLedger.register(d,did,Math.round(b.total()*100),plan);event(d,QUOTE.equals(type)?"Cotización creada":"Venta confirmada",b.clientName+" · "+c.getAsString("number"));d.setTransactionSuccessful();return getDoc(did);}finally{d.endTransaction();}}  
    /**
     * Converted quotes cannot be edited. The mode's current draft is parked when it has content
     * and deleted when empty, so nothing is lost. A new draft carrying the quote's client,
     * discount and lines is linked back through linked_quote.
     */
    public Doc startQuoteEdit(long quoteId){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc q=getDoc(quoteId);if(q==null||!QUOTE.equals(q.type)||q.convertedTo!=0)throw new IllegalStateException("Esta cotización no puede editarse.");Doc active=active(q.mode);if(active.hasContent())park(active.id);else d.delete("docs","id=?",new String[]{active.id+""});long id=createDraft(d,q.mode);ContentValues c=new ContentValues();c.put("client_id",q.clientId);c.put("client_name",q.clientName);c.put("client_phone",q.clientPhone);c.put("client_address",q.clientAddress);c.put("client_tax",q.clientTax);c.put("discount",q.discount);c.put("linked_quote",quoteId);d.update("docs",c,"id=?",new String[]{id+""});copyLines(d,quoteId,id);d.setTransactionSuccessful();return getDoc(id);}finally{d.endTransaction();}}  
    /**
     * Lines are copied as stored, including price and cost flags, so prices are not refreshed from
     * products.
     */
    private void copyLines(SQLiteDatabase d,long from,long to){d.execSQL("INSERT INTO lines(doc_id,product_id,code,name,qty,price,cost,cost_fixed,cost_estimated) SELECT ?,product_id,code,name,qty,price,cost,cost_fixed,cost_estimated FROM lines WHERE doc_id=?",new Object[]{to,from});}  
    /**
     * Replaces the quote's header and lines with the draft's, then deletes the draft and its
     * lines. The quote keeps its number and created time while updated moves forward. It relies on
     * the caller's transaction.
     */
    private void updateQuoteFromDraft(SQLiteDatabase d,Doc b){Doc q=getDoc(b.linkedQuote);if(q==null||!QUOTE.equals(q.type)||q.convertedTo!=0)throw new IllegalStateException("La cotización ya fue convertida.");validateDoc(b);ContentValues c=new ContentValues();c.put("client_id",b.clientId);c.put("client_name",b.clientName);c.put("client_phone",b.clientPhone);c.put("client_address",b.clientAddress);c.put("client_tax",b.clientTax);c.put("discount",b.discount);c.put("updated",System.currentTimeMillis());d.update("docs",c,"id=?",new String[]{q.id+""});d.delete("lines","doc_id=?",new String[]{q.id+""});copyLines(d,b.id,q.id);d.delete("lines","doc_id=?",new String[]{b.id+""});d.delete("docs","id=?",new String[]{b.id+""});event(d,"Cotización editada",q.number+" · "+q.clientName);}  
    /**
     * Deletes only the edit draft and its lines; the linked quote is not changed.
     */
    public void discardQuoteEdit(long editId){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc b=getDoc(editId);if(b==null||!DRAFT.equals(b.type)||b.linkedQuote==0)throw new IllegalStateException("No existe una edición de cotización activa.");d.delete("lines","doc_id=?",new String[]{editId+""});d.delete("docs","id=? AND type=?",new String[]{editId+"",DRAFT});d.setTransactionSuccessful();}finally{d.endTransaction();}}  
    /**
     * null and the empty string compare as equal.
     */
    private static boolean sameText(String a,String b){return (a==null?"":a).equals(b==null?"":b);}  
    /**
     * Compares client fields, discount, line count and each product's qty and price; line costs
     * are ignored. Because a document holds one line per product, equal counts plus every product
     * found means the same set of products. A missing quote counts as changed.
     */
    public boolean quoteEditHasChanges(long editId){Doc b=getDoc(editId);if(b==null||b.linkedQuote==0)return false;Doc q=getDoc(b.linkedQuote);if(q==null)return true;if(b.clientId!=q.clientId||!sameText(b.clientName,q.clientName)||!sameText(b.clientPhone,q.clientPhone)||!sameText(b.clientAddress,q.clientAddress)||!sameText(b.clientTax,q.clientTax)||!sameText(b.discount,q.discount)||b.lines.size()!=q.lines.size())return true;for(Line cur:b.lines){boolean found=false;for(Line old:q.lines){if(old.productId==cur.productId){found=true;if(old.qty!=cur.qty||Double.compare(old.price,cur.price)!=0)return true;break;}}if(!found)return true;}return false;}  
    /**
     * Writes the edit into the quote inside one transaction and returns the quote, not the deleted
     * draft.
     */
    public Doc saveQuoteEdit(long editId){requireCommercialAccess();SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc b=getDoc(editId);if(b==null||b.linkedQuote==0)throw new IllegalStateException("No hay edición abierta.");long qid=b.linkedQuote;updateQuoteFromDraft(d,b);d.setTransactionSuccessful();return getDoc(qid);}finally{d.endTransaction();}}  
    public Doc convertQuote(long quoteId,long editId){return convertQuote(quoteId,editId,null);}

    /**
     * With a non-zero editId the edit is applied to the quote first and the quote is read again. A
     * new sale row copies the quote's header and lines, and lines are copied before deductStock
     * because it writes costs onto the sale's lines. Stock and credit are then registered, and
     * converted_to links the quote to the sale. The quote keeps its QUOTE type.
     */
    public Doc convertQuote(long quoteId,long editId,CreditLedger.Plan plan){requireCommercialAccess();SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{Doc q=getDoc(quoteId);if(q==null||!QUOTE.equals(q.type)||q.convertedTo!=0)throw new IllegalStateException("Esta cotización ya se convirtió en proforma.");if(editId!=0){Doc b=getDoc(editId);if(b==null||b.linkedQuote!=quoteId)throw new IllegalStateException("Edición incorrecta.");validateDoc(b);updateQuoteFromDraft(d,b);q=getDoc(quoteId);}else validateDoc(q);ContentValues c=new ContentValues();c.put("number",nextNumber(d,SALE));c.put("type",SALE);c.put("mode",q.mode);c.put("client_id",q.clientId);c.put("client_name",q.clientName);c.put("client_phone",q.clientPhone);c.put("client_address",q.clientAddress);c.put("client_tax",q.clientTax);c.put("discount",q.discount);c.put("linked_quote",quoteId);c.put("active",0);c.put("created",System.currentTimeMillis());c.put("updated",System.currentTimeMillis());long sale=d.insertOrThrow("docs",null,c);copyLines(d,quoteId,sale);deductStock(d,sale,q.lines);CreditLedger.register(d,sale,Math.round(q.total()*100),plan);ContentValues link=new ContentValues();link.put("converted_to",sale);link.put("updated",System.currentTimeMillis());d.update("docs",link,"id=? AND converted_to=0",new String[]{quoteId+""});event(d,"Cotización convertida",q.number+" → "+c.getAsString("number"));d.setTransactionSuccessful();return getDoc(sale);}finally{d.endTransaction();}}  

    public static final class Category { public long id; public String name, prefix; }
    public static final class Audit { public String subject, field, before, after; public long created; }
    public static final class Event { public long id, created; public String title, detail; public boolean seen; }
    public static final class Movement { public long id, created; public String code, name, reason; public int difference; }
    /**
     * price() picks retail only for RETAIL mode and wholesale for every other mode.
     */
    public static final class Product { public long id; public String code, name, description, category, supplier, photo; public double cost, wholesale, retail; public String baseUnit = "unidad"; public int stock, minimum; public double price(String mode){return RETAIL.equals(mode)?retail:wholesale;} }
    /**
     * address must be non-null; an empty address shows as "Sin dirección".
     */
    public static final class Client { public long id; public String name, phone, address, tax; public String summary(){return name+" · "+(address.isEmpty()?"Sin dirección":address);}}
    public static final class Line { public long productId; public String code,name; public int qty; public double price, cost; public boolean costFixed, costEstimated; public double amount(){return qty*price;}}
    /**
     * discountAmount applies only in RETAIL mode. BS5 and BS10 are fixed amounts capped at the
     * subtotal, P5 and P10 are percentages, and any other code gives zero. Example: subtotal 80
     * with P10 gives a total of 72, and subtotal 3 with BS5 gives 0. hasContent needs a non-null
     * client name.
     */
    public static final class Doc { public long id,clientId,linkedQuote,convertedTo,created,updated; public String number,type,mode,clientName,clientPhone,clientAddress,clientTax,discount; public boolean active; public List<Line> lines=new ArrayList<>(); public double subtotal(){double s=0;for(Line l:lines)s+=l.amount();return s;} public double discountAmount(){double s=subtotal(); if(!RETAIL.equals(mode))return 0; if("BS5".equals(discount))return Math.min(5,s); if("BS10".equals(discount))return Math.min(10,s); if("P5".equals(discount))return s*.05; if("P10".equals(discount))return s*.10; return 0;} public double total(){return Math.max(0,subtotal()-discountAmount());} public int units(){int n=0;for(Line l:lines)n+=l.qty;return n;} public boolean hasContent(){return units()>0||!clientName.trim().isEmpty();}}  


    /**
     * One purchase entry: either an existing product id, or createProduct with the proposed
     * fields; changeCategory and changePrices choose which proposals apply to an existing product.
     */
    public static final class PurchaseInput {
        public long productId; public String presentation="unidad"; public int packages=1, perPackage=1; public long totalCents;
        public boolean createProduct=false, changeCategory=false, changePrices=false;
        public String proposedName="", proposedCategory="", proposedUnit="unidad"; public double proposedWholesale=0, proposedRetail=0; public int proposedMinimum=3;
        /**
         * Multiplies in long before range-checking: 12 packages of 24 give 288, and a result below
         * 1 or above 100,000,000 throws.
         */
        public int totalUnits(){ long u=(long)packages*perPackage; if(u<1||u>100_000_000L)throw new IllegalArgumentException("Cantidad de unidades fuera de rango."); return (int)u; }
    }
    /**
     * Summary row built by purchases(), with lines, units and cents summed from the purchase's
     * lots.
     */
    public static final class Purchase { public long id,created,cents; public String supplier,reference,sourceFile,sourceName; public int lines,units; }
    /**
     * purchaseId is 0 for opening and adjustment lots; remaining counts units not yet consumed.
     */
    public static final class PurchaseLot { public long id,purchaseId,created,totalCents; public int productId,packages,perPackage,initial,remaining; public String presentation,productName,baseUnit; public double unitCost; }
    public static final class FifoPreview { public final double cost; public final int units; FifoPreview(int units,double cost){this.units=units;this.cost=cost;} public long costCents(){return Math.round(cost*100);} }
    /**
     * Walks the product's lots with units left, oldest id first, without writing anything.
     * Example: lots of 4 at 10 and 10 at 12 with quantity 6 cost 4×10 + 2×12 = 64. It throws when
     * the lots hold fewer units. The next declaration creates the purchase tables with IF NOT
     * EXISTS so it can run from both onCreate and onUpgrade.
     */
    public FifoPreview previewFifoCost(long productId,int quantity){if(quantity<1)throw new IllegalArgumentException("Cantidad inválida.");SQLiteDatabase d=getReadableDatabase();int needed=quantity;double cost=0;try(Cursor c=d.rawQuery("SELECT remaining,unit_cost FROM purchase_lots WHERE product_id=? AND remaining>0 ORDER BY id",new String[]{productId+""})){while(c.moveToNext()&&needed>0){int q=Math.min(needed,c.getInt(0));cost+=q*c.getDouble(1);needed-=q;}} if(needed>0)throw new IllegalStateException("No hay suficientes lotes para evaluar la venta.");return new FifoPreview(quantity,cost);}    private static void createPurchaseTables(SQLiteDatabase d){
        d.execSQL("CREATE TABLE IF NOT EXISTS supplier_purchases (id INTEGER PRIMARY KEY AUTOINCREMENT, supplier TEXT NOT NULL, reference TEXT NOT NULL DEFAULT '', supplier_key TEXT NOT NULL, reference_key TEXT NOT NULL DEFAULT '', source_file TEXT NOT NULL DEFAULT '', source_name TEXT NOT NULL DEFAULT '', request_token TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
        // A supplier and document number pair may occur once, checked on the lowercased keys and
        // only when the reference key is non-empty.
        d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_supplier_document_unique ON supplier_purchases(supplier_key,reference_key) WHERE reference_key<>''");
        // Each non-empty request token may occur once, which backs the idempotent replay check in
        // registerPurchase.
        d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_supplier_request_token ON supplier_purchases(request_token) WHERE request_token<>''");
        // The CHECK constraints keep initial positive and remaining non-negative, so an update
        // that would overdraw a lot fails.
        d.execSQL("CREATE TABLE IF NOT EXISTS purchase_lots (id INTEGER PRIMARY KEY AUTOINCREMENT, purchase_id INTEGER NOT NULL DEFAULT 0, product_id INTEGER NOT NULL, packages INTEGER NOT NULL, presentation TEXT NOT NULL, per_package INTEGER NOT NULL, initial INTEGER NOT NULL CHECK(initial>0), remaining INTEGER NOT NULL CHECK(remaining>=0), total_cents INTEGER NOT NULL, unit_cost REAL NOT NULL, created INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_lots_fifo ON purchase_lots(product_id,id)");
        // One row per lot a sale drew from, with the unit cost taken, keyed by the sale's document
        // id.
        d.execSQL("CREATE TABLE IF NOT EXISTS sale_lot_allocations (id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id INTEGER NOT NULL, product_id INTEGER NOT NULL, lot_id INTEGER NOT NULL, quantity INTEGER NOT NULL, unit_cost REAL NOT NULL)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_allocations_sale ON sale_lot_allocations(doc_id)");
    }
    /**
     * Gives every product with positive stock one opening lot at its current cost, so lot totals
     * equal stock when lots are first introduced.
     */
    private static void seedOpeningLots(SQLiteDatabase d){try(Cursor c=d.rawQuery("SELECT id,stock,cost FROM products WHERE stock>0 ORDER BY id",null)){while(c.moveToNext())addAdjustmentLot(d,c.getLong(0),c.getInt(1),c.getDouble(2),"Inventario inicial");}}
    /**
     * Total unconsumed units across all of a product's lots; 0 when it has none.
     */
    private static long lotRemaining(SQLiteDatabase d,long pid){try(Cursor c=d.rawQuery("SELECT COALESCE(SUM(remaining),0) FROM purchase_lots WHERE product_id=?",new String[]{pid+""})){return c.moveToFirst()?c.getLong(0):0;}}
    /**
     * Zero or negative quantities add nothing; the cost must be finite and non-negative. The
     * origin text is stored as the presentation with one unit per package, and total_cents is
     * qty×cost×100 rounded, e.g. 4 units at 2.5 give 1000. The next declaration, consumeFifo,
     * removes units from the oldest lots.
     */
    private static void addAdjustmentLot(SQLiteDatabase d,long pid,int qty,double cost,String origin){if(qty<=0)return;if(!Double.isFinite(cost)||cost<0)throw new IllegalArgumentException("Costo inválido.");ContentValues v=new ContentValues();v.put("purchase_id",0);v.put("product_id",pid);v.put("packages",qty);v.put("presentation",origin);v.put("per_package",1);v.put("initial",qty);v.put("remaining",qty);v.put("total_cents",Math.round(qty*cost*100));v.put("unit_cost",cost);v.put("created",System.currentTimeMillis());d.insertOrThrow("purchase_lots",null,v);}    private static double consumeFifo(SQLiteDatabase d,long pid,int qty,long saleId){
        double total=0; List<long[]> lots=new ArrayList<>(); List<Double> costs=new ArrayList<>();
        // All candidate lots are read before any is updated, so the writes do not interleave with
        // the open cursor.
        try(Cursor c=d.rawQuery("SELECT id,remaining,unit_cost FROM purchase_lots WHERE product_id=? AND remaining>0 ORDER BY id",new String[]{pid+""})){while(c.moveToNext()){lots.add(new long[]{c.getLong(0),c.getInt(1)});costs.add(c.getDouble(2));}}
        // Each lot gives up to what it still holds, oldest first. Example: 5 needed from lots of 3
        // at 10 and 4 at 12 takes 3 then 2, costs 54, and leaves 0 and 2. Allocation rows are
        // written only for a real sale id; adjustments pass 0.
        for(int i=0;i<lots.size()&&qty>0;i++){long lotId=lots.get(i)[0];int take=(int)Math.min(qty,lots.get(i)[1]);double cost=costs.get(i);d.execSQL("UPDATE purchase_lots SET remaining=remaining-? WHERE id=? AND remaining>=?",new Object[]{take,lotId,take});if(saleId>0){ContentValues v=new ContentValues();v.put("doc_id",saleId);v.put("product_id",pid);v.put("lot_id",lotId);v.put("quantity",take);v.put("unit_cost",cost);d.insertOrThrow("sale_lot_allocations",null,v);}total+=take*cost;qty-=take;}
        // A shortfall throws after earlier lots were already reduced, so callers run this inside a
        // transaction that then rolls back.
        if(qty>0)throw new IllegalStateException("No hay suficientes unidades en lotes de compra."); return total;
    }
    /**
     * A positive difference becomes a new lot at the given cost, a negative one consumes the
     * oldest lots without allocation rows, and zero does nothing.
     */
    private static void reconcileAdjustment(SQLiteDatabase d,long productId,int diff,double costIfAdded){if(diff>0)addAdjustmentLot(d,productId,diff,costIfAdded,"Ajuste de inventario");else if(diff<0)consumeFifo(d,productId,-diff,0);}
    /**
     * Inputs are trimmed, length-checked and format-checked before the transaction. A token
     * already stored returns its purchase id with nothing changed, so retrying the same request is
     * harmless. The supplier and reference keys are lowercased, and the reference key stays blank
     * without a supplier, so the duplicate check runs only when both are given.
     */
    public long registerPurchase(String supplier,String reference,String sourceFile,String sourceName,List<PurchaseInput> items,String requestToken){requireCommercialAccess();supplier=supplier==null?"":supplier.trim();reference=reference==null?"":reference.trim();sourceFile=sourceFile==null?"":sourceFile;sourceName=sourceName==null?"":sourceName.trim();if(items==null||items.isEmpty())throw new IllegalArgumentException("Añadí al menos un producto a la compra.");if(supplier.length()>160||reference.length()>100)throw new IllegalArgumentException("Proveedor o número de documento demasiado largo.");if(!sourceFile.isEmpty()&&!sourceFile.matches("purchase_[a-f0-9-]{36}\\.(?:pdf|jpg|jpeg|png|xlsx)"))throw new IllegalArgumentException("Archivo adjunto inválido.");if(requestToken==null||!requestToken.matches("[a-f0-9-]{36}"))throw new IllegalArgumentException("Identificador de compra inválido.");SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{try(Cursor prior=d.rawQuery("SELECT id FROM supplier_purchases WHERE request_token=?",new String[]{requestToken})){if(prior.moveToFirst()){long existing=prior.getLong(0);d.setTransactionSuccessful();return existing;}}String sk=supplier.isEmpty()?"":supplier.toLowerCase(Locale.ROOT).trim(),rk=sk.isEmpty()?"":reference.toLowerCase(Locale.ROOT).trim();if(!sk.isEmpty()&&!rk.isEmpty()){try(Cursor dup=d.rawQuery("SELECT id FROM supplier_purchases WHERE supplier_key=? AND reference_key=?",new String[]{sk,rk})){if(dup.moveToFirst())throw new IllegalArgumentException("Ya existe una compra de este proveedor con el mismo número de documento. Revisá el historial antes de confirmar.");}}
// Every item is validated before anything is written. New products need a 2–180 character name, an
// existing category, positive prices, a unit and a name no other product uses; existing products
// must be present, with a valid category or prices when those changes are requested.
for(PurchaseInput input:items){if(input==null||input.packages<1||input.perPackage<1||input.packages>1_000_000||input.perPackage>1_000_000||input.totalCents<=0||input.totalCents>999_999_999_999L)throw new IllegalArgumentException("Revisá cantidades y precio de compra.");input.totalUnits();if(input.presentation==null||input.presentation.trim().isEmpty())throw new IllegalArgumentException("Indicá la presentación del producto.");if(input.createProduct){if(input.proposedName==null||input.proposedName.trim().length()<2||input.proposedName.trim().length()>180)throw new IllegalArgumentException("Revisá el nombre del producto nuevo.");if(input.proposedCategory==null||!hasCategory(d,input.proposedCategory))throw new IllegalArgumentException("Seleccioná una categoría existente para el producto nuevo.");if(!Double.isFinite(input.proposedRetail)||!Double.isFinite(input.proposedWholesale)||input.proposedRetail<=0||input.proposedWholesale<=0)throw new IllegalArgumentException("El producto nuevo necesita precio público y mayorista mayores a cero.");if(input.proposedUnit==null||input.proposedUnit.trim().isEmpty())throw new IllegalArgumentException("Indicá la unidad de control del producto nuevo.");try(Cursor dup=d.rawQuery("SELECT id FROM products WHERE name=? COLLATE NOCASE LIMIT 1",new String[]{input.proposedName.trim()})){if(dup.moveToFirst())throw new IllegalArgumentException("Ya existe un producto llamado "+input.proposedName+". Vinculalo en lugar de crearlo duplicado.");}}else{if(getProduct(input.productId)==null)throw new IllegalArgumentException("Hay un producto que no existe en el inventario.");if(input.changeCategory&&(input.proposedCategory==null||!hasCategory(d,input.proposedCategory)))throw new IllegalArgumentException("La categoría seleccionada ya no existe.");if(input.changePrices&&(!Double.isFinite(input.proposedRetail)||!Double.isFinite(input.proposedWholesale)||input.proposedRetail<0||input.proposedWholesale<0))throw new IllegalArgumentException("Revisá los nuevos precios público y mayorista.");}}
// The purchase header is written once; every lot below refers to its id.
long now=System.currentTimeMillis();ContentValues pv=new ContentValues();pv.put("supplier",supplier);pv.put("reference",reference);pv.put("supplier_key",sk);pv.put("reference_key",rk);pv.put("source_file",sourceFile);pv.put("source_name",sourceName);pv.put("request_token",requestToken);pv.put("created",now);long pid=d.insertOrThrow("supplier_purchases",null,pv);
            // Repeating the name check here catches two new items with the same name in one
            // purchase, because the first item's product already exists by the time the second is
            // handled. The new product starts with cost and stock at 0 and gets both from the lot
            // update below.
            for(PurchaseInput input:items){long productId=input.productId;if(input.createProduct){try(Cursor dup=d.rawQuery("SELECT id FROM products WHERE name=? COLLATE NOCASE LIMIT 1",new String[]{input.proposedName.trim()})){if(dup.moveToFirst())throw new IllegalArgumentException("Producto duplicado dentro de la compra: "+input.proposedName+". Vinculalo o corregí su nombre.");}ContentValues newProduct=new ContentValues();newProduct.put("code",nextCode(d,input.proposedCategory));newProduct.put("name",input.proposedName.trim());newProduct.put("description","");newProduct.put("category",input.proposedCategory);newProduct.put("supplier",supplier);newProduct.put("cost",0.0);newProduct.put("retail",input.proposedRetail);newProduct.put("wholesale",input.proposedWholesale);newProduct.put("stock",0);if(input.proposedMinimum<0||input.proposedMinimum>1_000_000)throw new IllegalArgumentException("Mínimo de stock inválido para el producto nuevo.");newProduct.put("base_unit",input.proposedUnit.trim());newProduct.put("min_stock",input.proposedMinimum);productId=d.insertOrThrow("products",null,newProduct);audit(d,input.proposedName,"Producto (OCR)","","Alta "+newProduct.getAsString("code"));}

// Unit cost spreads the total over base units: 4500 cents for 12 units gives 3.75.
Product p=getProduct(productId);int qty=input.totalUnits();double unit=input.totalCents/100.0/qty;

// Stock is compared in long against the int maximum before writing. The lot starts with initial
// equal to remaining.
if(p==null||p.stock+(long)qty>2_147_483_647L)throw new IllegalArgumentException("La cantidad de ingreso supera el stock permitido.");ContentValues lot=new ContentValues();lot.put("purchase_id",pid);lot.put("product_id",productId);lot.put("packages",input.packages);lot.put("presentation",input.presentation.trim());lot.put("per_package",input.perPackage);lot.put("initial",qty);lot.put("remaining",qty);lot.put("total_cents",input.totalCents);lot.put("unit_cost",unit);lot.put("created",now);d.insertOrThrow("purchase_lots",null,lot);
// Stock rises by the lot size and the product cost becomes this purchase's unit cost, not a FIFO
// average. A named supplier replaces the stored one, and requested category or price changes apply
// only to existing products. Each item leaves a movement and audit rows, then one notification
// covers the whole purchase.
ContentValues update=new ContentValues();update.put("stock",p.stock+qty);update.put("cost",unit);if(!supplier.isEmpty())update.put("supplier",supplier);if(!input.createProduct){if(input.changeCategory){update.put("category",input.proposedCategory);audit(d,p.name,"Categoría",p.category,input.proposedCategory);}if(input.changePrices){update.put("retail",input.proposedRetail);update.put("wholesale",input.proposedWholesale);audit(d,p.name,"Precio público",""+p.retail,""+input.proposedRetail);audit(d,p.name,"Precio mayorista",""+p.wholesale,""+input.proposedWholesale);}}d.update("products",update,"id=?",new String[]{productId+""});movement(d,p.id,p.code,p.name,qty,"COMPRA #"+pid);audit(d,p.name,"Stock",""+p.stock,""+(p.stock+qty));audit(d,p.name,"Último costo",""+p.cost,""+unit);}event(d,"Mercadería recibida","Compra #"+pid+" · "+(supplier.isEmpty()?"Proveedor no indicado":supplier)+" · "+items.size()+" partidas");d.setTransactionSuccessful();return pid;}finally{d.endTransaction();}}

    /**
     * Returns 0 for a null or empty token, or when no purchase carries it.
     */
    public long purchaseIdByToken(String token){if(token==null||token.isEmpty())return 0;try(Cursor c=getReadableDatabase().rawQuery("SELECT id FROM supplier_purchases WHERE request_token=? LIMIT 1",new String[]{token})){return c.moveToFirst()?c.getLong(0):0;}}
    /**
     * Purchases with no lots still appear through the LEFT JOIN, with zero lines, units and cents;
     * only the 200 newest are listed.
     */
    public List<Purchase> purchases(){List<Purchase> l=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT p.id,p.supplier,p.reference,p.source_file,p.source_name,p.created,COUNT(l.id) lines,COALESCE(SUM(l.initial),0) units,COALESCE(SUM(l.total_cents),0) cents FROM supplier_purchases p LEFT JOIN purchase_lots l ON l.purchase_id=p.id GROUP BY p.id ORDER BY p.id DESC LIMIT 200",null)){while(c.moveToNext()){Purchase x=new Purchase();x.id=c.getLong(0);x.supplier=c.getString(1);x.reference=c.getString(2);x.sourceFile=c.getString(3);x.sourceName=c.getString(4);x.created=c.getLong(5);x.lines=c.getInt(6);x.units=c.getInt(7);x.cents=c.getLong(8);l.add(x);}}return l;}
    /**
     * purchaseId takes precedence over productId, and with neither every lot is listed. The inner
     * join to products leaves out lots whose product row is gone; the 200 newest lots are
     * returned.
     */
    public List<PurchaseLot> purchaseLots(long purchaseId,long productId){List<PurchaseLot>out=new ArrayList<>();SQLiteDatabase d=getReadableDatabase();String where=purchaseId>0?"l.purchase_id=?":productId>0?"l.product_id=?":"1=1";String[]args=purchaseId>0?new String[]{purchaseId+""}:productId>0?new String[]{productId+""}:null;try(Cursor c=d.rawQuery("SELECT l.id,l.purchase_id,l.product_id,l.packages,l.presentation,l.per_package,l.initial,l.remaining,l.total_cents,l.unit_cost,l.created,p.name,p.base_unit FROM purchase_lots l JOIN products p ON p.id=l.product_id WHERE "+where+" ORDER BY l.id DESC LIMIT 200",args)){while(c.moveToNext()){PurchaseLot x=new PurchaseLot();x.id=c.getLong(0);x.purchaseId=c.getLong(1);x.productId=c.getInt(2);x.packages=c.getInt(3);x.presentation=c.getString(4);x.perPackage=c.getInt(5);x.initial=c.getInt(6);x.remaining=c.getInt(7);x.totalCents=c.getLong(8);x.unitCost=c.getDouble(9);x.created=c.getLong(10);x.productName=c.getString(11);x.baseUnit=c.getString(12);out.add(x);}}return out;}
    public int countProducts(){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM products",null)){c.moveToFirst();return c.getInt(0);}}
    /**
     * Stock equal to the minimum already counts as low, the same threshold deductStock uses for
     * its notification.
     */
    public int lowStock(){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM products WHERE stock<=min_stock",null)){c.moveToFirst();return c.getInt(0);}}
}
