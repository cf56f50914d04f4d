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

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The latest dialog still showing, or null. */
    Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    View root() { return dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView(); }

    String screen() { return texts(activity.getWindow().getDecorView()); }

    String shown() { ShadowLooper.idleMainLooper(); return texts(root()); }

    <T extends View> T find(String text) {
        for (View view : all(root())) {
            if (!(view instanceof TextView) || !view.isShown()) continue;
            TextView t = (TextView) view;
            if (view instanceof EditText ? String.valueOf(t.getHint()).startsWith(text) : t.getText().toString().startsWith(text)) {
                @SuppressWarnings("unchecked") T found = (T) view;
                return found;
            }
        }
        throw new AssertionError("No se ve «" + text + "» en:\n" + texts(root()));
    }

    Ui click(String text) { find(text).performClick(); ShadowLooper.idleMainLooper(); return this; }

    Ui type(String hint, String value) { ((EditText) find(hint)).setText(value); return this; }

    Ui ok() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }
}
