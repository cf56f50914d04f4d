/*
 * Finds and operates views as a tester would, by visible text or field hint, inside the newest
 * dialog still showing or else in the activity's window. all flattens a view tree depth-first, and
 * texts joins the text of shown TextViews one per line. find, field, click, type, await and ok
 * build on these two. After a click or OK the main looper is idled, so posted work and new dialogs
 * appear before the next lookup.
 */
package com.welnefen.negocios;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user: finds views by their text or hint in the open dialog or the screen. */
final class Ui {
    private final MainActivity activity;

    Ui(MainActivity activity) { this.activity = activity; }

    /**
     * An EditText is a TextView, so typed field text is listed too. Views for which isShown is
     * false, including those under a hidden parent, are left out.
     */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /**
     * Lists each parent before its children, in child order, so find picks the first match in
     * layout order.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The latest dialog still showing, or null. */
    Dialog dialog() {
        // The list may still hold dismissed dialogs, hence the walk back from the newest with an
        // isShowing check.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * Lookups target the open dialog whenever there is one, so text on the screen behind it cannot
     * be found or clicked.
     */
    View root() { return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView(); }

    /**
     * screen always reads the activity window, even when a dialog is open. shown reads the dialog
     * if there is one, after idling the looper so pending posts have run.
     */
    String screen() { return texts(activity.getWindow().getDecorView()); }

    String shown() { ShadowLooper.idleMainLooper(); return texts(root()); }

    /** A button or text whose text is this (else starts with it), or a field whose hint starts with it. */
    <T extends View> T find(String text) {
        // Two passes, so an exact match anywhere beats a prefix match earlier in the tree. For an
        // EditText the hint is compared instead of the typed text, and String.valueOf turns a
        // missing hint into "null".
        for (boolean exact : new boolean[]{true, false}) for (View view : all(root())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            TextView t = (TextView) view;
            String seen = view instanceof EditText ? String.valueOf(t.getHint()) : t.getText().toString();
            if (exact ? seen.equals(text) : seen.startsWith(text)) {
                @SuppressWarnings("unchecked") T found = (T) view;
                return found;
            }
        }
        throw new AssertionError("No se ve «" + text + "» en:\n" + texts(root()));
    }

    /**
     * performClick runs the listener at once, and idling then runs whatever that listener posted.
     */
    Ui click(String text) { find(text).performClick(); ShadowLooper.idleMainLooper(); return this; }

    /**
     * Unlike find, this matches only EditTexts and only by hint prefix.
     */
    EditText field(String hint) {
        for (View view : all(root()))
            if (view instanceof EditText && view.isShown() && String.valueOf(((EditText) view).getHint()).startsWith(hint)) return (EditText) view;
        throw new AssertionError("No hay campo «" + hint + "» en:\n" + texts(root()));
    }

    /** Waits for work off the main thread until the text shows. */
    String await(String text) throws InterruptedException {
        // Up to 300 tries 50 ms apart, about 15 seconds in all. Each try idles the main looper so
        // that results posted by background work get shown.
        for (int i = 0; i < 300; i++) {
            String shown = shown();
            if (shown.contains(text)) return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("No llegó «" + text + "»:\n" + shown());
    }

    Ui type(String hint, String value) { field(hint).setText(value); return this; }

    /**
     * Presses the positive button of the newest showing dialog, which must be an AlertDialog, then
     * idles the looper.
     */
    Ui ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }
}
