/*
 * Serves read-only content URIs for the app's generated documents and purchase receipts.
 * Single-segment URIs map to PDFs in the private filesDir/pdf folder, and only names matching a
 * fixed set of patterns are accepted. Two-segment "compras" URIs are resolved through
 * PurchaseFiles. uri and receiptUri build the URIs that getFile later resolves, and openFile and
 * query both go through getFile. Insert, update and delete are rejected.
 */
package com.welnefen.negocios;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Expone documentos y comprobantes privados sin usar FileProvider. */
public final class PdfContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.welnefen.negocios.pdf";
    public static Uri uri(File f) { return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(f.getName()).build(); }
    /**
     * Produces the two-segment form compras/<name>, which getFile hands to PurchaseFiles instead
     * of the pdf folder.
     */
    public static Uri receiptUri(File f) { return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("compras").appendPath(f.getName()).build(); }
    /**
     * Files are resolved on every call, so there is nothing to prepare here.
     */
    @Override public boolean onCreate() { return true; }
    private File getFile(Uri uri) throws FileNotFoundException {
        if (uri == null) throw new FileNotFoundException();
        if (uri.getPathSegments().size() == 2 && "compras".equals(uri.getPathSegments().get(0))) {
            // Any exception from the lookup, or a path that is not a regular file, ends in the
            // same FileNotFoundException.
            try { File file = PurchaseFiles.file(getContext(), uri.getLastPathSegment()); if (file.isFile()) return file; } catch (Exception ignored) {}
            throw new FileNotFoundException("Comprobante no encontrado");
        }
        if (uri.getPathSegments().size() != 1) throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        // Names outside the five patterns are refused before touching the disk; e.g. PRO-123.pdf
        // fails because at least four digits are required.
        if (name == null || !(name.matches("(?:COT|PRO)-[0-9]{4,}\\.pdf") || name.matches("CATALOGO-[0-9]{10,}\\.pdf") || name.matches("GANANCIAS-[0-9]{13}\\.pdf") || name.matches("Abono_PRO-[0-9]{4,}_[0-9]+\\.pdf") || name.matches("Informe_Cobros_[0-9]{8}_[0-9]{4}\\.pdf"))) throw new FileNotFoundException();
        File dir = new File(getContext().getFilesDir(), "pdf");
        File file = new File(dir, name);
        try {
            // Comparing canonical paths refuses a name that resolves, for example through a link,
            // to a location other than the pdf folder itself.
            if (!file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) throw new FileNotFoundException();
        } catch (IOException error) { throw new FileNotFoundException(error.getMessage()); }
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r"; "rw", "w" or "rt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Solo lectura");
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Any two-segment URI takes its MIME type from PurchaseFiles.mime. Everything else reports PDF
     * without checking that the file exists.
     */
    @Override public String getType(Uri uri) { return uri != null && uri.getPathSegments().size() == 2 ? PurchaseFiles.mime(uri.getLastPathSegment()) : "application/pdf"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            // A URI that getFile rejects makes query return null rather than an empty cursor.
            File file = getFile(uri);
            // A null projection defaults to the two OpenableColumns that callers typically read
            // for a name and size.
            String[] columns = projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Requested columns other than DISPLAY_NAME and SIZE stay null in the single row.
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    /**
     * The provider only reads existing files; all write operations throw.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
