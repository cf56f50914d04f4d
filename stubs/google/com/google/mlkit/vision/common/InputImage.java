// Stand-in for ML Kit's InputImage: the picture to read, as a Bitmap or as a file behind a Uri.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public final class InputImage {
    final Bitmap bitmap;
    final Context context;
    final Uri uri;

    private InputImage(Bitmap bitmap, Context context, Uri uri) {
        this.bitmap = bitmap;
        this.context = context;
        this.uri = uri;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap, null, null); }

    public static InputImage fromFilePath(Context context, Uri uri) { return new InputImage(null, context, uri); }

    /** Writes the picture to a file that tesseract can read. */
    public void writeTo(java.io.File file) throws java.io.IOException {
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            if (bitmap != null) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new java.io.IOException("No se pudo preparar la imagen.");
                return;
            }
            try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new java.io.IOException("Imagen inaccesible");
                in.transferTo(out);
            }
        }
    }
}
