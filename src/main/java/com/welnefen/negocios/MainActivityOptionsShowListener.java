/*
 * Dialog show listener that captures a dialog, two inputs, a radio group, a flag and two arrays.
 * When the dialog is shown, it hands them, with the shown DialogInterface, to
 * MainActivity.onLineOptionsShow.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

public final class MainActivityOptionsShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final EditText amountInput;
    /**
     * A plain boolean copied at construction, so it cannot change for this dialog afterwards.
     */
    public final boolean canEditPrice;
    public final AlertDialog dialog;
    /**
     * ids and labels are held by reference rather than copied, so writes to these arrays elsewhere
     * reach the handler.
     */
    public final int[] ids;
    public final String[] labels;
    public final String oldSelection;
    public final EditText priceInput;
    public final RadioGroup selectionGroup;

    public MainActivityOptionsShowListener(MainActivity activity, AlertDialog dialog, EditText priceInput, boolean canEditPrice, RadioGroup selectionGroup, String oldSelection, String[] labels, int[] ids, EditText amountInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.priceInput = priceInput;
        this.canEditPrice = canEditPrice;
        this.selectionGroup = selectionGroup;
        this.oldSelection = oldSelection;
        this.labels = labels;
        this.ids = ids;
        this.amountInput = amountInput;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onLineOptionsShow(this.activity, this.dialog, this.priceInput, this.canEditPrice, this.selectionGroup, this.oldSelection, this.labels, this.ids, this.amountInput, dialogInterface);
    }
}
