/*
 * Dialog show listener that stores the dialog, two Store objects and four input fields given to
 * its constructor. When the dialog is shown, it passes them, plus the shown DialogInterface, to
 * MainActivity.onClientDialogShow.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivityClientShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final Store.Doc clientDoc;
    public final Store.Client clientEditing;
    public final EditText clientEmailInput;
    public final EditText clientNameInput;
    public final EditText clientNoteInput;
    public final AlertDialog clientPhoneDialog;
    public final EditText clientPhoneInput;

    /**
     * Field order differs from argument order, and the forwarding call follows the constructor's
     * order. Keep both in step when adding a value.
     */
    public MainActivityClientShowListener(MainActivity activity, AlertDialog clientPhoneDialog, Store.Client clientEditing, EditText clientNameInput, EditText clientPhoneInput, EditText clientEmailInput, EditText clientNoteInput, Store.Doc clientDoc) {
        this.activity = activity;
        this.clientPhoneDialog = clientPhoneDialog;
        this.clientEditing = clientEditing;
        this.clientNameInput = clientNameInput;
        this.clientPhoneInput = clientPhoneInput;
        this.clientEmailInput = clientEmailInput;
        this.clientNoteInput = clientNoteInput;
        this.clientDoc = clientDoc;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onClientDialogShow(this.activity, this.clientPhoneDialog, this.clientEditing, this.clientNameInput, this.clientPhoneInput, this.clientEmailInput, this.clientNoteInput, this.clientDoc, dialogInterface);
    }
}
