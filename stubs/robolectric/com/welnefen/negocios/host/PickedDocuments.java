// Host stand-in for the system document picker's provider: the picker hands the app content:// URIs
// that tell a file's display name and type, which file:// URIs do not. Register it under Robolectric
// with Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY) and answer
// a picker intent with uri(file). It serves the file read-only.
package com.welnefen.negocios.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public final class PickedDocuments extends ContentProvider {
    public static final String AUTHORITY = "host.documents";

    public static Uri uri(File file) { return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build(); }

    private static File file(Uri uri) { return new File(uri.getPath()); }

    @Override public boolean onCreate() { return true; }

    /**
     * Selection, arguments and sort are ignored, and there is always exactly one row; any column
     * other than display name and size comes back null, whereas a documents provider also fills
     * columns such as the MIME type.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file(uri).getName() : OpenableColumns.SIZE.equals(columns[i]) ? file(uri).length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = file(uri).getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    /**
     * The mode is ignored, so the file always opens read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
