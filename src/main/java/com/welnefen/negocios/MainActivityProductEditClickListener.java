/*
 * Click listener that captures two products, a string array, nine input fields and a dialog. On
 * each click it forwards them, with the clicked view, to MainActivity.onProductSaveClick, in the
 * constructor's argument order.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MainActivityProductEditClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText editCode;
    public final EditText editCost;
    public final EditText editMax;
    public final EditText editMin;
    public final EditText editName;
    public final EditText editNote;
    public final EditText editPrice;
    public final EditText editStock;
    public final EditText editTags;
    public final Store.Product otherEditing;
    /**
     * Held by reference, so values written into the array after construction, or by the handler
     * during one click, are seen by later clicks.
     */
    public final String[] previousPricing;
    public final Store.Product productEditing;

    /**
     * The two Store.Product arguments share a type, so swapping them here compiles without error.
     * Keep the order identical to the forwarding call below.
     */
    public MainActivityProductEditClickListener(MainActivity activity, Store.Product productEditing, Store.Product otherEditing, String[] previousPricing, EditText editCode, EditText editName, EditText editCost, EditText editPrice, EditText editStock, EditText editMin, EditText editMax, EditText editTags, EditText editNote, AlertDialog dialog) {
        this.activity = activity;
        this.productEditing = productEditing;
        this.otherEditing = otherEditing;
        this.previousPricing = previousPricing;
        this.editCode = editCode;
        this.editName = editName;
        this.editCost = editCost;
        this.editPrice = editPrice;
        this.editStock = editStock;
        this.editMin = editMin;
        this.editMax = editMax;
        this.editTags = editTags;
        this.editNote = editNote;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onProductSaveClick(this.activity, this.productEditing, this.otherEditing, this.previousPricing, this.editCode, this.editName, this.editCost, this.editPrice, this.editStock, this.editMin, this.editMax, this.editTags, this.editNote, this.dialog, view);
    }
}
