package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Each click forwards both captured products, the previous pricing array, nine text inputs and the
 * dialog to MainActivity, followed by the clicked view.
 */
public final class MainActivityProductEditClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog finalDialog;
    public final EditText finalEditCode;
    public final EditText finalEditCost;
    public final EditText finalEditMax;
    public final EditText finalEditMin;
    public final EditText finalEditName;
    public final EditText finalEditNote;
    public final EditText finalEditPrice;
    public final EditText finalEditStock;
    public final EditText finalEditTags;
    public final Store.Product finalOtherEditing;
    public final String[] finalPreviousPricing;
    public final Store.Product finalProductEditing;

    /**
     * Arguments reach the handler in this constructor order, which differs from the alphabetical
     * field order. previousPricing is held by reference, so later writes to it are seen.
     */
    public MainActivityProductEditClickListener(MainActivity activity, Store.Product productEditing, Store.Product otherEditing, String[] previousPricing, EditText editCode, EditText editName, EditText editCost, EditText editPrice, EditText editStock, EditText editMin, EditText editMax, EditText editTags, EditText editNote, AlertDialog dialog) {
        this.activity = activity;
        this.finalProductEditing = productEditing;
        this.finalOtherEditing = otherEditing;
        this.finalPreviousPricing = previousPricing;
        this.finalEditCode = editCode;
        this.finalEditName = editName;
        this.finalEditCost = editCost;
        this.finalEditPrice = editPrice;
        this.finalEditStock = editStock;
        this.finalEditMin = editMin;
        this.finalEditMax = editMax;
        this.finalEditTags = editTags;
        this.finalEditNote = editNote;
        this.finalDialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$UQIFQTE1Kz8UrgX3gIYf22Exsy0(this.activity, this.finalProductEditing, this.finalOtherEditing, this.finalPreviousPricing, this.finalEditCode, this.finalEditName, this.finalEditCost, this.finalEditPrice, this.finalEditStock, this.finalEditMin, this.finalEditMax, this.finalEditTags, this.finalEditNote, this.finalDialog, view);
    }
}
