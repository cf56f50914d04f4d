package com.welnefen.negocios;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Each selection change passes the values captured at creation, then the group and the checked id,
 * to MainActivity.
 */
public final class MainActivityCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;
    public final LinearLayout finalRowsLayout;
    public final long finalSaleAtMillis;
    public final RadioButton finalSplitMethod;
    public final LinearLayout finalSplitRow;
    public final List finalSplitRows;
    public final Runnable[] finalSplitVisibility;
    public final EditText finalTotalInput;

    /**
     * Values are forwarded in constructor order, not field order, and the handler's parameters
     * rely on that order. The list and the Runnable array are held by reference, so later changes
     * to them are seen.
     */
    public MainActivityCheckedChangeListener(MainActivity activity, android.widget.RadioButton splitMethod, android.widget.LinearLayout splitRow, android.widget.LinearLayout rowsLayout, android.widget.EditText totalInput, java.util.List splitRows, long saleAtMillis, java.lang.Runnable[] splitVisibility) {
        this.activity = activity;
        this.finalSplitMethod = splitMethod;
        this.finalSplitRow = splitRow;
        this.finalRowsLayout = rowsLayout;
        this.finalTotalInput = totalInput;
        this.finalSplitRows = splitRows;
        this.finalSaleAtMillis = saleAtMillis;
        this.finalSplitVisibility = splitVisibility;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        MainActivity.$r8$lambda$GvmpHD_H7EwCbjbhdJqhD_MZki0(this.activity, this.finalSplitMethod, this.finalSplitRow, this.finalRowsLayout, this.finalTotalInput, this.finalSplitRows, this.finalSaleAtMillis, this.finalSplitVisibility, radioGroup, i);
    }
}
