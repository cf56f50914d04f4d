/*
 * Click listener that captures a product array, an autocomplete input, three numeric inputs and a
 * dialog. On each click it forwards them, with the clicked view, to
 * MainActivity.onPurchaseRowAddClick.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

public final class MainActivityProductsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog adjust;
    /**
     * The array is shared by reference, so a product stored into it after construction is what the
     * handler receives.
     */
    public final Store.Product[] found;
    public final AutoCompleteTextView productInput;
    public final EditText quantityInput;
    public final EditText unitTotalInput;
    public final EditText unitsInput;

    public MainActivityProductsClickListener(MainActivity activity, Store.Product[] found, AutoCompleteTextView productInput, EditText unitsInput, EditText quantityInput, EditText unitTotalInput, AlertDialog adjust) {
        this.activity = activity;
        this.found = found;
        this.productInput = productInput;
        this.unitsInput = unitsInput;
        this.quantityInput = quantityInput;
        this.unitTotalInput = unitTotalInput;
        this.adjust = adjust;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The listener keeps no state of its own between clicks; any changes happen in the views
        // and the shared array it passes along.
        MainActivity.onPurchaseRowAddClick(this.activity, this.found, this.productInput, this.unitsInput, this.quantityInput, this.unitTotalInput, this.adjust, view);
    }
}
