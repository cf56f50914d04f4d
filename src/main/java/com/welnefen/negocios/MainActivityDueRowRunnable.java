package com.welnefen.negocios;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Running this hands the captured list, entry, row, container and fallback runnable to
 * MainActivity. No activity is captured.
 */
public final class MainActivityDueRowRunnable implements Runnable {
    public final MainActivity.DueEdit finalDue;
    public final List finalDueEdits;
    public final Runnable finalEmpty;
    public final LinearLayout finalList;
    public final LinearLayout finalRowLayout;

    /**
     * These values are passed on in this constructor order.
     */
    public MainActivityDueRowRunnable(java.util.List dueEdits, MainActivity.DueEdit due, android.widget.LinearLayout rowLayout, android.widget.LinearLayout list, java.lang.Runnable empty) {
        this.finalDueEdits = dueEdits;
        this.finalDue = due;
        this.finalRowLayout = rowLayout;
        this.finalList = list;
        this.finalEmpty = empty;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity._lambda$addDueRow$82(this.finalDueEdits, this.finalDue, this.finalRowLayout, this.finalList, this.finalEmpty);
    }
}
