/*
 * Builds every screen of a small business app in code: inventory and categories, order drafts and
 * quotes, clients, credit accounts and payments, supplier purchases, expenses, settings, backups,
 * licence and updates. Each screen method calls screen(), which replaces the whole content view
 * with a fresh scrolling column. Listeners then call Store, CreditLedger and the PDF and file
 * helpers, and redraw by calling a show method again. State that outlives one screen sits in
 * fields: the price mode (persisted as "modo" in the "negocio" preferences), list toggles, a
 * pending photo pick, and the purchase under review held in index-aligned lists. Pickers start
 * with startActivityForResult and are routed back by request code in onActivityResult. Typed
 * amounts become whole cents through BigDecimal before they reach storage.
 */
package com.welnefen.negocios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Pantalla principal: inicio, inventario, pedidos, clientes, cobros y compras. */
public final class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell picker results apart;
     * DriveCloudBackup.REQUEST_AUTH is checked before any of these, so its value has to differ
     * from all six.
     */
    static final int REQUEST_PHOTO = 41, REQUEST_LOGO = 42, REQUEST_BACKUP_SAVE = 43, REQUEST_BACKUP_RESTORE = 44, REQUEST_PURCHASE = 45, REQUEST_EXCEL = 46;
    /**
     * MIME type for .xlsx files, used by both the product import picker and the purchase picker's
     * type list.
     */
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Spanish (Bolivia) locale used for money and date formatting and for lowercasing the product
     * filter, so output follows that locale rather than the device's.
     */
    private static final Locale ES = new Locale("es", "BO");
    /**
     * Index-aligned with DISCOUNT_CODES: the radio button at position i shows label i and saves
     * code i, so both arrays must keep the same length and order.
     */
    private static final String[] DISCOUNT_LABELS = {"Sin descuento", "Bs 5", "Bs 10", "5 %", "10 %"};
    private static final String[] DISCOUNT_CODES = {"NONE", "BS5", "BS10", "P5", "P10"};

    /**
     * Opened in onCreate and closed in onDestroy; every screen reads and writes through it.
     */
    Store store;
    DriveCloudBackup drive;
    /**
     * home is true only while the home screen shows, so Back leaves the activity; onOrder marks
     * the order screen so Back can check for an unsaved quote edit. screen() clears both.
     */
    private boolean home, onOrder;
    /** Price mode of the order screen, kept in the business preferences. */
    String mode;
    /**
     * Search text kept across redraws of the product list, so the list stays filtered after
     * returning from a dialog.
     */
    private String productFilter = "";
    /**
     * lowOnly switches the product list to items at or below their minimum; paidAccounts makes the
     * accounts list include settled accounts.
     */
    private boolean lowOnly, paidAccounts;
    /**
     * The next four fields hold a pending photo pick: onProductPhotoClick sets them before
     * launching the picker, and onActivityResult reads them when the image comes back.
     */
    private EditText photoInput;
    private Store.Product photoProduct;
    private AlertDialog photoDialog;
    /**
     * Greater than zero only while a photo pick is pending; it is reset to 0 after the result is
     * handled.
     */
    private long photoStartedAt;
    /**
     * Status label of the backup screen, which the Drive progress callback writes to; screen()
     * nulls it so progress never reaches a label from a screen that is gone.
     */
    private TextView driveStatus;
    /** The purchase under review: its rows, what was read for each, the picked document and what the reading said. */
    final List<Store.PurchaseInput> purchaseRows = new ArrayList<>();
    /**
     * Index-aligned with purchaseRows: entry i is the display text for row i, so every add or
     * clear must touch both lists.
     */
    final List<String> purchaseTexts = new ArrayList<>();
    /**
     * Documents picked for the purchase; when empty, the purchase has no attachment.
     */
    final List<Uri> purchaseSources = new ArrayList<>();
    /**
     * The extension picks the reading path: "xlsx" skips reading, "pdf" reads one file, and jpg,
     * jpeg or png read all sources as photos.
     */
    private String purchaseExtension = "", purchaseSupplier = "", purchaseReference = "", purchaseNotes = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Checked before the Store opens its database, so the flag describes the state at launch
        // and not the file that opening may create.
        boolean existed = getDatabasePath("taca_negocios_v1.db").exists();
        store = new Store(this);
        // Forces the database open now, before the licence setup and the first screen query it.
        store.getWritableDatabase();
        CommercialLicense.initialize(this, existed);
        // The mode must be loaded before showHome, whose order button shows it.
        mode = savedMode();
        // The listener forwards Drive messages to dialogs, reloads the mode and the home screen
        // after a restore (a restore can replace the preferences), and shows progress only while
        // driveStatus is set.
        drive = new DriveCloudBackup(this, store, new DriveCloudBackup.Listener() {
            @Override public void onMessage(String title, String message) { MainActivity.this.message(title, message); }
            @Override public void onRestored() { mode = savedMode(); showHome(); }
            @Override public void onProgress(String status) { if (driveStatus != null) driveStatus.setText(status); }
        });
        showHome();
        // The due-payment alert runs only when the setting is on (default true) and CreditLedger
        // reports at least one alert.
        if (business().getBoolean("credit_popup_enabled", true) && CreditLedger.alertCount(store) > 0) showDueAlert();
    }

    @Override protected void onDestroy() { store.close(); super.onDestroy(); }

    @Override public void onBackPressed() {
        // From home, Back behaves as usual; from any other screen it returns home.
        if (home) { super.onBackPressed(); return; }
        // A draft exists only on the order screen; a non-zero linkedQuote means the draft is an
        // edit of a saved quote.
        Store.Doc draft = onOrder ? store.active(mode) : null;
        if (draft == null || draft.linkedQuote == 0) { showHome(); return; }
        // An unchanged quote edit is dropped silently; a changed one needs confirmation, and
        // "Seguir editando" leaves the draft as it is.
        if (!store.quoteEditHasChanges(draft.id)) { store.discardQuoteEdit(draft.id); showHome(); return; }
        show(dialog("Cotización con cambios").setMessage("Los cambios de esta cotización no se guardaron.")
                .setPositiveButton("Descartar cambios", (d, w) -> { store.discardQuoteEdit(draft.id); showHome(); })
                .setNegativeButton("Seguir editando", null));
    }

    /**
     * Private preferences file holding the business settings: nombre, telefono, direccion, rubro,
     * modo, default_min_stock, gastos_enabled and credit_popup_enabled.
     */
    SharedPreferences business() { return getSharedPreferences("negocio", MODE_PRIVATE); }

    // ---------- building blocks ----------

    private LinearLayout screen(String title) {
        // Every screen starts by clearing these flags and the Drive label; showHome, showOrder and
        // showBackups set their own flag again after this call.
        home = onOrder = false;
        driveStatus = null;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        // The new scroll view replaces the whole content, so views from the previous screen and
        // their listeners are dropped.
        setContentView(scroll);
        TextView heading = text(page, title);
        heading.setTextSize(22);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        return page;
    }

    /**
     * Returns the label so callers can restyle it or make it tappable, as the list screens do.
     */
    TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(16);
        view.setPadding(0, 8, 0, 8);
        parent.addView(view);
        return view;
    }

    /**
     * Returns the button so callers can change its visibility later, as planDialog does with
     * "Agregar cuota".
     */
    Button button(LinearLayout parent, String label, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    /** A field under its label, so that a filled field still tells what it holds. */
    EditText input(LinearLayout parent, String hint, String value, int type) {
        // The small label is added only in vertical layouts; in horizontal rows, such as
        // installment rows, the hint alone names the field.
        if (parent.getOrientation() == LinearLayout.VERTICAL) text(parent, hint).setTextSize(12);
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        // A null value leaves the field empty so its hint shows.
        if (value != null) view.setText(value);
        parent.addView(view);
        return view;
    }

    /**
     * Shorthand input types for input(): plain text, whole numbers, and numbers with a decimal
     * point.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * Padded vertical container used as dialog content, normally wrapped in scroll() before
     * setView.
     */
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 0);
        return layout;
    }

    ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /**
     * Every dialog uses the same theme; the caller adds buttons and content to the returned
     * builder.
     */
    AlertDialog.Builder dialog(String title) { return new AlertDialog.Builder(this, R.style.Theme_TacaDialog).setTitle(title); }

    AlertDialog show(AlertDialog.Builder builder) { return display(builder.create()); }

    /**
     * show() has to run first so the window exists; the card drawable then replaces the theme's
     * window background.
     */
    AlertDialog display(AlertDialog shown) {
        shown.show();
        shown.getWindow().setBackgroundDrawableResource(R.drawable.dialog_card);
        return shown;
    }

    /**
     * A one-button dialog used for results and errors throughout.
     */
    void message(String title, String text) { show(dialog(title).setMessage(text).setPositiveButton("Entendido", null)); }

    /**
     * Falls back to toString() when the exception has no message, so the dialog still names the
     * exception class.
     */
    void fail(Exception error) { message("Atención", error.getMessage() == null ? error.toString() : error.getMessage()); }

    /**
     * Formats a value with two decimals using the ES locale, so the decimal mark follows that
     * locale.
     */
    static String money(double value) { return String.format(ES, "Bs %.2f", value); }

    /**
     * Formats in the device's time zone, for example for sale dates, due dates and lot dates.
     */
    static String day(long millis) { return new SimpleDateFormat("dd/MM/yyyy", ES).format(new Date(millis)); }

    /** Bolivianos typed with a dot or a comma, in cents; an empty field is zero. */
    static long cents(EditText field) {
        // A comma is accepted as the decimal mark: "12,345" becomes 12.345, moves to 1234.5 and
        // rounds HALF_UP to 1235 cents; a negative value such as "-3" gives -300.
        String value = field.getText().toString().trim().replace(',', '.');
        // An empty field counts as zero, so optional amounts can be left blank.
        if (value.isEmpty()) return 0;
        // A bad number or an overflow (longValueExact throws ArithmeticException) becomes an
        // IllegalArgumentException that names the text; "1.234,50" fails because it turns into a
        // value with two dots.
        try { return new BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact(); }
        catch (RuntimeException error) { throw new IllegalArgumentException("Importe inválido: " + value); }
    }

    static long monthStart() {
        // Starts from CreditLedger.today() and moves to day 1 of that month, keeping whatever time
        // of day today() carries.
        java.util.Calendar month = java.util.Calendar.getInstance();
        month.setTimeInMillis(CreditLedger.today());
        month.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return month.getTimeInMillis();
    }

    static int whole(EditText field) {
        // Whole numbers only: empty gives 0, "-1" is accepted, and "2.5" is rejected with a
        // message.
        String value = field.getText().toString().trim();
        if (value.isEmpty()) return 0;
        try { return Integer.parseInt(value); } catch (NumberFormatException error) { throw new IllegalArgumentException("Cantidad inválida: " + value); }
    }

    /**
     * Prefills decimal fields: 12.5 gives "12.5", 10.0 gives "10", and 3.456 gives "3.46", with no
     * grouping or exponent, so the text parses back through cents().
     */
    static String plain(double value) { return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }

    // ---------- home ----------

    void showHome() {
        // The business name is the title, with "MI NEGOCIO" when none is saved.
        LinearLayout p = screen(business().getString("nombre", "MI NEGOCIO"));
        // Set after screen(), which has just cleared it.
        home = true;
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.cic_marca);
        // Inserted at index 0 so the logo sits above the heading that screen() already added.
        p.addView(mark, 0, new LinearLayout.LayoutParams(96, 96));
        text(p, getString(R.string.app_name) + " · " + CommercialLicense.status(this).description);
        text(p, "Productos: " + store.countProducts() + " · Stock bajo: " + store.lowStock());
        text(p, "Avisos sin leer: " + store.unread() + " · Cobros por vencer: " + CreditLedger.alertCount(store));
        // The label shows the current price mode, and the button opens that mode's draft.
        button(p, "Pedido " + mode, v -> showOrder());
        button(p, "Productos", v -> showProducts());
        button(p, "Categorías", v -> showCategories());
        button(p, "Clientes", v -> showClients());
        button(p, "Historial", v -> showHistory());
        button(p, "Cuentas por cobrar", v -> showAccounts());
        button(p, "Informe de ganancias", v -> profitDialog());
        button(p, "Catálogo PDF", v -> catalogDialog());
        button(p, "Compras", v -> showPurchases());
        // The expenses screen can be reached only when the setting is on.
        if (business().getBoolean("gastos_enabled", false)) button(p, "Gastos y dinero del propietario", v -> showExpenses());
        button(p, "Avisos (" + store.unread() + ")", v -> showEvents());
        button(p, "Ajustes del negocio", v -> showSettings());
        button(p, "Copias de seguridad", v -> showBackups());
        button(p, "Licencia", v -> showLicense());
        button(p, "Buscar actualizaciones", v -> checkUpdates());
        // Runs on every visit to home: it makes sure the Drive schedule exists, then calls
        // automatic().
        drive.ensureScheduled();
        drive.automatic();
    }

    private void showDueAlert() {
        StringBuilder out = new StringBuilder();
        // Passing false asks only for accounts that still owe money, as the "Cuentas por cobrar"
        // list does.
        for (CreditLedger.Account a : CreditLedger.accounts(store, false)) {
            // Counts what falls due up to the day after tomorrow; accounts with nothing due by
            // then are left out of the message.
            long due = a.dueUntil(CreditLedger.dayAfterTomorrow());
            if (due > 0) out.append(a.number).append(" · ").append(a.client).append(" · ").append(money(due / 100.0)).append('\n');
        }
        message("Cobros por vencer", out.toString().trim());
    }

    // ---------- categories ----------

    void showCategories() {
        LinearLayout p = screen("Categorías");
        button(p, "Nueva categoría", v -> categoryDialog(null));
        for (Store.Category c : store.categories()) {
            String next;
            // If nextCode throws for a category, the row shows "?" so the rest of the list still
            // draws.
            try { next = store.nextCode(c.name); } catch (RuntimeException error) { next = "?"; }
            text(p, c.name + " · prefijo " + c.prefix + " · próximo código " + next).setOnClickListener(v -> categoryDialog(c));
        }
    }

    private void categoryDialog(Store.Category editing) {
        LinearLayout form = column();
        EditText name = input(form, "Nombre", editing == null ? "" : editing.name, TEXT);
        // The prefix field exists only for a new category; on rename, prefix is null and is never
        // read.
        EditText prefix = editing == null ? input(form, "Prefijo (2 a 5 letras)", "", TEXT) : null;
        AlertDialog shown = show(dialog(editing == null ? "Nueva categoría" : "Renombrar categoría").setView(scroll(form))
                .setPositiveButton("Guardar", null).setNegativeButton("Cancelar", null));
        // Installing the listener on the shown button replaces the default one, which would
        // dismiss first; a failed save now shows the error while the form stays open.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                if (editing == null) store.saveCategory(name.getText().toString(), prefix.getText().toString());
                else store.renameCategory(editing.id, name.getText().toString());
                shown.dismiss();
                showCategories();
            } catch (RuntimeException error) { fail(error); }
        });
    }

    // ---------- products ----------

    void showProducts() {
        // The title carries the low-stock count while that view is on.
        LinearLayout p = screen(lowOnly ? "Productos con stock bajo (" + store.lowStock() + ")" : "Productos");
        EditText search = input(p, "Buscar por nombre o código", productFilter, TEXT);
        // The search is applied by redrawing with the trimmed text as the new filter.
        button(p, "Buscar", v -> { productFilter = search.getText().toString().trim(); showProducts(); });
        button(p, "Nuevo producto", v -> productDialog(null));
        button(p, lowOnly ? "Ver todos" : "Stock bajo", v -> { lowOnly = !lowOnly; showProducts(); });
        button(p, "Movimientos de stock", v -> showMovements());
        button(p, "Historial de cambios", v -> showAudits());
        // The chosen file comes back in onActivityResult under REQUEST_EXCEL.
        button(p, "Importar Excel", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(XLSX), REQUEST_EXCEL));
        // Lowercased once; each product matches when its name or code contains the text, and an
        // empty filter shows all.
        String filter = productFilter.toLowerCase(ES);
        for (Store.Product item : store.products()) {
            // Low-stock view keeps products whose stock is at or below the minimum; stock 3 with
            // minimum 3 stays.
            if (lowOnly && item.stock > item.minimum) continue;
            if (!filter.isEmpty() && !item.name.toLowerCase(ES).contains(filter) && !item.code.toLowerCase(ES).contains(filter)) continue;
            text(p, entry(item) + " · stock " + item.stock + " " + item.baseUnit
                    + " · público " + money(item.retail) + " · mayorista " + money(item.wholesale)
                    + (item.photo.isEmpty() ? "" : " · con foto")).setOnClickListener(v -> productDialog(item));
        }
    }

    private void showMovements() {
        LinearLayout p = screen("Movimientos de stock");
        // Positive differences get a "+", negatives already carry their sign, and zero shows no
        // sign.
        for (Store.Movement m : store.movements())
            text(p, day(m.created) + " · " + m.code + " " + m.name + " · " + (m.difference > 0 ? "+" : "") + m.difference + " · " + m.reason);
    }

    private void showAudits() {
        LinearLayout p = screen("Historial de cambios");
        for (Store.Audit a : store.audits())
            text(p, day(a.created) + " · " + a.subject + " · " + a.field + ": " + a.before + " → " + a.after);
    }

    void productDialog(Store.Product editing) {
        // Reloads the product by id so the form shows current values, not the list object captured
        // when the list was drawn.
        Store.Product stored = editing == null ? null : store.getProduct(editing.id);
        LinearLayout form = column();
        // The default minimum prefills only a new product; an existing one shows its own minimum.
        int minimum = business().getInt("default_min_stock", 3);
        EditText category = input(form, "Categoría", stored == null ? "General" : stored.category, TEXT);
        EditText code = input(form, "Código (vacío: el siguiente de la categoría)", stored == null ? "" : stored.code, TEXT);
        EditText name = input(form, "Nombre", stored == null ? "" : stored.name, TEXT);
        EditText cost = input(form, "Costo (Bs)", stored == null ? "" : plain(stored.cost), DECIMAL);
        EditText wholesale = input(form, "Precio mayorista (Bs)", stored == null ? "" : plain(stored.wholesale), DECIMAL);
        EditText retail = input(form, "Precio público (Bs)", stored == null ? "" : plain(stored.retail), DECIMAL);
        EditText stock = input(form, "Stock", stored == null ? "0" : "" + stored.stock, NUMBER);
        EditText min = input(form, "Stock mínimo", "" + (stored == null ? minimum : stored.minimum), NUMBER);
        EditText note = input(form, "Descripción", stored == null ? "" : stored.description, TEXT);
        // Snapshot of the three price fields as first shown; on save they are compared as text to
        // tell whether prices were edited.
        String[] previousPricing = {cost.getText().toString(), wholesale.getText().toString(), retail.getText().toString()};
        // The photo field exists only for saved products, and it is disabled: it shows the stored
        // photo name, and the picker result fills it.
        EditText photo = null;
        if (stored != null) {
            photo = input(form, "Foto", stored.photo, TEXT);
            photo.setEnabled(false);
        }
        AlertDialog shown = show(dialog(stored == null ? "Nuevo producto" : "Editar producto").setView(scroll(form))
                .setPositiveButton("Guardar", null).setNegativeButton("Cancelar", null));
        // Added after show() into the form already inside the dialog; both buttons need a saved
        // id, and the current time becomes the pending-pick marker.
        if (stored != null) button(form, "Elegir foto", new MainActivityProductClickListener(this, photo, REQUEST_PHOTO, System.currentTimeMillis(), stored, shown));
        if (stored != null) button(form, "Lotes de compra", v -> lotsDialog(stored.name, store.purchaseLots(0, stored.id), null));
        // The save listener receives the reloaded product as the second argument and the category
        // field where onProductSaveClick expects its tags field.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new MainActivityProductEditClickListener(this,
                editing, stored, previousPricing, code, name, cost, wholesale, stock, min, retail, category, note, shown));
    }

    /** Saves the product dialog: price is the wholesale price, max the public one, tags the category. */
    static void onProductSaveClick(MainActivity a, Store.Product productEditing, Store.Product otherEditing, String[] previousPricing, EditText editCode, EditText editName, EditText editCost, EditText editPrice, EditText editStock, EditText editMin, EditText editMax, EditText editTags, EditText editNote, AlertDialog dialog, View view) {
        try {
            Store.Product p = new Store.Product();
            // Id 0 makes saveProduct treat the product as new.
            p.id = productEditing == null ? 0 : productEditing.id;
            p.category = editTags.getText().toString().trim();
            // The category must already exist; the stored category's name replaces the typed text,
            // so the product keeps the name as the Store holds it.
            Store.Category category = a.store.category(p.category);
            if (category == null) throw new IllegalArgumentException("Primero creá la categoría: " + p.category);
            p.category = category.name;
            p.code = editCode.getText().toString().trim();
            // Only a new product with an empty code gets the category's next code; an existing
            // product keeps whatever the field holds, even if it is empty.
            if (p.code.isEmpty() && p.id == 0) p.code = a.store.nextCode(p.category);
            p.name = editName.getText().toString().trim();
            p.description = editNote.getText().toString().trim();
            // Supplier and base unit are not in the form, so they come from the stored product,
            // with empty and "unidad" for a new one.
            p.supplier = otherEditing == null ? "" : otherEditing.supplier;
            p.baseUnit = otherEditing == null ? "unidad" : otherEditing.baseUnit;
            // Prices pass through cents() so they are rounded to two decimals, for example "3,456"
            // becomes 346 cents, then 3.46.
            p.cost = cents(editCost) / 100.0;
            p.wholesale = cents(editPrice) / 100.0;
            p.retail = cents(editMax) / 100.0;
            p.stock = whole(editStock);
            p.minimum = whole(editMin);
            a.store.saveProduct(p);
            dialog.dismiss();
            // Only edits report repricing, and only when a price field's text differs from the
            // snapshot, so retyping "10" as "10.0" still counts as a change.
            boolean repriced = otherEditing != null && (!previousPricing[0].equals(editCost.getText().toString())
                    || !previousPricing[1].equals(editPrice.getText().toString()) || !previousPricing[2].equals(editMax.getText().toString()));
            a.message("Producto guardado", p.code + " · " + p.name + (repriced ? "\nPrecios actualizados: mayorista " + money(p.wholesale) + " · público " + money(p.retail) : ""));
            a.showProducts();
        } catch (RuntimeException error) { a.fail(error); }
    }

    /** Opens the image picker for the product's photo; the result arrives in onActivityResult. */
    static void onProductPhotoClick(MainActivity a, EditText imageDataInput, int image, long startedAt, Store.Product editing, AlertDialog dialog, View view) {
        // The picker result arrives later in onActivityResult, so the field, product and dialog to
        // update are kept in fields until then; image is the request code to use.
        a.photoInput = imageDataInput;
        a.photoProduct = editing;
        a.photoDialog = dialog;
        a.photoStartedAt = startedAt;
        a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), image);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drive authorisation results go to DriveCloudBackup whatever their result code, before
        // any other handling.
        if (requestCode == DriveCloudBackup.REQUEST_AUTH) { drive.onResult(resultCode, data); return; }
        // The purchase picker allows several files: ClipData carries a multiple pick, getData a
        // single one.
        if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK && data != null) {
            List<Uri> picked = new ArrayList<>();
            if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) picked.add(data.getData());
            // If neither source holds a Uri, picked is empty and readSupplierDocument fails on
            // get(0), which it shows as an error.
            readSupplierDocument(picked);
            return;
        }
        // The remaining requests need exactly one Uri; a cancelled pick or a missing Uri stops
        // here.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        if (requestCode == REQUEST_EXCEL) {
            try {
                // Java evaluates arguments left to right, so excelProducts has already set
                // excelPresent for this file when the second argument is read.
                int[] result = store.importProducts(excelProducts(uri), excelPresent);
                showProducts();
                // importProducts returns the number of new products first and updated products
                // second.
                message("Importar Excel", result[0] + " nuevos · " + result[1] + " actualizados");
            } catch (Exception error) { fail(error); }
        } else if (requestCode == REQUEST_LOGO) {
            try { PhotoFiles.saveLogo(this, uri); message("Logo", "Logo del negocio actualizado."); } catch (Exception error) { fail(error); }
        } else if (requestCode == REQUEST_BACKUP_SAVE) {
            // try-with-resources closes the output stream even when writing the backup fails.
            try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                BackupFiles.save(this, store, out);
                message("Copia guardada", "La copia de seguridad se guardó.");
            } catch (Exception error) { fail(error); }
        } else if (requestCode == REQUEST_BACKUP_RESTORE) {
            // The restore replaces all data, so it runs only after confirmation; the Uri is
            // captured for the button callback.
            show(dialog("Restaurar copia").setMessage("Esta operación REEMPLAZARÁ el inventario, clientes, ventas, compras, fotos y ajustes actuales. ¿Confirmar?")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Restaurar", (d, w) -> {
                        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                            BackupFiles.restore(this, store, in);
                            // getWritableDatabase is called again after a restore and in the
                            // failure path too, so the Store has its database open either way.
                            store.getWritableDatabase();
                            // The restored preferences may hold a different price mode, so it is
                            // reloaded before home redraws.
                            mode = savedMode();
                            showHome();
                            message("Copia restaurada", "Los datos se recuperaron.");
                        } catch (Exception error) { store.getWritableDatabase(); fail(error); }
                    }));
        }
        // Handled outside the else-if chain and only while a pick is pending with a product, so a
        // photo result with no pending pick does nothing.
        if (requestCode == REQUEST_PHOTO && uri != null && photoProduct != null && photoStartedAt > 0) {
            try {
                String photo = PhotoFiles.save(this, photoProduct.id, uri);
                store.setPhoto(photoProduct.id, photo);
                // The returned name goes into the form only if the product dialog is still open.
                if (photoDialog.isShowing()) photoInput.setText(photo);
                message("Foto guardada", photoProduct.name);
            } catch (Exception error) { fail(error); }
            // Cleared after success or failure so the same pick is never handled twice.
            photoStartedAt = 0;
        }
    }

    // ---------- clients ----------

    void showClients() {
        LinearLayout p = screen("Clientes");
        button(p, "Nuevo cliente", v -> clientDialog(null, null));
        // Each client row opens the edit dialog with no document, so saving returns to this list.
        for (Store.Client c : store.clients())
            text(p, c.name + " · " + (c.phone.isEmpty() ? "sin teléfono" : c.phone) + " · " + c.summary()).setOnClickListener(v -> clientDialog(c, null));
    }

    /** With a document, the saved client is assigned to it. */
    void clientDialog(Store.Client editing, Store.Doc doc) {
        LinearLayout form = column();
        EditText name = input(form, "Nombre", editing == null ? "" : editing.name, TEXT);
        EditText phone = input(form, "Teléfono", editing == null ? "" : editing.phone, InputType.TYPE_CLASS_PHONE);
        EditText email = input(form, "Correo o dirección", editing == null ? "" : editing.address, TEXT);
        EditText note = input(form, "NIT / nota", editing == null ? "" : editing.tax, TEXT);
        // Built with create() instead of show() so the show listener can be attached before the
        // dialog appears.
        AlertDialog shown = dialog(editing == null ? "Nuevo cliente" : "Editar cliente").setView(scroll(form))
                .setPositiveButton("Guardar", null).setNegativeButton("Cancelar", null).create();
        // getButton returns a button only once the dialog is shown, so the positive listener is
        // installed from the show callback.
        shown.setOnShowListener(new MainActivityClientShowListener(this, shown, editing, name, phone, email, note, doc));
        display(shown);
    }

    static void onClientDialogShow(MainActivity a, AlertDialog clientPhoneDialog, Store.Client clientEditing, EditText clientNameInput, EditText clientPhoneInput, EditText clientEmailInput, EditText clientNoteInput, Store.Doc clientDoc, DialogInterface dialogInterface) {
        // Replaces the default listener so a failed save keeps the dialog open with the error.
        clientPhoneDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // An existing client object is edited in place; a new Store.Client is filled
                // otherwise.
                Store.Client c = clientEditing == null ? new Store.Client() : clientEditing;
                c.name = clientNameInput.getText().toString();
                c.phone = clientPhoneInput.getText().toString();
                c.address = clientEmailInput.getText().toString();
                c.tax = clientNoteInput.getText().toString();
                a.store.saveClient(c);
                // Assignment runs after saveClient, so the draft receives the client as saved.
                if (clientDoc != null) a.store.assignClient(clientDoc.id, c);
                clientPhoneDialog.dismiss();
                // The screen to return to depends on where the dialog came from: the order or the
                // client list.
                if (clientDoc != null) a.showOrder(); else a.showClients();
            } catch (RuntimeException error) { a.fail(error); }
        });
    }

    // ---------- order drafts ----------

    /** The saved price mode; a restored copy may hold "" for it, and anything but MAYORISTA is PUBLICO. */
    String savedMode() { return Store.WHOLESALE.equals(business().getString("modo", "")) ? Store.WHOLESALE : Store.RETAIL; }

    void showOrder(String priceMode) {
        // Changing mode from the order screen persists it right away, so it survives restarts.
        mode = priceMode;
        business().edit().putString("modo", mode).apply();
        showOrder();
    }

    void showOrder() {
        // Loads the active draft for the current mode; a non-zero linkedQuote means the draft is
        // an edit of a saved quote.
        Store.Doc draft = store.active(mode);
        Store.Doc quote = draft.linkedQuote == 0 ? null : store.getDoc(draft.linkedQuote);
        LinearLayout p = screen(quote == null ? "Pedido · " + mode : "Editando cotización " + quote.number);
        // Set after screen(), which cleared it; Back uses it to check for unsaved quote changes.
        onOrder = true;
        String other = Store.RETAIL.equals(mode) ? Store.WHOLESALE : Store.RETAIL;
        // Switching mode is hidden while editing a quote, so the edit stays in the quote's mode.
        if (quote == null) button(p, "Cambiar a " + other, v -> showOrder(other));
        text(p, "Cliente: " + (draft.clientName.isEmpty() ? "sin cliente" : draft.clientName));
        // Each line is tappable to change its quantity or the order discount.
        for (Store.Line line : draft.lines)
            text(p, lineText(line))
                    .setOnClickListener(v -> optionsDialog(draft, line));
        // The discount part appears only when the draft has a positive discount.
        text(p, "Subtotal " + money(draft.subtotal()) + (draft.discountAmount() > 0 ? " · descuento " + money(draft.discountAmount()) : "")
                + " · Total " + money(draft.total()));
        button(p, "Agregar producto", v -> pickProduct(draft));
        button(p, "Cliente", v -> pickClient(draft));
        button(p, "Costo FIFO", v -> fifoPreview(draft));
        if (quote != null) {
            button(p, "Guardar cotización", v -> {
                // A saved quote edit offers its PDF and returns home; a failure keeps the screen.
                try { offerPdf(store.saveQuoteEdit(draft.id)); showHome(); } catch (RuntimeException error) { fail(error); }
            });
            // The total goes to cents with Math.round, for example 125.555 becomes 12555.5, which
            // rounds to 12556.
            button(p, "Convertir en venta", v -> planDialog("Venta · " + money(draft.total()), Math.round(draft.total() * 100),
                    plan -> { offerPdf(store.convertQuote(quote.id, draft.id, plan)); showHome(); }));
            // Discarding returns to the history list, where quote edits are started.
            button(p, "Descartar cambios", v -> { store.discardQuoteEdit(draft.id); showHistory(); });
            // The return skips the park, quote and sell buttons, which apply only to ordinary
            // drafts.
            return;
        }
        // After parking, the redraw shows whatever store.active now returns for this mode.
        button(p, "Estacionar pedido", v -> { store.park(draft.id); showOrder(); });
        button(p, "Pedidos estacionados", v -> showParked());
        button(p, "Cotización", v -> {
            try {
                // The draft becomes a quote and its PDF is offered; the redraw shows the next
                // active draft.
                offerPdf(store.finalizeDraft(draft.id, Store.QUOTE));
                showOrder();
            } catch (RuntimeException error) { fail(error); }
        });
        // A sale first needs a payment plan; the action runs inside planDialog's try, so a failing
        // finalizeDraft leaves the plan dialog open with the error.
        button(p, "Vender", v -> planDialog("Venta · " + money(draft.total()), Math.round(draft.total() * 100), plan -> {
            offerPdf(store.finalizeDraft(draft.id, Store.SALE, plan));
            showOrder();
        }));
    }

    private void pickProduct(Store.Doc draft) {
        LinearLayout list = column();
        AlertDialog shown = show(dialog("Agregar producto").setView(scroll(list)).setNegativeButton("Cerrar", null));
        // Prices shown use the draft's own mode, matching what addProduct is expected to charge.
        for (Store.Product item : store.products()) {
            text(list, entry(item) + " · stock " + item.stock + " · " + money(item.price(draft.mode))).setOnClickListener(v -> {
                try {
                    // On failure the picker stays open, so another product can be chosen.
                    store.addProduct(draft.id, item.id);
                    shown.dismiss();
                    showOrder();
                } catch (RuntimeException error) { fail(error); }
            });
        }
    }

    private void pickClient(Store.Doc draft) {
        LinearLayout list = column();
        AlertDialog shown = show(dialog("Cliente del pedido").setView(scroll(list)).setNegativeButton("Cerrar", null));
        // Passing the draft makes clientDialog assign the new client and return to the order.
        button(list, "Nuevo cliente", v -> { shown.dismiss(); clientDialog(null, draft); });
        for (Store.Client c : store.clients())
            text(list, c.name + " · " + c.phone).setOnClickListener(v -> { store.assignClient(draft.id, c); shown.dismiss(); showOrder(); });
    }

    private void fifoPreview(Store.Doc draft) {
        try {
            double cost = 0;
            // Adds the FIFO preview cost of each line; any line that throws aborts the whole
            // preview with its message.
            for (Store.Line line : draft.lines) cost += store.previewFifoCost(line.productId, line.qty).cost;
            message("Costo FIFO", "Costo " + money(cost) + " · venta " + money(draft.total()) + " · ganancia " + money(draft.total() - cost));
        } catch (RuntimeException error) { fail(error); }
    }

    private void showParked() {
        LinearLayout p = screen("Pedidos estacionados");
        // Resuming goes through showOrder(mode), which also switches to and saves the parked
        // draft's mode.
        for (Store.Doc d : store.parked())
            text(p, d.mode + " · " + (d.clientName.isEmpty() ? "sin cliente" : d.clientName) + " · " + d.units() + " u. · " + money(d.total()))
                    .setOnClickListener(v -> { store.resume(d.id); showOrder(d.mode); });
    }

    /** Quantity of one line (0 removes it) and the order's discount, which only PUBLICO applies. */
    private void optionsDialog(Store.Doc draft, Store.Line line) {
        LinearLayout form = column();
        EditText amount = input(form, "Cantidad (0 quita la línea)", "" + line.qty, NUMBER);
        // The product id rides in the tag as a boxed Long so the Apply listener can read it back
        // with a cast.
        amount.setTag(line.productId);
        // The unit price is display only and disabled.
        EditText price = input(form, "Precio unitario", money(line.price), TEXT);
        price.setEnabled(false);
        // Only PUBLICO drafts may change their discount; in other modes the radio buttons show the
        // discount but are disabled.
        boolean canEditPrice = Store.RETAIL.equals(draft.mode);
        RadioGroup group = choice(form, DISCOUNT_LABELS);
        int[] ids = new int[DISCOUNT_LABELS.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = group.getChildAt(i).getId();
            group.getChildAt(i).setEnabled(canEditPrice);
            // Preselects the draft's discount; if no code matches, choice() has already checked
            // the first option.
            if (DISCOUNT_CODES[i].equals(draft.discount)) group.check(ids[i]);
        }
        AlertDialog shown = dialog(line.name).setView(scroll(form)).setPositiveButton("Aplicar", null).setNegativeButton("Cancelar", null).create();
        shown.setOnShowListener(new MainActivityOptionsShowListener(this, shown, price, canEditPrice, group, draft.discount, DISCOUNT_LABELS, ids, amount));
        display(shown);
    }

    static void onLineOptionsShow(MainActivity a, AlertDialog dialog, EditText priceInput, boolean canEditPrice, RadioGroup selectionGroup, String oldSelection, String[] labels, int[] ids, EditText amountInput, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // Re-reads the active draft for the current mode instead of keeping the draft
                // object from when the dialog opened.
                Store.Doc draft = a.store.active(a.mode);
                // A quantity of 0 removes the line, as the field label says.
                a.store.changeQuantity(draft.id, (Long) amountInput.getTag(), whole(amountInput));
                for (int i = 0; i < ids.length; i++) {
                    // setDiscount runs only for PUBLICO drafts and only when the checked option
                    // differs from the one in force when the dialog opened.
                    if (canEditPrice && ids[i] == selectionGroup.getCheckedRadioButtonId() && !DISCOUNT_CODES[i].equals(oldSelection))
                        a.store.setDiscount(draft.id, DISCOUNT_CODES[i]);
                }
                dialog.dismiss();
                a.showOrder();
            } catch (RuntimeException error) { a.fail(error); }
        });
    }

    // ---------- history, PDFs and sharing ----------

    /** Writes the document's PDF and offers it. */
    void offerPdf(Store.Doc doc) {
        // An IOException while writing the PDF is shown as a message instead of offering a file.
        try { offer(PdfMaker.create(this, doc), doc.number + " · " + doc.clientName + " · " + money(doc.total())); }
        catch (java.io.IOException error) { fail(error); }
    }

    /** Offers a written file through PdfContentProvider: share it or open it, with read access. */
    void offer(java.io.File file, String summary) {
        // Files are shared through the app's provider Uri; each intent carries a read grant so the
        // receiving app can open it.
        Uri uri = PdfContentProvider.uri(file);
        show(dialog(file.getName()).setMessage(summary)
                .setPositiveButton("Compartir", (d, w) -> send(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), file.getName())))
                .setNeutralButton("Abrir", (d, w) -> send(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)))
                .setNegativeButton("Cerrar", null));
    }

    void send(Intent intent) {
        // When no installed app can handle the intent, a message replaces the crash.
        try { startActivity(intent); } catch (android.content.ActivityNotFoundException error) { message("Compartir", "No hay una aplicación para abrir este archivo."); }
    }

    static String state(Store store, Store.Doc doc) {
        // A quote reads "convertida" once it has a sale, otherwise "vigente".
        if (Store.QUOTE.equals(doc.type)) return doc.convertedTo != 0 ? "convertida" : "vigente";
        CreditLedger.Account account = CreditLedger.get(store, doc.id);
        // A sale without a credit account is a plain "venta"; otherwise the account supplies its
        // own state.
        return account == null ? "venta" : account.state();
    }

    void showHistory() {
        LinearLayout p = screen("Historial");
        // Each document in history opens its detail dialog.
        for (Store.Doc doc : store.history())
            text(p, doc.number + " · " + (doc.clientName.isEmpty() ? "sin cliente" : doc.clientName) + " · " + money(doc.total()) + " · " + state(store, doc))
                    .setOnClickListener(v -> docDialog(doc));
    }

    private void docDialog(Store.Doc doc) {
        LinearLayout view = column();
        for (Store.Line line : doc.lines) text(view, lineText(line));
        text(view, "Total " + money(doc.total()) + " · " + state(store, doc));
        AlertDialog shown = show(dialog(doc.number + " · " + doc.clientName).setView(scroll(view)).setNegativeButton("Cerrar", null));
        button(view, "PDF", v -> { shown.dismiss(); offerPdf(doc); });
        // Converted quotes and sales get only the PDF button; open quotes can also be edited or
        // converted.
        if (!Store.QUOTE.equals(doc.type) || doc.convertedTo != 0) return;
        button(view, "Editar cotización", v -> {
            try {
                // startQuoteEdit returns the editing draft, and its mode decides which order
                // screen opens.
                Store.Doc edit = store.startQuoteEdit(doc.id);
                shown.dismiss();
                showOrder(edit.mode);
            } catch (RuntimeException error) { fail(error); }
        });
        button(view, "Convertir en venta", v -> {
            shown.dismiss();
            // Converting straight from history passes 0 as the draft id, so the saved quote itself
            // is converted.
            planDialog("Venta · " + money(doc.total()), Math.round(doc.total() * 100), plan -> { offerPdf(store.convertQuote(doc.id, 0, plan)); showHistory(); });
        });
    }

    // ---------- profit report and catalog ----------

    void profitDialog() {
        long today = CreditLedger.today();
        String[] labels = {"Hoy", "Últimos 7 días", "Este mes", "Todo"};
        // Period starts: today, six days earlier (seven days counting today, at 86,400,000 ms a
        // day), the month start, and 0 for all history.
        long[] from = {today, today - 6 * 86_400_000L, monthStart(), 0};
        LinearLayout periods = column();
        AlertDialog shown = show(dialog("Informe de ganancias").setView(scroll(periods)).setNegativeButton("Cancelar", null));
        for (int i = 0; i < labels.length; i++) {
            // Copied into an effectively final local so each button's lambda keeps its own index.
            int which = i;
            button(periods, labels[i], v -> {
                shown.dismiss();
                // Builds report rows from the sales since the period start; the totals below are
                // sums over those rows.
                List<ProfitLedger.Row> rows = ProfitLedger.fromHistory(store.salesSince(from[which]), from[which]);
                long net = 0, cost = 0, profit = 0;
                // Totals are summed in cents and divided by 100 only for display.
                for (ProfitLedger.Row row : rows) { net += row.netCents; cost += row.costCents; profit += row.profitCents; }
                try {
                    offer(ProfitReportPdf.create(this, rows, labels[which]), labels[which] + ": " + rows.size() + " partidas · neto " + money(net / 100.0)
                            + " · costo " + money(cost / 100.0) + " · ganancia " + money(profit / 100.0));
                } catch (java.io.IOException error) { fail(error); }
            });
        }
    }

    void catalogDialog() {
        LinearLayout form = column();
        List<String> names = new ArrayList<>();
        names.add("Todas");
        for (Store.Category c : store.categories()) names.add(c.name);
        // "Todas" is the first option, and choice() preselects it.
        RadioGroup categories = choice(form, names.toArray(new String[0]));
        RadioGroup prices = choice(form, Store.RETAIL, Store.WHOLESALE);
        // The price list preselects the current mode: index 0 for PUBLICO, 1 for MAYORISTA.
        prices.check(prices.getChildAt(Store.RETAIL.equals(mode) ? 0 : 1).getId());
        show(dialog("Catálogo PDF").setView(scroll(form)).setNegativeButton("Cancelar", null).setPositiveButton("Crear", (d, w) -> {
            // The tag of the checked button is its text, so this is the category name or "Todas".
            String category = checkedTag(categories);
            List<Store.Product> products = new ArrayList<>();
            // Products are kept by a case-insensitive category name match unless "Todas" is
            // chosen.
            for (Store.Product item : store.products()) if ("Todas".equals(category) || item.category.equalsIgnoreCase(category)) products.add(item);
            try { offer(CatalogPdf.create(this, products, category, checkedTag(prices)), category + " · " + products.size() + " productos"); }
            catch (java.io.IOException error) { fail(error); }
        }));
    }

    // ---------- settings, local backup, Google Drive ----------

    void showSettings() {
        SharedPreferences prefs = business();
        LinearLayout p = screen("Ajustes del negocio");
        EditText name = input(p, "Nombre del negocio", prefs.getString("nombre", ""), TEXT);
        EditText phone = input(p, "Teléfono", prefs.getString("telefono", ""), InputType.TYPE_CLASS_PHONE);
        EditText address = input(p, "Dirección", prefs.getString("direccion", ""), TEXT);
        EditText line = input(p, "Rubro", prefs.getString("rubro", ""), TEXT);
        text(p, "Precios del pedido");
        RadioGroup priceMode = choice(p, Store.RETAIL, Store.WHOLESALE);
        // The radio order matches choice(p, RETAIL, WHOLESALE), so index 0 is PUBLICO.
        priceMode.check(priceMode.getChildAt(Store.RETAIL.equals(mode) ? 0 : 1).getId());
        EditText minimum = input(p, "Stock mínimo de productos nuevos", "" + prefs.getInt("default_min_stock", 3), NUMBER);
        android.widget.CheckBox expenses = new android.widget.CheckBox(this);
        expenses.setText("Mostrar gastos y dinero del propietario");
        expenses.setChecked(prefs.getBoolean("gastos_enabled", false));
        p.addView(expenses);
        android.widget.CheckBox popup = new android.widget.CheckBox(this);
        popup.setText("Avisar al iniciar los cobros que vencen");
        popup.setChecked(prefs.getBoolean("credit_popup_enabled", true));
        p.addView(popup);
        button(p, "Elegir logo", v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_LOGO));
        button(p, "Guardar ajustes", v -> {
            try {
                // whole(minimum) runs while the chain is built, before apply(), so an invalid
                // minimum saves nothing.
                prefs.edit().putString("nombre", name.getText().toString().trim()).putString("telefono", phone.getText().toString().trim())
                        .putString("direccion", address.getText().toString().trim()).putString("rubro", line.getText().toString().trim())
                        .putString("modo", checkedTag(priceMode)).putInt("default_min_stock", whole(minimum))
                        .putBoolean("gastos_enabled", expenses.isChecked()).putBoolean("credit_popup_enabled", popup.isChecked()).apply();
                // The in-memory mode follows the saved one, so the home button shows the new mode
                // at once.
                mode = checkedTag(priceMode);
                showHome();
            } catch (RuntimeException error) { fail(error); }
        });
    }

    void showBackups() {
        LinearLayout p = screen("Copias de seguridad");
        // The suggested file name carries the current time; the chosen Uri comes back under
        // REQUEST_BACKUP_SAVE.
        button(p, "Guardar copia", v -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "copia_negocio_" + new SimpleDateFormat("yyyyMMdd_HHmm", ES).format(new Date()) + ".zip"), REQUEST_BACKUP_SAVE));
        // Any type is accepted here; BackupFiles.restore decides whether the file is usable.
        button(p, "Restaurar copia", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_BACKUP_RESTORE));
        text(p, "Google Drive" + (drive.accountLabel().isEmpty() ? "" : " · " + drive.accountLabel())).setTypeface(Typeface.DEFAULT_BOLD);
        // Keeping the label lets Drive progress callbacks update it while this screen is open.
        driveStatus = text(p, drive.statusLine());
        button(p, "Conectar Google Drive", v -> drive.connect());
        button(p, "Guardar en Google Drive", v -> drive.save());
        button(p, "Restaurar desde Google Drive", v -> drive.restore());
        android.widget.CheckBox auto = new android.widget.CheckBox(this);
        auto.setText("Copia automática");
        auto.setChecked(drive.isAutoEnabled());
        // Toggling the box saves the automatic backup setting immediately.
        auto.setOnCheckedChangeListener((view, on) -> drive.setAuto(on));
        p.addView(auto);
        text(p, "Frecuencia: " + drive.frequencyLabel());
        // Index-aligned with the three radio buttons: 30 minutes, one hour and a day, in minutes.
        int[] minutes = {30, 60, 1440};
        RadioGroup frequency = choice(p, "Cada 30 minutos", "Cada 1 hora", "Una vez al día");
        // Checks the option matching the saved frequency; if none matches, the first stays checked
        // from choice().
        for (int i = 0; i < minutes.length; i++) if (minutes[i] == drive.frequencyMinutes()) frequency.check(frequency.getChildAt(i).getId());
        // Maps the checked id back to its position in the group to pick the minutes to save.
        frequency.setOnCheckedChangeListener((group, id) -> drive.setFrequencyMinutes(minutes[group.indexOfChild(group.findViewById(id))]));
    }

    // ---------- licence, updates ----------

    void showLicense() {
        CommercialLicense.Status status = CommercialLicense.status(this);
        LinearLayout p = screen("Licencia");
        // The days left are shown only for an active licence that is not permanent.
        text(p, status.description + (status.active && !status.permanent ? " · quedan " + status.daysRemaining + " día(s)" : ""));
        text(p, "Código del equipo: " + CommercialLicense.shortId(this));
        EditText code = input(p, "Código de licencia", "", TEXT);
        button(p, "Activar", v -> {
            // On success the screen redraws to show the new status; otherwise only the error
            // shows.
            if (CommercialLicense.activate(this, code.getText().toString())) { message("Licencia", "Licencia activada."); showLicense(); }
            else message("Licencia", "código inválido");
        });
        // The refresh runs on its own thread, and both outcomes go back through runOnUiThread
        // because views may only be touched on the main thread.
        button(p, "Verificar prueba", v -> new Thread(() -> {
            try {
                CommercialLicense.refreshTrial(this);
                runOnUiThread(() -> { showLicense(); message("Licencia", CommercialLicense.status(this).description); });
            } catch (Exception error) { runOnUiThread(() -> fail(error)); }
        }, "licencia").start());
    }

    void checkUpdates() {
        new Thread(() -> {
            try {
                // Fetches the manifest and reads the installed versionCode on the background
                // thread, then compares them on the main thread.
                AppUpdates.Latest latest = AppUpdates.fetch(getString(R.string.updates_manifest_url));
                int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                runOnUiThread(() -> {
                    // An equal or lower published code means the app is current.
                    if (latest.code <= installed) { message("Actualizaciones", "La aplicación está al día."); return; }
                    show(dialog("Versión " + latest.name + " disponible").setMessage(latest.notes).setNegativeButton("Más tarde", null)
                            .setPositiveButton("Descargar", (d, w) -> send(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.downloadUrl)))));
                });
            } catch (Exception error) { runOnUiThread(() -> fail(error)); }
        }, "actualizaciones").start();
    }

    // ---------- expenses, notifications ----------

    void showExpenses() {
        LinearLayout p = screen("Gastos y dinero del propietario");
        // Balances are kept in cents and divided by 100 for display.
        text(p, "El negocio debe al propietario: " + money(store.ownerBalanceCents() / 100.0));
        text(p, "Gastos de este mes: " + money(store.expenseCentsSince(monthStart()) / 100.0));
        button(p, "Registrar movimiento", v -> expenseDialog());
        // The category part is left out when empty.
        for (Store.Expense e : store.expenses())
            text(p, day(e.created) + " · " + e.kind + (e.category.isEmpty() ? "" : " · " + e.category) + " · " + e.description + " · " + money(e.amount()) + " · " + e.funding);
    }

    private RadioGroup choice(LinearLayout parent, String... options) {
        RadioGroup group = new RadioGroup(this);
        for (String option : options) {
            RadioButton button = new RadioButton(this);
            button.setText(option);
            // Each button's tag is its own option text, so checkedTag returns that text, which
            // callers save as a code such as the price mode.
            button.setTag(option);
            // Generated ids let group.check and getCheckedRadioButtonId work on buttons built in
            // code.
            button.setId(View.generateViewId());
            group.addView(button);
        }
        // The first option is checked, so a group built here always has a checked button until
        // something clears it.
        group.check(group.getChildAt(0).getId());
        parent.addView(group);
        return group;
    }

    private void expenseDialog() {
        LinearLayout form = column();
        // The three movement kinds come from Store constants and are saved as the checked button's
        // text.
        RadioGroup kind = choice(form, Store.EXPENSE, Store.OWNER_CONTRIBUTION, Store.OWNER_REPAYMENT);
        EditText category = input(form, "Categoría del gasto", "", TEXT);
        EditText concept = input(form, "Concepto", "", TEXT);
        EditText amount = input(form, "Importe (Bs)", "", DECIMAL);
        text(form, "Pagado con");
        RadioGroup funding = choice(form, Store.BUSINESS_CASH, Store.OWNER_MONEY);
        AlertDialog shown = show(dialog("Movimiento").setView(scroll(form)).setPositiveButton("Registrar", null).setNegativeButton("Cancelar", null));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The amount is in cents; an invalid amount or a Store refusal keeps the dialog
                // open with the error.
                store.registerExpense(checkedTag(kind), category.getText().toString().trim(), concept.getText().toString(), cents(amount), checkedTag(funding));
                shown.dismiss();
                showExpenses();
            } catch (RuntimeException error) { fail(error); }
        });
    }

    void showEvents() {
        LinearLayout p = screen("Avisos");
        // 100 is passed to events() as its argument; an unread event gets a dot.
        for (Store.Event e : store.events(100))
            text(p, (e.seen ? "" : "● ") + e.title + " · " + e.detail + " · " + new SimpleDateFormat("dd/MM/yyyy HH:mm", ES).format(new Date(e.created)));
        // Marked read only after drawing, so the dots show what was unread before this visit.
        store.markRead(0);
    }

    // ---------- payment plan ----------

    interface PlanAction { void run(CreditLedger.Plan plan); }

    /** Amount received and, for COMBINADO, its split in cash, QR and transfer. */
    public static final class MixedPaymentEditor {
        /**
         * The three split fields sit in split, which stays hidden until COMBINADO is chosen.
         */
        final EditText amount, cash, qr, transfer;
        final LinearLayout split;

        MixedPaymentEditor(MainActivity a, LinearLayout parent, String label) {
            amount = a.input(parent, label, "", DECIMAL);
            split = a.column();
            split.setPadding(0, 0, 0, 0);
            cash = a.input(split, "Efectivo (Bs)", "", DECIMAL);
            qr = a.input(split, "QR (Bs)", "", DECIMAL);
            transfer = a.input(split, "Transferencia (Bs)", "", DECIMAL);
            split.setVisibility(View.GONE);
            parent.addView(split);
        }

        /**
         * Order is cash, QR, transfer, each in cents, with empty fields giving 0.
         */
        long[] parts() { return new long[]{cents(cash), cents(qr), cents(transfer)}; }
    }

    /** One installment row: its date (dd/MM/yyyy) and amount. */
    public static final class DueEdit {
        final EditText date, amount;

        DueEdit(EditText date, EditText amount) { this.date = date; this.amount = amount; }

        /**
         * Parses one installment row into a due date at the start of its day and an amount in
         * cents.
         */
        CreditLedger.Due due() {
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", ES);
                // Non-lenient parsing rejects impossible days, such as the 31st of a 30-day month,
                // instead of rolling them into the next month.
                format.setLenient(false);
                return new CreditLedger.Due(CreditLedger.dayStart(format.parse(date.getText().toString().trim()).getTime()), cents(amount));
            } catch (ParseException error) { throw new IllegalArgumentException("Fecha inválida: " + date.getText()); }
        }
    }

    /**
     * Option order matters: planDialog takes index 3 as COMBINADO.
     */
    RadioGroup methods(LinearLayout parent) { return choice(parent, CreditLedger.CASH, CreditLedger.QR, CreditLedger.TRANSFER, CreditLedger.MIXED); }

    /**
     * Returns the tag of the checked button, which choice() set to the option text.
     */
    static String checkedTag(RadioGroup group) { return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag(); }

    void planDialog(String title, long totalCents, PlanAction action) {
        LinearLayout form = column();
        // Fixed when the dialog opens; default installment dates are 30 days after it, at the
        // start of that day.
        long saleAt = System.currentTimeMillis();
        RadioGroup modeGroup = choice(form, CreditLedger.PAID, CreditLedger.CREDIT);
        // The "modo" tag lets the shared listener tell the contado/crédito group from the method
        // group.
        modeGroup.setTag("modo");
        ((RadioButton) modeGroup.getChildAt(0)).setText("Contado");
        ((RadioButton) modeGroup.getChildAt(1)).setText("Crédito");
        RadioGroup methodGroup = methods(form);
        RadioButton combined = (RadioButton) methodGroup.getChildAt(3);
        MixedPaymentEditor editor = new MixedPaymentEditor(this, form, "Pago inicial (Bs)");
        // The total in cents rides in the amount field's tag so the listener can restore it when
        // switching back to contado.
        editor.amount.setTag(totalCents);
        LinearLayout rows = column();
        rows.setPadding(0, 0, 0, 0);
        rows.setVisibility(View.GONE);
        form.addView(rows);
        List<DueEdit> dues = new ArrayList<>();
        TextView hint = text(form, "Agregá entre 1 y 12 cuotas que sumen el saldo a crédito.");
        Button add = button(form, "Agregar cuota", null);
        // A one-slot array lets the add button and the listener share this callback, which is
        // assigned after they capture it.
        Runnable[] visibility = new Runnable[1];
        visibility[0] = () -> {
            boolean credit = CreditLedger.CREDIT.equals(checkedTag(modeGroup));
            // The hint shows only for credit with no installment rows; the add button shows for
            // any credit plan.
            hint.setVisibility(credit && dues.isEmpty() ? View.VISIBLE : View.GONE);
            add.setVisibility(credit ? View.VISIBLE : View.GONE);
        };
        // Rows added by hand start with the default date and an empty amount.
        add.setOnClickListener(v -> addDueRow(dues, rows, CreditLedger.dayStart(saleAt + 30L * 86_400_000L), 0, visibility[0]));
        // One listener serves both groups; onPlanChoiceChanged separates them by the "modo" tag.
        MainActivityCheckedChangeListener listener = new MainActivityCheckedChangeListener(this, combined, editor.split, rows, editor.amount, dues, saleAt, visibility);
        modeGroup.setOnCheckedChangeListener(listener);
        methodGroup.setOnCheckedChangeListener(listener);
        // Applying the initial contado choice fills the amount with the total, disables it and
        // hides the installment rows.
        listener.onCheckedChanged(modeGroup, modeGroup.getCheckedRadioButtonId());
        AlertDialog shown = show(dialog(title).setView(scroll(form)).setPositiveButton("Confirmar", null).setNegativeButton("Cancelar", null));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                CreditLedger.Plan plan = new CreditLedger.Plan();
                plan.mode = checkedTag(modeGroup);
                plan.method = checkedTag(methodGroup);
                // Contado always records the full total as paid, whatever the field shows; crédito
                // uses the typed down payment.
                plan.initialCents = CreditLedger.CREDIT.equals(plan.mode) ? cents(editor.amount) : totalCents;
                // The mixed split is copied only when something is paid up front.
                if (CreditLedger.MIXED.equals(plan.method) && plan.initialCents > 0) System.arraycopy(editor.parts(), 0, plan.mixedParts, 0, 3);
                // Each row is parsed here, so a bad date or amount stops the confirm and keeps the
                // dialog open.
                for (DueEdit due : dues) plan.dues.add(due.due());
                // The action runs before dismiss, so a RuntimeException from it keeps the dialog
                // open with the error.
                action.run(plan);
                shown.dismiss();
            } catch (RuntimeException error) { fail(error); }
        });
    }

    /** Shows the split for COMBINADO and, for a credit sale, the installments, starting with one. */
    static void onPlanChoiceChanged(MainActivity a, RadioButton splitMethod, LinearLayout splitRow, LinearLayout rowsLayout, EditText totalInput, List splitRows, long saleAtMillis, Runnable[] splitVisibility, RadioGroup radioGroup, int checkedId) {
        // The split follows the COMBINADO button whichever group fired.
        splitRow.setVisibility(splitMethod.isChecked() ? View.VISIBLE : View.GONE);
        // Only the mode group changes the credit layout; NO_ID is skipped because a cleared group
        // has no checked button.
        if ("modo".equals(radioGroup.getTag()) && checkedId != View.NO_ID) {
            boolean credit = CreditLedger.CREDIT.equals(radioGroup.findViewById(checkedId).getTag());
            rowsLayout.setVisibility(credit ? View.VISIBLE : View.GONE);
            // Crédito enables the down payment and resets it to "0"; contado disables it and
            // restores the total, for example 12550 cents shows "125.5".
            totalInput.setEnabled(credit);
            totalInput.setText(credit ? "0" : plain((Long) totalInput.getTag() / 100.0));
            @SuppressWarnings("unchecked") List<DueEdit> dues = (List<DueEdit>) splitRows;
            // The first switch to crédito with no rows adds one installment for the whole total,
            // due 30 days after the sale.
            if (credit && dues.isEmpty())
                a.addDueRow(dues, rowsLayout, CreditLedger.dayStart(saleAtMillis + 30L * 86_400_000L), (Long) totalInput.getTag(), splitVisibility[0]);
        }
        // Refreshes the hint and add button; the null check covers a call before the callback is
        // assigned.
        if (splitVisibility[0] != null) splitVisibility[0].run();
    }

    void addDueRow(List<DueEdit> dueEdits, LinearLayout list, long date, long cents, Runnable empty) {
        // At most 12 installments; a 13th is refused with a message.
        if (dueEdits.size() >= 12) { message("Cuotas", "Se permiten hasta 12 cuotas."); return; }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row is horizontal, so input() adds no label above these fields.
        EditText when = input(row, "dd/mm/aaaa", day(date), TEXT);
        // An amount of 0 leaves the field empty instead of showing "0".
        EditText amount = input(row, "Bs", cents > 0 ? plain(cents / 100.0) : "", DECIMAL);
        DueEdit due = new DueEdit(when, amount);
        // Remove goes through onDueRowRemove, which drops the row from both the list and the
        // layout.
        button(row, "Quitar", v -> new MainActivityDueRowRunnable(dueEdits, due, row, list, empty).run());
        dueEdits.add(due);
        list.addView(row);
        // Lets the plan dialog hide its hint now that a row exists.
        if (empty != null) empty.run();
    }

    static void onDueRowRemove(List dueEdits, DueEdit due, LinearLayout rowLayout, LinearLayout list, Runnable empty) {
        // The DueEdit and its view are removed together so the list and the layout stay aligned.
        dueEdits.remove(due);
        list.removeView(rowLayout);
        // When the last row goes, the callback shows the hint again.
        if (dueEdits.isEmpty() && empty != null) empty.run();
    }

    // ---------- credit accounts ----------

    void showAccounts() {
        LinearLayout p = screen(paidAccounts ? "Ventas y cobros" : "Cuentas por cobrar");
        // Toggling redraws the list with or without settled accounts.
        button(p, paidAccounts ? "Solo pendientes" : "Incluir pagadas", v -> { paidAccounts = !paidAccounts; showAccounts(); });
        button(p, "Informe de cobros", v -> {
            try { offer(CreditPdf.report(this, store), "Cobros del día y saldos por cobrar"); } catch (java.io.IOException error) { fail(error); }
        });
        // Balances are in cents; each row opens that sale's account.
        for (CreditLedger.Account a : CreditLedger.accounts(store, paidAccounts))
            text(p, a.number + " · " + a.client + " · saldo " + money(a.balance() / 100.0) + " · " + a.state()).setOnClickListener(v -> accountDialog(a.docId));
    }

    void accountDialog(long docId) {
        // The account is reloaded by document id, so the dialog shows current totals.
        CreditLedger.Account a = CreditLedger.get(store, docId);
        LinearLayout view = column();
        text(view, a.client + "\nTotal " + money(a.totalCents / 100.0) + " · pagado " + money(a.paidCents / 100.0) + " · saldo " + money(a.balance() / 100.0));
        // Each installment shows its amount and what is still pending on it.
        for (CreditLedger.Due due : a.dues)
            text(view, "Cuota " + due.order + " · " + day(due.date) + " · " + money(due.cents / 100.0) + " · pendiente " + money(a.dueOutstanding(due) / 100.0));
        AlertDialog.Builder builder = dialog(a.number + " · " + a.state()).setView(scroll(view)).setNegativeButton("Cerrar", null);
        // A payment can be registered only while something is owed.
        if (a.balance() > 0) builder.setPositiveButton("Registrar abono", (d, w) -> paymentDialog(a));
        AlertDialog shown = show(builder);
        // Payments are added after show() into the visible view; tapping one offers its receipt
        // PDF.
        for (CreditLedger.Payment pay : CreditLedger.payments(store, docId)) {
            String parts = CreditLedger.paymentBreakdown(store, pay.id);
            // The breakdown is left out when it comes back empty.
            text(view, "Pago " + day(pay.at) + " · " + money(pay.cents / 100.0) + " · " + pay.method + (parts.isEmpty() ? "" : " (" + parts + ")") + " · " + pay.note + " · recibo")
                    .setOnClickListener(v -> {
                        try { shown.dismiss(); offer(CreditPdf.payment(this, store, docId, pay.id), pay.note + " · " + money(pay.cents / 100.0)); }
                        catch (java.io.IOException error) { fail(error); }
                    });
        }
    }

    void paymentDialog(CreditLedger.Account account) {
        LinearLayout form = column();
        text(form, "Saldo " + money(account.balance() / 100.0));
        RadioGroup methodGroup = methods(form);
        MixedPaymentEditor editor = new MixedPaymentEditor(this, form, "Abono (Bs)");
        // The split fields show only for COMBINADO.
        methodGroup.setOnCheckedChangeListener((group, id) -> editor.split.setVisibility(CreditLedger.MIXED.equals(checkedTag(group)) ? View.VISIBLE : View.GONE));
        EditText note = input(form, "Nota", "", TEXT);
        AlertDialog shown = dialog("Abono · " + account.number).setView(scroll(form)).setPositiveButton("Registrar", null).setNegativeButton("Cancelar", null).create();
        shown.setOnShowListener(new MainActivityPaymentShowListener(this, shown, note, methodGroup, editor, account));
        display(shown);
    }

    static void onPaymentDialogShow(MainActivity a, AlertDialog dialog, EditText noteInput, RadioGroup methodGroup, MixedPaymentEditor editor, CreditLedger.Account selectedAccount, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String method = checkedTag(methodGroup);
                // The split is passed only for COMBINADO; other methods pass null.
                CreditLedger.addPayment(a.store, selectedAccount.docId, cents(editor.amount), method,
                        CreditLedger.MIXED.equals(method) ? editor.parts() : null, noteInput.getText().toString().trim());
                dialog.dismiss();
                // The list is redrawn first, then the account dialog reopens with the new payment.
                a.showAccounts();
                a.accountDialog(selectedAccount.docId);
            } catch (RuntimeException error) { a.fail(error); }
        });
    }

    // ---------- purchases ----------

    void showPurchases() {
        LinearLayout p = screen("Compras");
        button(p, "Nueva compra", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png", XLSX}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_PURCHASE));
        // A purchase with no sources registers without an attachment.
        button(p, "Compra sin documento", v -> { startPurchase(new ArrayList<>(), ""); showPurchase(); });
        // Only purchases with a stored source file get a receipt button.
        for (Store.Purchase x : store.purchases())
            text(p, "#" + x.id + " · " + (x.supplier.isEmpty() ? "sin proveedor" : x.supplier) + (x.reference.isEmpty() ? "" : " · " + x.reference)
                    + " · " + x.lines + " partidas · " + x.units + " u. · " + money(x.cents / 100.0))
                    .setOnClickListener(v -> lotsDialog("Compra #" + x.id, store.purchaseLots(x.id, 0), x.sourceFile.isEmpty() ? null : x.sourceFile));
    }

    private void lotsDialog(String title, List<Store.PurchaseLot> lots, String receipt) {
        LinearLayout view = column();
        // Each lot shows packages, presentation and units per package, plus remaining out of
        // initial base units, and cost per unit.
        for (Store.PurchaseLot lot : lots)
            text(view, day(lot.created) + " · " + lot.productName + " · " + lot.packages + " " + lot.presentation + " × " + lot.perPackage
                    + " · quedan " + lot.remaining + " de " + lot.initial + " " + lot.baseUnit + " · " + money(lot.unitCost) + " c/u");
        AlertDialog.Builder builder = dialog(title).setView(scroll(view)).setNegativeButton("Cerrar", null);
        // The receipt opens with a MIME type derived from its file name and a read grant.
        if (receipt != null) builder.setPositiveButton("Ver comprobante", (d, w) -> send(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(PdfContentProvider.receiptUri(PurchaseFiles.file(this, receipt)), PurchaseFiles.mime(receipt)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        show(builder);
    }

    private void startPurchase(List<Uri> sources, String extension) {
        // Clears all purchase state so nothing from an earlier review carries over; it also runs
        // after a purchase is registered.
        purchaseRows.clear();
        purchaseTexts.clear();
        purchaseSources.clear();
        purchaseSources.addAll(sources);
        purchaseExtension = extension;
        purchaseSupplier = purchaseReference = purchaseNotes = "";
    }

    /** One PDF, one .xlsx or one to eight photos: warns about a repeated document, then reads it off the main thread. */
    void readSupplierDocument(List<Uri> picked) {
        try {
            // The first file's extension decides how all picked files are treated.
            String extension = PurchaseFiles.extension(this, picked.get(0));
            boolean photos = extension.matches("jpg|jpeg|png");
            // Several files are allowed only when they are photos.
            if (!photos && picked.size() > 1) throw new IllegalArgumentException("Elegí un solo PDF o Excel, o de una a ocho fotografías.");
            // Returns the id of an earlier purchase with the same document, or 0.
            long repeated = photos ? PurchaseFiles.duplicatePhotoBundle(this, picked, store) : PurchaseFiles.duplicatePurchase(this, picked.get(0), store);
            // Sources are stored before the duplicate dialog because readPurchase reads them from
            // the fields.
            startPurchase(picked, extension);
            if (repeated > 0) show(dialog("Documento repetido").setMessage("Este documento ya se registró en la compra #" + repeated + ".")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Revisar igual", (d, w) -> readPurchase()));
            else readPurchase();
        } catch (Exception error) { fail(error); }
    }

    private void readPurchase() {
        // An Excel file is only attached; its rows are entered by hand.
        if ("xlsx".equals(purchaseExtension)) { purchaseNotes = "Excel adjunto: agregá las filas a mano."; showPurchase(); return; }
        // The non-cancellable wait dialog is dismissed on both the success and the failure path.
        AlertDialog waiting = show(dialog("Compra").setMessage("Leyendo el documento del proveedor…").setCancelable(false));
        new Thread(() -> {
            try {
                // A PDF is read as one document; photos are read together as one purchase.
                SupplierInvoiceParser.Result read = "pdf".equals(purchaseExtension) ? SupplierVision.read(this, purchaseSources.get(0)) : SupplierVision.readImages(this, purchaseSources);
                runOnUiThread(() -> { waiting.dismiss(); review(read); });
            } catch (Exception error) { runOnUiThread(() -> { waiting.dismiss(); fail(error); }); }
        }, "lectura-compra").start();
    }

    private void review(SupplierInvoiceParser.Result read) {
        purchaseSupplier = read.supplier;
        purchaseReference = read.reference;
        // Negative cents mean the value was not found, shown as "—".
        StringBuilder notes = new StringBuilder("Leído: subtotal " + (read.subtotalCents < 0 ? "—" : money(read.subtotalCents / 100.0))
                + " · descuento " + (read.discountCents < 0 ? "—" : money(read.discountCents / 100.0)) + " · total " + (read.totalCents < 0 ? "—" : money(read.totalCents / 100.0)));
        for (String warning : read.warnings) notes.append('\n').append(warning);
        purchaseNotes = notes.toString();
        for (SupplierInvoiceParser.Row row : read.rows) {
            Store.PurchaseInput input = new Store.PurchaseInput();
            // An empty presentation becomes "unidad", and units per package is raised to at least
            // 1.
            input.presentation = row.presentation.isEmpty() ? "unidad" : row.presentation;
            input.packages = row.packages;
            input.perPackage = Math.max(1, row.perPackage);
            input.totalCents = row.totalCents;
            input.proposedName = row.description;
            purchaseRows.add(input);
            // The display text adds the supplier code and flags for a missing price or rows to
            // review; each row's text is added next to it.
            purchaseTexts.add(row.description + (row.supplierCode.isEmpty() ? "" : " (" + row.supplierCode + ")")
                    + (row.priceMissing ? " · falta precio" : "") + (row.needsReview ? " · revisar" : ""));
        }
        showPurchase();
    }

    static String rowState(Store store, Store.PurchaseInput row) {
        if (row.createProduct) return "nuevo: " + row.proposedName + " (" + row.proposedCategory + ")";
        Store.Product linked = row.productId > 0 ? store.getProduct(row.productId) : null;
        return linked == null ? "sin producto" : "→ " + linked.code + " " + linked.name;
    }

    void showPurchase() {
        // The title depends on whether any document was picked.
        LinearLayout p = screen(purchaseSources.isEmpty() ? "Compra sin documento" : "Revisar compra");
        EditText supplier = input(p, "Proveedor", purchaseSupplier, TEXT);
        EditText reference = input(p, "Número de documento", purchaseReference, TEXT);
        if (!purchaseNotes.isEmpty()) text(p, purchaseNotes);
        // showPurchase rebuilds the form from these fields, so typed supplier and reference text
        // is saved before opening a dialog that will redraw.
        Runnable keepTyped = () -> { purchaseSupplier = supplier.getText().toString(); purchaseReference = reference.getText().toString(); };
        for (int i = 0; i < purchaseRows.size(); i++) {
            Store.PurchaseInput row = purchaseRows.get(i);
            int index = i;
            // Each row shows packages × units, its total and what it links to; tapping edits it.
            text(p, (i + 1) + ". " + purchaseTexts.get(i) + " · " + row.presentation + " · " + row.packages + " × " + row.perPackage
                    + " · " + money(row.totalCents / 100.0) + " · " + rowState(store, row)).setOnClickListener(v -> { keepTyped.run(); reviewRowDialog(index); });
        }
        button(p, "Agregar fila", v -> { keepTyped.run(); purchaseRowDialog(); });
        // Registration takes the fields' current text directly.
        button(p, "Registrar compra", v -> registerPurchase(supplier.getText().toString(), reference.getText().toString()));
    }

    /**
     * For example, 3 × Bs 2.50 = Bs 7.50, using the line's own amount().
     */
    static String lineText(Store.Line line) { return line.code + " · " + line.name + " · " + line.qty + " × " + money(line.price) + " = " + money(line.amount()); }

    static String entry(Store.Product product) { return product.code + " · " + product.name; }

    /** A field that offers the inventory as "CODE · Name" while typing. */
    private AutoCompleteTextView productField(LinearLayout parent, String hint, List<Store.Product> products) {
        List<String> entries = new ArrayList<>();
        for (Store.Product item : products) entries.add(entry(item));
        AutoCompleteTextView field = new AutoCompleteTextView(this);
        field.setHint(hint);
        // Suggestions start after one typed character.
        field.setThreshold(1);
        field.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, entries));
        parent.addView(field);
        return field;
    }

    /** The product typed as its list entry, its code or its name; null when none matches. */
    static Store.Product typedProduct(List<Store.Product> products, String typed) {
        // The first product in list order wins; code and name compare case-insensitively, so two
        // products with the same name resolve to the earlier one.
        for (Store.Product item : products)
            if (entry(item).equals(typed) || item.code.equalsIgnoreCase(typed) || item.name.equalsIgnoreCase(typed)) return item;
        return null;
    }

    /** Links a read row to a product, or proposes a new one, and corrects what was read. */
    private void reviewRowDialog(int index) {
        Store.PurchaseInput row = purchaseRows.get(index);
        LinearLayout form = column();
        List<Store.Product> products = store.products();
        AutoCompleteTextView product = productField(form, "Producto existente (vacío: crear uno nuevo)", products);
        // A row marked for creation or without an id shows an empty product field, which on save
        // means create a new product.
        Store.Product linked = row.createProduct || row.productId == 0 ? null : store.getProduct(row.productId);
        if (linked != null) product.setText(entry(linked));
        EditText packages = input(form, "Paquetes", "" + row.packages, NUMBER);
        EditText units = input(form, "Unidades por paquete", "" + row.perPackage, NUMBER);
        EditText total = input(form, "Total de la fila (Bs)", plain(row.totalCents / 100.0), DECIMAL);
        EditText name = input(form, "Nombre del producto nuevo", row.proposedName, TEXT);
        EditText category = input(form, "Categoría", row.proposedCategory.isEmpty() ? "General" : row.proposedCategory, TEXT);
        EditText unit = input(form, "Unidad de control", row.proposedUnit, TEXT);
        EditText retail = input(form, "Precio público (Bs)", row.proposedRetail > 0 ? plain(row.proposedRetail) : "", DECIMAL);
        EditText wholesale = input(form, "Precio mayorista (Bs)", row.proposedWholesale > 0 ? plain(row.proposedWholesale) : "", DECIMAL);
        // New rows keep their proposed minimum; linked rows show the business default.
        EditText minimum = input(form, "Stock mínimo", "" + (row.createProduct ? row.proposedMinimum : business().getInt("default_min_stock", 3)), NUMBER);
        android.widget.CheckBox change = new android.widget.CheckBox(this);
        change.setText("Cambiar categoría y precios del producto vinculado");
        change.setChecked(row.changePrices);
        form.addView(change);
        AlertDialog shown = show(dialog("Fila " + (index + 1)).setView(scroll(form)).setPositiveButton("Aceptar", null).setNegativeButton("Cancelar", null));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String typed = product.getText().toString().trim();
                Store.Product chosen = typedProduct(products, typed);
                // Text that matches no product is an error; an empty field means create a new
                // product.
                if (!typed.isEmpty() && chosen == null) throw new IllegalArgumentException("Elegí un producto del inventario.");
                row.packages = whole(packages);
                row.perPackage = whole(units);
                row.totalCents = cents(total);
                row.createProduct = chosen == null;
                row.productId = chosen == null ? 0 : chosen.id;
                // Category and price changes apply only when linked to an existing product and the
                // box is checked.
                row.changeCategory = row.changePrices = chosen != null && change.isChecked();
                row.proposedName = name.getText().toString().trim();
                row.proposedCategory = category.getText().toString().trim();
                row.proposedUnit = unit.getText().toString().trim();
                // Proposed prices pass through cents(), so they are rounded to two decimals.
                row.proposedRetail = cents(retail) / 100.0;
                row.proposedWholesale = cents(wholesale) / 100.0;
                row.proposedMinimum = whole(minimum);
                shown.dismiss();
                showPurchase();
            } catch (RuntimeException error) { fail(error); }
        });
    }

    /** Stores the attachment, then registers the purchase; a refused purchase leaves no attachment. */
    private void registerPurchase(String supplier, String reference) {
        String file = "";
        try {
            // Every row must be linked or marked new before any file is copied.
            for (Store.PurchaseInput row : purchaseRows)
                if (!row.createProduct && row.productId == 0) throw new IllegalArgumentException("Vinculá o creá el producto de cada fila.");
            // Photos are combined into one PDF; a PDF or .xlsx is copied with its own extension.
            if (!purchaseSources.isEmpty())
                file = purchaseExtension.matches("jpg|jpeg|png") ? PurchaseFiles.copyPhotosAsPdf(this, purchaseSources) : PurchaseFiles.copy(this, purchaseSources.get(0), purchaseExtension);
            // A fresh random UUID is passed with each registration attempt.
            long id = store.registerPurchase(supplier, reference, file, purchaseSources.isEmpty() ? "" : PurchaseFiles.displayName(this, purchaseSources.get(0)), purchaseRows, UUID.randomUUID().toString());
            // Purchase state is cleared only after registration succeeds, so a failure keeps the
            // review for another try.
            startPurchase(new ArrayList<>(), "");
            showPurchases();
            message("Compra registrada", "Compra #" + id);
        } catch (Exception error) {
            // A copied attachment is deleted when registration fails, so no orphan file remains.
            if (!file.isEmpty()) PurchaseFiles.delete(this, file);
            fail(error);
        }
    }

    // ---------- Excel import ----------

    private static final String[] EXCEL_COLUMNS = {"codigo", "nombre", "categoria", "proveedor", "costo", "mayorista", "publico", "stock", "minimo", "descripcion"};
    /**
     * Which of the expected columns the header row had; set by excelProducts and passed to
     * importProducts with its products.
     */
    private boolean[] excelPresent;

    /** The first sheet of an .xlsx: its first row names the columns, each later row is a product. */
    List<Store.Product> excelProducts(Uri uri) throws Exception {
        // Every entry under xl/ is read fully into memory, keyed by its path in the zip.
        java.util.Map<String, byte[]> parts = new java.util.HashMap<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(getContentResolver().openInputStream(uri))) {
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) if (entry.getName().startsWith("xl/")) parts.put(entry.getName(), zip.readAllBytes());
        }
        // Without xl/workbook.xml the file is not an .xlsx.
        if (!parts.containsKey("xl/workbook.xml")) throw new IllegalArgumentException("El archivo no es un Excel .xlsx.");
        List<String> shared = new ArrayList<>();
        // Shared strings are kept by position; cells of type "s" index into this list.
        if (parts.containsKey("xl/sharedStrings.xml")) for (String[] item : xml(parts.get("xl/sharedStrings.xml"), "si", "t")) shared.add(item[1]);
        // With namespaces off, the first sheet's "r:id" attribute is found by its literal name.
        String sheetId = xml(parts.get("xl/workbook.xml"), "sheet", null).get(0)[0];
        String target = null;
        // The relationship with that Id gives the sheet's path in position 3.
        for (String[] rel : xml(parts.get("xl/_rels/workbook.xml.rels"), "Relationship", null)) if (rel[0].equals(sheetId)) target = rel[3];
        // A leading slash marks a path from the package root; otherwise it is relative to xl/, so
        // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml".
        byte[] sheet = parts.get(target.startsWith("/") ? target.substring(1) : "xl/" + target);
        java.util.TreeMap<Integer, java.util.Map<Integer, String>> rows = new java.util.TreeMap<>();
        // Each cell gives its reference such as "B7", its value text and its "t" type.
        for (String[] cell : xml(sheet, "c", "v")) {
            String ref = cell[0];
            int column = 0, i = 0;
            // Letters become a 1-based column: "A" is 1, "Z" is 26, "AB" is 1 × 26 + 2 = 28; the
            // digits after them are the row.
            for (; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) column = column * 26 + (ref.charAt(i) - 'A' + 1);
            // Type "s" means the value is an index into the shared strings; other types keep their
            // text.
            String value = "s".equals(cell[2]) ? shared.get(Integer.parseInt(cell[1].trim())) : cell[1];
            // The TreeMap keeps rows in sheet order, so the first entry is the header.
            rows.computeIfAbsent(Integer.parseInt(ref.substring(i)), k -> new java.util.HashMap<>()).put(column, value);
        }
        if (rows.isEmpty()) throw new IllegalArgumentException("La hoja está vacía.");
        // Index k follows the fixed column order codigo, nombre, categoria, proveedor, costo,
        // mayorista, publico, stock, minimo, descripcion, which the product mapping below reads as
        // v[0] to v[9].
        int[] columnOf = new int[EXCEL_COLUMNS.length];
        excelPresent = new boolean[EXCEL_COLUMNS.length];
        for (java.util.Map.Entry<Integer, String> header : rows.firstEntry().getValue().entrySet()) {
            // Header names are compared without accents or case, so "Código" or "PÚBLICO" match
            // "codigo" and "publico".
            String name = java.text.Normalizer.normalize(header.getValue(), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
            for (int k = 0; k < EXCEL_COLUMNS.length; k++) if (EXCEL_COLUMNS[k].equals(name)) { columnOf[k] = header.getKey(); excelPresent[k] = true; }
        }
        List<Store.Product> out = new ArrayList<>();
        // Data rows are those after the header; rows absent from the sheet simply don't appear.
        for (java.util.Map<Integer, String> row : rows.tailMap(rows.firstKey(), false).values()) {
            String[] v = new String[EXCEL_COLUMNS.length];
            boolean blank = true;
            // A missing column or cell reads as an empty string.
            for (int k = 0; k < v.length; k++) { v[k] = excelPresent[k] && row.containsKey(columnOf[k]) ? row.get(columnOf[k]).trim() : ""; blank &= v[k].isEmpty(); }
            // Rows with every expected column empty are skipped.
            if (blank) continue;
            Store.Product p = new Store.Product();
            p.code = v[0]; p.name = v[1]; p.category = v[2]; p.supplier = v[3]; p.description = v[9];
            p.cost = number(v[4]); p.wholesale = number(v[5]); p.retail = number(v[6]);
            // The cast drops decimals, so "2.9" gives stock 2.
            p.stock = (int) number(v[7]);
            // Without a minimo column the business default is used; a present but empty cell gives
            // 0.
            p.minimum = excelPresent[8] ? (int) number(v[8]) : business().getInt("default_min_stock", 3);
            out.add(p);
        }
        return out;
    }

    private static double number(String value) {
        if (value.isEmpty()) return 0;
        // A comma counts as the decimal mark: "1,5" gives 1.5, while "1.234,5" becomes "1.234.5"
        // and is rejected with the text shown.
        try { return Double.parseDouble(value.replace(',', '.')); } catch (NumberFormatException error) { throw new IllegalArgumentException("Número inválido en el Excel: " + value); }
    }

    /** Each element named tag: its first attribute ("r" or "r:id"/"Id" by position), the text of its child textTag, its "t" attribute and its "Target". */
    private static List<String[]> xml(byte[] content, String tag, String textTag) throws Exception {
        org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
        // With namespaces off, prefixed names keep their prefix, so attributes like "r:id" are
        // found by their literal name.
        parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new java.io.ByteArrayInputStream(content), "UTF-8");
        List<String[]> out = new ArrayList<>();
        String[] current = null;
        boolean inText = false;
        // When textTag is given, text is collected inside textTag or any "t" child, and
        // consecutive pieces are appended, so a shared string split into several <t> runs comes
        // back joined.
        for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == org.xmlpull.v1.XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                String id = parser.getAttributeValue(null, "r");
                if (id == null) id = parser.getAttributeValue(null, "r:id");
                if (id == null) id = parser.getAttributeValue(null, "Id");
                current = new String[]{id, "", parser.getAttributeValue(null, "t"), parser.getAttributeValue(null, "Target")};
                // Without a text tag, each element is recorded at its start tag with empty text.
                if (textTag == null) { out.add(current); current = null; }
            } else if (current != null && event == org.xmlpull.v1.XmlPullParser.START_TAG && (parser.getName().equals(textTag) || parser.getName().equals("t"))) inText = true;
            else if (current != null && inText && event == org.xmlpull.v1.XmlPullParser.TEXT) current[1] += parser.getText();
            else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && current != null && (parser.getName().equals(textTag) || parser.getName().equals("t"))) inText = false;
            else if (event == org.xmlpull.v1.XmlPullParser.END_TAG && current != null && parser.getName().equals(tag)) { out.add(current); current = null; }
        }
        return out;
    }

    private void purchaseRowDialog() {
        LinearLayout form = column();
        List<Store.Product> products = store.products();
        // One-slot holder for the product picked from the dropdown, read by the Add listener.
        Store.Product[] found = new Store.Product[1];
        AutoCompleteTextView product = productField(form, "Producto (código o nombre)", products);
        // A dropdown pick stores its product; typing afterwards is checked in the listener.
        product.setOnItemClickListener((parent, view, position, id) -> found[0] = typedProduct(products, (String) parent.getItemAtPosition(position)));
        EditText quantity = input(form, "Paquetes", "1", NUMBER);
        EditText units = input(form, "Unidades por paquete", "1", NUMBER);
        EditText unitTotal = input(form, "Costo por paquete (Bs)", "", DECIMAL);
        AlertDialog shown = show(dialog("Fila de compra").setView(scroll(form)).setPositiveButton("Agregar", null).setNegativeButton("Cancelar", null));
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new MainActivityProductsClickListener(this, found, product, units, quantity, unitTotal, shown));
    }

    /** Adds one row of the hand-typed purchase: packages × units per package at a cost per package. */
    static void onPurchaseRowAddClick(MainActivity a, Store.Product[] found, AutoCompleteTextView productInput, EditText unitsInput, EditText quantityInput, EditText unitTotalInput, AlertDialog adjust, View view) {
        try {
            String typed = productInput.getText().toString().trim();
            // The dropdown pick counts only if the text still equals its entry; otherwise the
            // typed text is matched by entry, code or name.
            Store.Product product = found[0] != null && typed.equals(entry(found[0])) ? found[0] : typedProduct(a.store.products(), typed);
            if (product == null) throw new IllegalArgumentException("Elegí un producto del inventario.");
            Store.PurchaseInput row = new Store.PurchaseInput();
            row.productId = product.id;
            row.packages = whole(quantityInput);
            row.perPackage = whole(unitsInput);
            // More than one unit per package gives "paquete x N"; otherwise the product's base
            // unit.
            row.presentation = row.perPackage > 1 ? "paquete x " + row.perPackage : product.baseUnit;
            // The field is the cost of one package, so the row total is that times the packages:
            // Bs 12.50 × 4 = 1250 × 4 = 5000 cents.
            row.totalCents = cents(unitTotalInput) * row.packages;
            a.purchaseRows.add(row);
            // Keeps purchaseTexts aligned with purchaseRows.
            a.purchaseTexts.add(product.name);
            adjust.dismiss();
            a.showPurchase();
        } catch (RuntimeException error) { a.fail(error); }
    }
}
