package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

/**
 * Each click forwards the captured array, inputs and dialog to MainActivity, followed by the
 * clicked view.
 */
public final class MainActivityProductsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog finalAdjust;
    public final Store.Product[] finalFound;
    public final AutoCompleteTextView finalProductInput;
    public final EditText finalQuantityInput;
    public final EditText finalUnitTotalInput;
    public final EditText finalUnitsInput;

    /**
     * The found array is held by reference, so whatever is stored in it after construction is what
     * the handler receives.
     */
    public MainActivityProductsClickListener(MainActivity activity, Store.Product[] found, AutoCompleteTextView productInput, EditText unitsInput, EditText quantityInput, EditText unitTotalInput, AlertDialog adjust) {
        this.activity = activity;
        this.finalFound = found;
        this.finalProductInput = productInput;
        this.finalUnitsInput = unitsInput;
        this.finalQuantityInput = quantityInput;
        this.finalUnitTotalInput = unitTotalInput;
        this.finalAdjust = adjust;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$hiD1WLUTdwveVNDMST1PhGNfFjQ(this.activity, this.finalFound, this.finalProductInput, this.finalUnitsInput, this.finalQuantityInput, this.finalUnitTotalInput, this.finalAdjust, view);
    }
}
