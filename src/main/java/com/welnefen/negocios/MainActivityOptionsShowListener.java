package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * When the dialog is shown, this forwards the captured dialog, price input, edit flag, group, old
 * selection, labels, ids and amount input to MainActivity.
 */
public final class MainActivityOptionsShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final EditText finalAmountInput;
    public final boolean finalCanEditPrice;
    public final AlertDialog finalDialog;
    public final int[] finalIds;
    public final String[] finalLabels;
    public final String finalOldSelection;
    public final EditText finalPriceInput;
    public final RadioGroup finalSelectionGroup;

    /**
     * labels and ids are held by reference and passed on in this constructor order, not field
     * order.
     */
    public MainActivityOptionsShowListener(MainActivity activity, AlertDialog dialog, EditText priceInput, boolean canEditPrice, RadioGroup selectionGroup, String oldSelection, String[] labels, int[] ids, EditText amountInput) {
        this.activity = activity;
        this.finalDialog = dialog;
        this.finalPriceInput = priceInput;
        this.finalCanEditPrice = canEditPrice;
        this.finalSelectionGroup = selectionGroup;
        this.finalOldSelection = oldSelection;
        this.finalLabels = labels;
        this.finalIds = ids;
        this.finalAmountInput = amountInput;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$3cDSC5oiOd6zDufPCham31twZTg(this.activity, this.finalDialog, this.finalPriceInput, this.finalCanEditPrice, this.finalSelectionGroup, this.finalOldSelection, this.finalLabels, this.finalIds, this.finalAmountInput, dialogInterface);
    }
}
