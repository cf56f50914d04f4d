/*
 * Walks through each main job of the app through its screens: categories, products, clients, order
 * drafts, quotes, credit sales, accounts receivable and purchases. The static helpers `product`
 * and `seedCreditSale` write straight to `Store` and the credit ledger, so tests can start from
 * known data. Those helpers are also used by the backup tests. Actions that would issue a document
 * or record money end on the licence-check message, and the tests confirm that nothing was stored.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each job of the home screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The message shown when the trial licence cannot be checked. Quotes, sales, payments and
     * purchases all stop on it.
     */
    static final String LICENCE = "Conectate a internet para verificar la prueba de 7 días.";
    MainActivity activity;
    Ui ui;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ui = new Ui(activity);
    }

    /**
     * Saves a product in the "General" category with a cost of 4 and a minimum of 3. A stock below
     * 3 therefore counts as low stock. The argument order is stock, then retail price, then
     * wholesale price.
     */
    static Store.Product product(Store store, String name, int stock, double retail, double wholesale) {
        Store.Product p = new Store.Product();
        p.code = store.nextCode("General"); p.name = name; p.category = "General"; p.supplier = "";
        p.cost = 4; p.retail = retail; p.wholesale = wholesale; p.stock = stock; p.minimum = 3;
        store.saveProduct(p);
        return p;
    }

    @Test public void homeShowsCountsAndLicenceLine() {
        product(activity.store, "Arroz", 2, 10, 8);
        activity.showHome();
        String home = ui.screen();
        assertTrue(home, home.contains(LICENCE));
        // Stock 2 is below the helper's minimum of 3, so the single product is counted as low
        // stock.
        assertTrue(home, home.contains("Productos: 1 · Stock bajo: 1"));
        assertTrue(home, home.contains("Avisos sin leer: 1 · Cobros por vencer: 0"));
    }

    @Test public void categoriesAreCreatedRenamedAndRefused() {
        ui.click("Categorías").click("Nueva categoría").type("Nombre", "Bebidas").type("Prefijo", "beb").ok();
        // The prefix is stored in upper case and numbering for the category starts at 001.
        // Renaming the category later keeps its prefix, and an empty prefix is refused because it
        // must be 2 to 5 letters.
        assertTrue(ui.screen(), ui.screen().contains("Bebidas · prefijo BEB · próximo código BEB-001"));
        ui.click("Bebidas").type("Nombre", "Refrescos").ok();
        assertTrue(ui.screen().contains("Refrescos · prefijo BEB"));
        ui.click("Nueva categoría").type("Nombre", "Dulces").type("Prefijo", "").ok();
        assertTrue(ui.shown(), ui.shown().contains("Categoría o prefijo inválido (2 a 5 letras)."));
    }

    @Test public void productsAreCreatedEditedSearchedAndPhotographed() throws Exception {
        // Both "6.5" and "7,5" are accepted as decimals. The confirmation shows a code made of the
        // General prefix and the first number.
        ui.click("Productos").click("Nuevo producto").type("Nombre", "Azúcar").type("Costo", "5")
                .type("Precio mayorista", "6.5").type("Precio público", "7,5").type("Stock", "10").ok();
        assertTrue(ui.shown(), ui.shown().contains("GEN-001 · Azúcar"));
        ui.click("Entendido").click("Nuevo producto").type("Nombre", "").ok();
        assertTrue(ui.shown().contains("Revisá los datos del producto."));
        ui.click("Entendido").click("Cancelar").click("Nuevo producto").type("Nombre", "Sal").type("Stock", "1").ok().click("Entendido");
        // Editing the stock from 10 to 2 is logged twice: as a -8 manual adjustment in stock
        // movements, and as a before-and-after entry in the change history.
        ui.click("GEN-001 · Azúcar").type("Stock", "2").type("Precio público", "8").ok();
        assertTrue(ui.shown().contains("Precios actualizados: mayorista Bs 6,50 · público Bs 8,00"));
        ui.click("Entendido").type("Buscar", "sal").click("Buscar");
        assertTrue(ui.screen().contains("GEN-002 · Sal"));
        assertFalse(ui.screen().contains("Azúcar"));
        ui.type("Buscar", "").click("Buscar").click("Stock bajo");
        assertTrue(ui.screen(), ui.screen().contains("Productos con stock bajo (2)"));
        ui.click("Movimientos de stock");
        assertTrue(ui.screen(), ui.screen().contains("GEN-001 Azúcar · -8 · AJUSTE MANUAL"));
        activity.showProducts();
        ui.click("Historial de cambios");
        assertTrue(ui.screen(), ui.screen().contains("Azúcar · Stock: 10 → 2"));

        File picture = Seed.png(activity.getCacheDir(), "foto.png", Color.RED);
        activity.showProducts();
        ui.click("GEN-002 · Sal").click("Elegir foto");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(ui.shown(), ui.shown().contains("Foto guardada"));
        // The photo is stored under a name built from the product id (2) with a local marker, and
        // the file is written into `PhotoFiles.dir`.
        assertEquals("local:producto_2.jpg", activity.store.getProduct(2).photo);
        assertTrue(new File(PhotoFiles.dir(activity), "producto_2.jpg").isFile());
    }

    @Test public void clientsAreSavedAndRefusedWithoutName() {
        ui.click("Clientes").click("Nuevo cliente").type("Nombre", "Ana Pérez").type("Teléfono", "70000001")
                .type("Correo", "Calle 1").type("NIT", "123").ok();
        assertTrue(ui.screen(), ui.screen().contains("Ana Pérez · 70000001 · Ana Pérez · Calle 1"));
        ui.click("Nuevo cliente").ok();
        assertTrue(ui.shown().contains("Escribí el nombre del cliente."));
        // Editing the phone updates the existing client rather than adding a new one, so there is
        // still exactly one client.
        ui.click("Entendido").click("Cancelar").click("Ana Pérez").type("Teléfono", "70000002").ok();
        assertEquals("70000002", activity.store.clients().get(0).phone);
        assertEquals(1, activity.store.clients().size());
    }

    @Test public void orderDraftTakesLinesDiscountClientAndParks() {
        product(activity.store, "Arroz", 5, 10, 8);
        product(activity.store, "Fideo", 1, 6, 5);
        ui.click("Pedido PUBLICO").click("Agregar producto").click("GEN-001 · Arroz");
        ui.click("Agregar producto").click("GEN-002 · Fideo");
        ui.click("Agregar producto").click("GEN-002 · Fideo");
        // Fideo has a stock of 1 and one is already in the draft, so a second add is refused.
        assertTrue(ui.shown(), ui.shown().contains("Stock disponible: 1. Ya hay 1 en el pedido."));
        ui.click("Entendido").click("Cerrar");
        ui.click("GEN-001 · Arroz").type("Cantidad", "3").click("10 %").ok();
        // Arroz is 3 × 10 and Fideo is 1 × 6, giving 36. A 10 % discount is 3,60, leaving 32,40.
        assertTrue(ui.screen(), ui.screen().contains("Subtotal Bs 36,00 · descuento Bs 3,60 · Total Bs 32,40"));
        // Setting the quantity to 0 removes the line instead of keeping an empty one.
        ui.click("GEN-002 · Fideo").type("Cantidad", "0").ok();
        assertFalse(ui.screen().contains("Fideo"));
        ui.click("Costo FIFO");
        // With only Arroz left, FIFO cost is 3 × 4 = 12 and the sale is 30 minus 10 % = 27, so the
        // profit is 15.
        assertTrue(ui.shown(), ui.shown().contains("Costo Bs 12,00 · venta Bs 27,00 · ganancia Bs 15,00"));
        ui.click("Entendido").click("Cliente").click("Nuevo cliente").type("Nombre", "Luis").ok();
        assertTrue(ui.screen().contains("Cliente: Luis"));
        // Parking keeps the draft and its client but clears the client from the active draft. The
        // percentage discount is then unavailable in wholesale mode.
        ui.click("Estacionar pedido");
        assertTrue(ui.screen().contains("Cliente: sin cliente"));
        ui.click("Cambiar a MAYORISTA").click("Agregar producto").click("GEN-001 · Arroz");
        ui.click("GEN-001 · Arroz");
        assertFalse(ui.find("10 %").isEnabled());
        ui.click("Cancelar").click("Pedidos estacionados").click("PUBLICO · Luis");
        assertTrue(ui.screen(), ui.screen().contains("Pedido · PUBLICO") && ui.screen().contains("Cliente: Luis"));
        // Reopening the parked retail draft switches the stored order mode back to retail.
        assertEquals("PUBLICO", activity.business().getString("modo", ""));
    }

    /**
     * Puts 2 of product id 1 (retail price 10, so a total of 20) into the active retail draft and
     * assigns a new client, all through `Store`. It then opens the order screen.
     */
    void orderReady() {
        product(activity.store, "Arroz", 5, 10, 8);
        Store.Doc draft = activity.store.active(Store.RETAIL);
        activity.store.addQuantity(draft.id, 1, 2);
        Store.Client c = new Store.Client(); c.name = "Luis"; c.phone = ""; c.address = ""; c.tax = "";
        activity.store.assignClient(draft.id, activity.store.saveClient(c));
        ui.click("Pedido PUBLICO");
    }

    @Test public void quoteEndsOnTheLicenceMessage() {
        orderReady();
        ui.click("Cotización");
        assertTrue(ui.shown().contains(LICENCE));
        // The quote stops on the licence message and no document reaches the history.
        assertTrue(activity.store.history().isEmpty());
    }

    @Test public void saleOnCreditWithCombinedPaymentEndsOnTheLicenceMessage() {
        orderReady();
        ui.click("Vender").click("Crédito");
        assertTrue(ui.find("Agregar cuota").isShown());
        // A combined payment splits the initial payment of 5 into 2 cash and 3 QR.
        ui.click("COMBINADO").type("Pago inicial", "5").type("Efectivo", "2").type("QR", "3");
        // One due is added and then both the added due and the default due are removed, leaving
        // none, so the hint about 1 to 12 dues appears. Then 13 adds are made and the thirteenth
        // is refused.
        ui.click("Agregar cuota").click("Quitar").click("Quitar");
        assertTrue(ui.find("Agregá entre 1 y 12 cuotas").isShown());
        for (int i = 0; i < 13; i++) ui.click("Agregar cuota");
        assertTrue(ui.shown().contains("Se permiten hasta 12 cuotas."));
        ui.click("Entendido").click("Contado");
        // Switching to a cash sale sets the initial payment to the full total of 2 × 10 = 20.
        assertEquals("20", ui.field("Pago inicial").getText().toString());
        ui.ok();
        assertTrue(ui.shown().contains(LICENCE));
        // The licence stop leaves the draft as it was, still holding 2 units.
        assertEquals(2, activity.store.active(Store.RETAIL).lines.get(0).qty);
    }

    /** A credit sale of 100 with 20 paid and dues of 30 and 50, as a confirmed sale leaves it. */
    static long seedCreditSale(Store store) {
        // Writes a sale document row straight into the docs table. `CreditLedger.register` then
        // records the plan against it, as confirming a sale would.
        android.database.sqlite.SQLiteDatabase d = store.getWritableDatabase();
        ContentValues doc = new ContentValues();
        doc.put("number", "PRO-0001"); doc.put("type", Store.SALE); doc.put("mode", Store.RETAIL); doc.put("client_name", "Luis");
        doc.put("created", System.currentTimeMillis()); doc.put("updated", System.currentTimeMillis());
        long id = d.insertOrThrow("docs", null, doc);
        CreditLedger.Plan plan = new CreditLedger.Plan();
        // Amounts are in cents. The initial 2000 is split as 500 cash and 1500 QR, and the dues
        // are 3000 today and 5000 two days later. That makes 2000 + 3000 + 5000 = 10000, the sale
        // total, leaving a balance of 80,00.
        plan.mode = CreditLedger.CREDIT; plan.method = CreditLedger.MIXED; plan.initialCents = 2000;
        plan.mixedParts[0] = 500; plan.mixedParts[1] = 1500;
        plan.dues.add(new CreditLedger.Due(CreditLedger.today(), 3000));
        plan.dues.add(new CreditLedger.Due(CreditLedger.dayAfterTomorrow(), 5000));
        CreditLedger.register(d, id, 10000, plan);
        return id;
    }

    @Test public void creditAccountShowsDuesPaymentsAndPaymentEndsOnTheLicenceMessage() {
        seedCreditSale(activity.store);
        activity.showHome();
        // Only one due is counted as coming due.
        assertTrue(ui.screen().contains("Cobros por vencer: 1"));
        ui.click("Cuentas por cobrar");
        assertTrue(ui.screen(), ui.screen().contains("PRO-0001 · Luis · saldo Bs 80,00 · PAGO PARCIAL"));
        ui.click("PRO-0001");
        String detail = ui.shown();
        assertTrue(detail, detail.contains("Cuota 1 · " + MainActivity.day(CreditLedger.today()) + " · Bs 30,00 · pendiente Bs 30,00"));
        // The mixed initial payment is listed with its two parts, 5 and 15.
        assertTrue(detail, detail.contains("(EFECTIVO Bs 5.00 + QR Bs 15.00) · Pago inicial"));
        ui.ok().click("COMBINADO").type("Abono", "10").type("Efectivo", "5").type("QR", "5").type("Nota", "a cuenta").ok();
        assertTrue(ui.shown().contains(LICENCE));
        // Only the initial payment from the seed is on record. The new payment stopped on the
        // licence message and was never stored.
        assertEquals(1, CreditLedger.payments(activity.store, 1).size());
    }

    @Test public void creditPopupAtStartListsAccountsDue() {
        seedCreditSale(activity.store);
        activity.business().edit().putBoolean("credit_popup_enabled", true).commit();
        // The activity is rebuilt after the popup preference is turned on, because the popup is
        // checked at start. It lists the 30,00 due today.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ui = new Ui(activity);
        assertTrue(ui.shown(), ui.shown().contains("PRO-0001 · Luis · Bs 30,00"));
    }

    @Test public void handTypedPurchaseEndsOnTheLicenceMessage() {
        product(activity.store, "Arroz", 5, 10, 8);
        ui.click("Compras").click("Compra sin documento").type("Proveedor", "Distribuidora Sur").click("Agregar fila").ok();
        // A row without an inventory product is refused.
        assertTrue(ui.shown().contains("Elegí un producto del inventario."));
        ui.click("Entendido").type("Producto", "GEN-001").type("Paquetes", "2").type("Unidades", "12").type("Costo por paquete", "30").ok();
        // Two packages of 12 units at 30 each come to 60,00.
        assertTrue(ui.screen(), ui.screen().contains("1. Arroz · paquete x 12 · 2 × 12 · Bs 60,00 · → GEN-001 Arroz"));
        ui.click("Registrar compra");
        assertTrue(ui.shown().contains(LICENCE));
        // Registering stops on the licence message, so no purchase is stored.
        assertTrue(activity.store.purchases().isEmpty());
    }
}
