/*
 * Runnable that, each time it runs, calls MainActivity.onDueRowRemove with the edit list, one
 * DueEdit, its row layout, the parent layout and a Runnable, all fixed at construction.
 */
package com.welnefen.negocios;

import android.widget.LinearLayout;

import java.util.List;

public final class MainActivityDueRowRunnable implements Runnable {
    public final MainActivity.DueEdit due;
    public final List dueEdits;
    public final Runnable empty;
    public final LinearLayout list;
    public final LinearLayout rowLayout;

    public MainActivityDueRowRunnable(List dueEdits, MainActivity.DueEdit due, LinearLayout rowLayout, LinearLayout list, Runnable empty) {
        this.dueEdits = dueEdits;
        this.due = due;
        this.rowLayout = rowLayout;
        this.list = list;
        this.empty = empty;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Keeps no state between runs, so running it twice repeats the call with the same
        // arguments.
        MainActivity.onDueRowRemove(this.dueEdits, this.due, this.rowLayout, this.list, this.empty);
    }
}
