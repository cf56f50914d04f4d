/*
 * Dialog show listener that captures a dialog, a note input, a radio group, a MixedPaymentEditor
 * and an account. When the dialog is shown, it hands them, with the shown DialogInterface, to
 * MainActivity.onPaymentDialogShow.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

public final class MainActivityPaymentShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final MainActivity.MixedPaymentEditor editor;
    public final RadioGroup methodGroup;
    public final EditText noteInput;
    /**
     * The account reference is fixed at construction; switching it later requires building a new
     * listener.
     */
    public final CreditLedger.Account selectedAccount;

    public MainActivityPaymentShowListener(MainActivity activity, AlertDialog dialog, EditText noteInput, RadioGroup methodGroup, MainActivity.MixedPaymentEditor editor, CreditLedger.Account selectedAccount) {
        this.activity = activity;
        this.dialog = dialog;
        this.noteInput = noteInput;
        this.methodGroup = methodGroup;
        this.editor = editor;
        this.selectedAccount = selectedAccount;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onPaymentDialogShow(this.activity, this.dialog, this.noteInput, this.methodGroup, this.editor, this.selectedAccount, dialogInterface);
    }
}
