/*
 * Click listener that captures an input, an int, a long, a product and a dialog. On each click it
 * forwards them, with the clicked view, to MainActivity.onProductPhotoClick.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MainActivityProductClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Store.Product editing;
    public final int image;
    public final EditText imageDataInput;
    /**
     * Captured once, so every click on this listener passes the same value.
     */
    public final long startedAt;

    public MainActivityProductClickListener(MainActivity activity, EditText imageDataInput, int image, long startedAt, Store.Product editing, AlertDialog dialog) {
        this.activity = activity;
        this.imageDataInput = imageDataInput;
        this.image = image;
        this.startedAt = startedAt;
        this.editing = editing;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.onProductPhotoClick(this.activity, this.imageDataInput, this.image, this.startedAt, this.editing, this.dialog, view);
    }
}
