/*
 * Radio-group listener that captures an activity, several views, a list, a timestamp and a
 * Runnable array at construction. On every selection change it forwards them, together with the
 * group and the checked id, to MainActivity.onPlanChoiceChanged.
 */
package com.welnefen.negocios;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public final class MainActivityCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;
    public final LinearLayout rowsLayout;
    /**
     * Fixed when the listener is built, so later changes to the caller's variable are not seen.
     */
    public final long saleAtMillis;
    public final RadioButton splitMethod;
    public final LinearLayout splitRow;
    public final List splitRows;
    /**
     * The array and the list are held by reference, so entries stored into them after construction
     * are visible when the handler runs.
     */
    public final Runnable[] splitVisibility;
    public final EditText totalInput;

    public MainActivityCheckedChangeListener(MainActivity activity, RadioButton splitMethod, LinearLayout splitRow, LinearLayout rowsLayout, EditText totalInput, List splitRows, long saleAtMillis, Runnable[] splitVisibility) {
        this.activity = activity;
        this.splitMethod = splitMethod;
        this.splitRow = splitRow;
        this.rowsLayout = rowsLayout;
        this.totalInput = totalInput;
        this.splitRows = splitRows;
        this.saleAtMillis = saleAtMillis;
        this.splitVisibility = splitVisibility;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        MainActivity.onPlanChoiceChanged(this.activity, this.splitMethod, this.splitRow, this.rowsLayout, this.totalInput, this.splitRows, this.saleAtMillis, this.splitVisibility, radioGroup, checkedId);
    }
}
