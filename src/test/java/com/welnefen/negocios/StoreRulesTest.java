/*
 * Exercises Store and CreditLedger directly against the app's SQLite database under Robolectric.
 * It checks validation messages, code numbering, FIFO cost preview, draft rules, payment-plan
 * checks, and that licence-gated calls stop without changing data. Each test opens a new Store on
 * the Robolectric application and closes it afterwards. product saves a product in category
 * General with retail 10 and wholesale 8. sale inserts a bare doc row for register to attach plans
 * to.
 */
package com.welnefen.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The rules of the model that the home screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    Store store;

    @Before public void open() { store = new Store(RuntimeEnvironment.getApplication()); }

    @After public void close() { store.close(); }

    /**
     * Only RuntimeException is caught, so any other failure still fails the test. The returned
     * text is compared against the user-facing messages.
     */
    static String message(Runnable action) {
        try { action.run(); } catch (RuntimeException error) { return error.getMessage(); }
        throw new AssertionError("no se rechazó");
    }

    /**
     * Saves and returns the same object. Tests later read p.id from it, change its fields and call
     * saveProduct again to update that product.
     */
    Store.Product product(String code, String name, int stock, double cost) {
        Store.Product p = new Store.Product();
        p.code = code; p.name = name; p.category = "General"; p.supplier = ""; p.cost = cost; p.retail = 10; p.wholesale = 8; p.stock = stock;
        store.saveProduct(p);
        return p;
    }

    @Test public void categoryPrefixesCodesAndRenames() {
        store.saveCategory(" Bebidas ", "beb1");
        // A trimmed name with padding is expected to be found by a lookup of any case, and the
        // prefix beb1 is stored uppercased as BEB1.
        assertEquals("BEB1", store.category("bebidas").prefix);
        assertEquals("Categoría o prefijo inválido (2 a 5 letras).", message(() -> store.saveCategory("Lácteos", "abcdef")));
        assertEquals("Categoría o prefijo ya utilizado.", message(() -> store.saveCategory("BEBIDAS", "XYZ")));
        // The expected GEN-013 shows that GEN-ABC and gen-500 are not counted. The next number is
        // the highest of 007 and 012 plus one, padded to three digits, and the category lookup
        // ignores case.
        product("GEN-007", "Uno", 0, 1); product("GEN-012", "Dos", 0, 1); product("GEN-ABC", "Tres", 0, 1); product("gen-500", "Cuatro", 0, 1);
        assertEquals("GEN-013", store.nextCode("general"));
        assertEquals("Primero creá la categoría: Nada", message(() -> store.nextCode("Nada")));
        // A rename is expected to change the products' category field while leaving their codes
        // alone. A rename to an existing name that differs only in case is refused.
        store.renameCategory(store.category("General").id, "Almacén");
        assertEquals("Almacén", store.getProduct(1).category);
        assertEquals("GEN-007", store.getProduct(1).code);
        assertEquals("Nombre de categoría ya utilizado.", message(() -> store.renameCategory(store.category("Almacén").id, "bebidas")));
    }

    @Test public void productCodesAndStockFollowTheLots() {
        Store.Product p = product("GEN-001", "Arroz", 3, 10);
        assertEquals("Ese código ya pertenece a otro producto.", message(() -> product("gen-001", "Otro", 0, 1)));
        // Raising stock from 3 to 8 at cost 12 is expected to add a lot of 5 at 12 beside the
        // first 3 at 10. Selling 7 then costs 3×10 + 4×12 = 78.
        p.stock = 8; p.cost = 12; store.saveProduct(p);
        assertEquals(3 * 10 + 4 * 12, store.previewFifoCost(p.id, 7).cost, 0.001);
        // Lowering stock to 4 leaves 48 for 4 units, which is 4×12. So the reduction is expected
        // to remove units from the oldest lot first, and asking for 5 fails for lack of lots.
        p.stock = 4; store.saveProduct(p);
        assertEquals(48.0, store.previewFifoCost(p.id, 4).cost, 0.001);
        assertEquals("No hay suficientes lotes para evaluar la venta.", message(() -> store.previewFifoCost(p.id, 5)));
        p.baseUnit = "caja";
        // A change of baseUnit is expected to be refused, leaving both the stored unit and the
        // stock as they were.
        assertTrue(message(() -> store.saveProduct(p)).startsWith("Para cambiar la unidad de control"));
        assertEquals("unidad", store.getProduct(p.id).baseUnit);
        assertEquals(4, store.getProduct(p.id).stock);
    }

    @Test public void clientsNeedANameAndDocumentsKeepTheirCopy() {
        Store.Client c = new Store.Client(); c.name = " "; c.phone = ""; c.address = ""; c.tax = "";
        // A name of only spaces counts as empty.
        assertEquals("Escribí el nombre del cliente.", message(() -> store.saveClient(c)));
        c.name = "Ana"; c.address = "Calle 1"; store.saveClient(c);
        Store.Doc draft = store.active(Store.RETAIL);
        store.assignClient(draft.id, c);
        // Editing Ana after the assignment updates the same client row rather than adding one. The
        // draft keeps the address it copied when she was assigned, and assigning null clears its
        // client name to an empty string.
        c.address = "Calle 2"; store.saveClient(c);
        assertEquals(1, store.clients().size());
        assertEquals("Calle 1", store.getDoc(draft.id).clientAddress);
        store.assignClient(draft.id, null);
        assertEquals("", store.getDoc(draft.id).clientName);
    }

    @Test public void draftsLimitStockApplyDiscountsInRetailAndKeepOneActivePerMode() {
        Store.Product p = product("GEN-001", "Arroz", 10, 5);
        Store.Doc retail = store.active(Store.RETAIL);
        store.addQuantity(retail.id, p.id, 7);
        // Seven of ten units already in the draft leave room for three, so adding 4 is refused. A
        // quantity change is checked against total stock, so 11 is refused.
        assertEquals("Stock disponible: 10. Ya hay 7 en el pedido.", message(() -> store.addQuantity(retail.id, p.id, 4)));
        assertEquals("Cantidad superior al stock. Disponibles: 10", message(() -> store.changeQuantity(retail.id, p.id, 11)));
        // P10 is expected to take ten percent: 7 units at retail 10 make 70, less 7 gives 63.
        store.setDiscount(retail.id, "P10");
        assertEquals(63.0, store.getDoc(retail.id).total(), 0.001);
        Store.Doc wholesale = store.active(Store.WHOLESALE);
        store.addProduct(wholesale.id, p.id);
        // The wholesale total stays 8, the wholesale price of one unit, so the BS5 discount is
        // expected to have no effect in wholesale mode.
        store.setDiscount(wholesale.id, "BS5");
        assertEquals(8.0, store.getDoc(wholesale.id).total(), 0.001);
        // Quantity 0 is expected to remove the line rather than keep it at zero.
        store.changeQuantity(wholesale.id, p.id, 0);
        assertTrue(store.getDoc(wholesale.id).lines.isEmpty());
        // Parking makes active open a new retail draft. Resuming the old draft makes it active
        // again and parks the fresh one, leaving exactly one parked draft.
        store.park(retail.id);
        Store.Doc fresh = store.active(Store.RETAIL);
        assertNotEquals(retail.id, fresh.id);
        store.addProduct(fresh.id, p.id);
        store.resume(retail.id);
        assertEquals(retail.id, store.active(Store.RETAIL).id);
        assertEquals(1, store.parked().size());
        assertEquals(fresh.id, store.parked().get(0).id);
    }

    /** A PROFORMA row of 1000 cents for the ledger to register a plan against. */
    long sale() {
        SQLiteDatabase d = store.getWritableDatabase();
        ContentValues doc = new ContentValues();
        doc.put("number", "PRO-0009"); doc.put("type", Store.SALE); doc.put("mode", Store.RETAIL);
        // created and updated are fixed at 1 rather than the clock. No lines are inserted, so the
        // only amount involved is the 1000 cents that register passes.
        doc.put("created", 1L); doc.put("updated", 1L);
        return d.insertOrThrow("docs", null, doc);
    }

    /**
     * Each call inserts its own doc row, registers the plan against it for 1000 cents and returns
     * the refusal message.
     */
    String register(CreditLedger.Plan plan) {
        long id = sale();
        return message(() -> CreditLedger.register(store.getWritableDatabase(), id, 1000, plan));
    }

    @Test public void paymentPlansMustAddUpAndSplitCombinedPayments() {
        CreditLedger.Plan credit = new CreditLedger.Plan();
        credit.initialCents = 200; credit.method = CreditLedger.CASH;
        credit.dues.add(new CreditLedger.Due(CreditLedger.tomorrow(), 700));
        // 200 down plus one due of 700 makes 900, not 1000.
        assertEquals("Las cuotas deben sumar exactamente el saldo a crédito.", register(credit));
        // A due of 100 in front brings the sum to 1000, but it places the day after tomorrow ahead
        // of tomorrow, so the order check fails.
        credit.dues.add(0, new CreditLedger.Due(CreditLedger.dayAfterTomorrow(), 100));
        assertEquals("Las fechas de pago deben estar en orden y no ser anteriores a hoy.", register(credit));
        CreditLedger.Plan cash = new CreditLedger.Plan();
        // mixedParts is indexed by payment method. A single part of 1000 is refused for using only
        // one method, and 600 + 300 is refused for summing to 900.
        cash.mode = CreditLedger.PAID; cash.method = CreditLedger.MIXED; cash.initialCents = 1000; cash.mixedParts[0] = 1000;
        assertEquals("El pago combinado requiere al menos dos medios y debe sumar exactamente el importe recibido.", register(cash));
        cash.mixedParts[0] = 600; cash.mixedParts[2] = 300;
        assertEquals("El pago combinado requiere al menos dos medios y debe sumar exactamente el importe recibido.", register(cash));
        cash.mixedParts[2] = 400;
        long id = sale();
        CreditLedger.register(store.getWritableDatabase(), id, 1000, cash);
        // The accepted 600 + 400 plan is expected to produce a breakdown whose parts are joined by
        // " + ". The second part names transfer at 4.00, that is 400 cents from index 2.
        assertEquals("TRANSFERENCIA Bs 4.00", CreditLedger.paymentBreakdown(store, CreditLedger.payments(store, id).get(0).id).split(" \\+ ")[1]);
        CreditLedger.Plan unpaid = new CreditLedger.Plan();
        // A PAID plan that receives only 500 of 1000 is refused.
        unpaid.mode = CreditLedger.PAID; unpaid.initialCents = 500;
        assertEquals("Una venta de contado debe quedar pagada completamente.", register(unpaid));
    }

    @Test public void everyGatedCallStopsOnTheLicence() {
        // While the licence still needs validation, each gated call is expected to throw with
        // exactly the status description. Afterwards stock is still 10 and the draft keeps its
        // line, so refused calls leave data unchanged.
        String licence = CommercialLicense.status(RuntimeEnvironment.getApplication()).description;
        assertTrue(CommercialLicense.status(RuntimeEnvironment.getApplication()).needsValidation);
        Store.Product p = product("GEN-001", "Arroz", 10, 5);
        Store.Doc draft = store.active(Store.RETAIL);
        store.addProduct(draft.id, p.id);
        assertEquals(licence, message(() -> store.finalizeDraft(draft.id, Store.QUOTE)));
        assertEquals(licence, message(() -> store.finalizeDraft(draft.id, Store.SALE, new CreditLedger.Plan())));
        assertEquals(licence, message(() -> CreditLedger.addPayment(store, 1, 100, CreditLedger.CASH)));
        assertEquals(licence, message(() -> store.registerPurchase("", "", "", "", Collections.emptyList(), "")));
        assertEquals(licence, message(() -> store.registerExpense(Store.EXPENSE, "", "Luz", 100, Store.BUSINESS_CASH)));
        assertEquals(licence, message(() -> store.saveQuoteEdit(draft.id)));
        assertEquals(licence, message(() -> store.convertQuote(draft.id, 0, null)));
        assertEquals(10, store.getProduct(p.id).stock);
        assertFalse(store.getDoc(draft.id).lines.isEmpty());
    }
}
