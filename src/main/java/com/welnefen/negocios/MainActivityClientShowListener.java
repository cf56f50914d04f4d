package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * When the client dialog appears, this forwards the captured dialog, client, four inputs and doc
 * to MainActivity, followed by the dialog interface.
 */
public final class MainActivityClientShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final Store.Doc finalClientDoc;
    public final Store.Client finalClientEditing;
    public final EditText finalClientEmailInput;
    public final EditText finalClientNameInput;
    public final EditText finalClientNoteInput;
    public final AlertDialog finalClientPhoneDialog;
    public final EditText finalClientPhoneInput;

    /**
     * Values are forwarded in constructor order, not field declaration order, and the handler
     * relies on that order.
     */
    public MainActivityClientShowListener(MainActivity activity, AlertDialog clientPhoneDialog, Store.Client clientEditing, EditText clientNameInput, EditText clientPhoneInput, EditText clientEmailInput, EditText clientNoteInput, Store.Doc clientDoc) {
        this.activity = activity;
        this.finalClientPhoneDialog = clientPhoneDialog;
        this.finalClientEditing = clientEditing;
        this.finalClientNameInput = clientNameInput;
        this.finalClientPhoneInput = clientPhoneInput;
        this.finalClientEmailInput = clientEmailInput;
        this.finalClientNoteInput = clientNoteInput;
        this.finalClientDoc = clientDoc;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$03Vj3E_dcvtG2I_t7tfPjDbtXn4(this.activity, this.finalClientPhoneDialog, this.finalClientEditing, this.finalClientNameInput, this.finalClientPhoneInput, this.finalClientEmailInput, this.finalClientNoteInput, this.finalClientDoc, dialogInterface);
    }
}
