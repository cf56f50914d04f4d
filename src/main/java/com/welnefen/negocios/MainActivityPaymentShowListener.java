package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * When the payment dialog is shown, this hands the captured dialog, inputs, editor and account to
 * MainActivity, followed by the dialog interface.
 */
public final class MainActivityPaymentShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog finalDialog;
    public final MainActivity.MixedPaymentEditor finalEditor;
    public final RadioGroup finalMethodGroup;
    public final EditText finalNoteInput;
    public final CreditLedger.Account finalSelectedAccount;

    /**
     * Arguments are passed on in this constructor order, which differs from the field order.
     */
    public MainActivityPaymentShowListener(MainActivity activity, android.app.AlertDialog dialog, android.widget.EditText noteInput, android.widget.RadioGroup methodGroup, MainActivity.MixedPaymentEditor editor, CreditLedger.Account selectedAccount) {
        this.activity = activity;
        this.finalDialog = dialog;
        this.finalNoteInput = noteInput;
        this.finalMethodGroup = methodGroup;
        this.finalEditor = editor;
        this.finalSelectedAccount = selectedAccount;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$XsgPo9bxlFhjywdP1rXFxwq2wZc(this.activity, this.finalDialog, this.finalNoteInput, this.finalMethodGroup, this.finalEditor, this.finalSelectedAccount, dialogInterface);
    }
}
