package com.welnefen.negocios;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Each click forwards the captured input, image value, start time, product and dialog to
 * MainActivity, followed by the clicked view.
 */
public final class MainActivityProductClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog finalDialog;
    public final Store.Product finalEditing;
    public final int finalImage;
    public final EditText finalImageDataInput;
    public final long finalStartedAt;

    /**
     * The order passed on is this constructor order.
     */
    public MainActivityProductClickListener(MainActivity activity, EditText imageDataInput, int image, long startedAt, Store.Product editing, AlertDialog dialog) {
        this.activity = activity;
        this.finalImageDataInput = imageDataInput;
        this.finalImage = image;
        this.finalStartedAt = startedAt;
        this.finalEditing = editing;
        this.finalDialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$oX309LA_bK7S3qa3CXUIqdNJIYA(this.activity, this.finalImageDataInput, this.finalImage, this.finalStartedAt, this.finalEditing, this.finalDialog, view);
    }
}
