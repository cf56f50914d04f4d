/*
 * Stores supplier purchase documents as files in one app-private folder and detects when a newly
 * picked document repeats one already attached to a purchase. Picked content is named through
 * displayName and typed through extension. It is then either copied byte for byte by copy, or, for
 * a batch of photos, drawn page by page into one PDF by copyPhotosAsPdf, which also writes a
 * sidecar holding a SHA-256 of the source photos. Both duplicate checks compare hashes against the
 * files named by each purchase in the store, and stored documents and hashed inputs are capped at
 * 25 MB.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class PurchaseFiles {
    private PurchaseFiles() {
    }

    /**
     * Returns the purchase_docs folder inside the app's internal files directory, creating it on
     * first use. Every other path here is resolved against it, so a failure to create it surfaces
     * as an exception from any of those calls.
     */
    public static File dir(Context context) {
        File folder = new File(context.getFilesDir(), "purchase_docs");
        if (!folder.exists() && !folder.mkdirs())
            throw new IllegalStateException("No se pudo crear la carpeta de comprobantes.");
        return folder;
    }

    /**
     * Asks the content resolver for the provider's display name and cuts long names to their first
     * 120 characters. A missing cursor, empty row, blank name or any query exception falls through
     * to the generic label.
     */
    public static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty())
                    return name.length() > 120 ? name.substring(0, 120) : name;
            }
        } catch (Exception ignored) {
        }
        return "Documento del proveedor";
    }

    /**
     * Takes the extension from the display name's suffix first, case-insensitively, so Factura.PDF
     * gives pdf; only then does it use the MIME type. A .jpeg name keeps jpeg, while an image/jpeg
     * MIME type maps to jpg. Anything outside PDF, JPEG, PNG and XLSX is rejected.
     */
    public static String extension(Context context, Uri uri) {
        String name = displayName(context, uri).toLowerCase(Locale.ROOT);
        for (String extension : new String[]{".pdf", ".jpg", ".jpeg", ".png", ".xlsx"}) {
            if (name.endsWith(extension)) return extension.substring(1);
        }
        String mime = context.getContentResolver().getType(uri);
        if ("application/pdf".equals(mime)) return "pdf";
        if ("image/jpeg".equals(mime)) return "jpg";
        if ("image/png".equals(mime)) return "png";
        if ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)) return "xlsx";
        throw new IllegalArgumentException("Por ahora se admiten facturas PDF, imágenes JPG/PNG y archivos Excel .xlsx.");
    }

    public static File file(Context context, String fileName) {
        // Accepts only the shape created by copy and copyPhotosAsPdf. That is purchase_, then 36
        // lowercase hex digits or dashes (a random UUID's text form), then one allowed extension.
        // A name holding a path separator or any other character never reaches the folder.
        if (fileName == null || !fileName.matches("purchase_[a-f0-9-]{36}\\.(?:pdf|jpg|jpeg|png|xlsx)"))
            throw new IllegalArgumentException("Comprobante inválido.");
        return new File(dir(context), fileName);
    }

    /**
     * Maps a stored name back to its MIME type by suffix; an unknown suffix yields the generic
     * binary type instead of failing.
     */
    public static String mime(String fileName) {
        if (fileName.endsWith(".pdf")) return "application/pdf";
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) return "image/jpeg";
        if (fileName.endsWith(".png")) return "image/png";
        if (fileName.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    public static String copy(Context context, Uri source, String extension) throws Exception {
        // The extension becomes part of the file name, so it must be one that the pattern in file
        // accepts.
        if (extension == null || !extension.matches("(?:pdf|jpg|jpeg|png|xlsx)"))
            throw new IllegalArgumentException("Tipo de documento no permitido.");
        String fileName = "purchase_" + UUID.randomUUID() + "." + extension;
        File target = file(context, fileName);
        // success stays false until the copy completes, so the finally block deletes a partial or
        // rejected file on any exception, including the size and empty checks.
        boolean success = false;
        try (InputStream input = context.getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new IllegalArgumentException("No se pudo abrir el archivo original.");
            byte[] buffer = new byte[8192];
            int count;
            long copied = 0;
            while ((count = input.read(buffer)) != -1) {
                copied += count;
                // The running total is checked before writing, so the chunk that pushes the total
                // past 25 MB is never written.
                if (copied > 25L * 1024 * 1024) throw new IllegalArgumentException("El documento supera 25 MB.");
                output.write(buffer, 0, count);
            }
            if (copied == 0) throw new IllegalArgumentException("El archivo está vacío.");
            success = true;
            return fileName;
        } finally {
            if (!success) target.delete();
        }
    }


    /**
     * Hashes an ordered bundle of one to eight photos into one SHA-256 hex string. Each photo's
     * bytes follow a FOTO-n marker with its 1-based position, so reordering the same photos
     * changes the hashed bytes. Non-JPEG/PNG entries, unopenable or empty photos and a combined
     * size above 25 MB are rejected, which also makes this call the validation step for
     * copyPhotosAsPdf.
     */
    private static String sourcePhotoFingerprint(Context context, List<Uri> photos) throws Exception {
        if (photos == null || photos.isEmpty() || photos.size() > 8)
            throw new IllegalArgumentException("Se permiten hasta ocho fotografías del documento.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        for (int index = 0; index < photos.size(); index++) {
            digest.update(("FOTO-" + (index + 1) + "\n").getBytes(StandardCharsets.UTF_8));
            if (!extension(context, photos.get(index)).matches("jpg|jpeg|png"))
                throw new IllegalArgumentException("Esta selección no contiene solo imágenes JPG/PNG.");
            try (InputStream input = context.getContentResolver().openInputStream(photos.get(index))) {
                if (input == null) throw new IOException("Falta una fotografía seleccionada.");
                byte[] buffer = new byte[8192];
                int count;
                long pageSize = 0;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    pageSize += count;
                    // The limit applies to the sum across all photos; pageSize serves only the
                    // per-photo empty check.
                    if (total > 25L * 1024 * 1024)
                        throw new IllegalArgumentException("Las fotografías juntas superan 25 MB. Reducí el tamaño.");
                    digest.update(buffer, 0, count);
                }
                if (pageSize == 0) throw new IllegalArgumentException("Hay una fotografía vacía.");
            }
        }
        StringBuilder text = new StringBuilder();
        // Each digest byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters.
        for (byte part : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return text.toString();
    }

    /**
     * Sidecar path for a generated PDF, named like purchase_<uuid>.pdf.source_sha256 in the same
     * folder. Its name fails the pattern in file, so it is reached only through this helper.
     */
    private static File photoFingerprintFile(Context context, String pdfFileName) {
        return new File(dir(context), pdfFileName + ".source_sha256");
    }

    /**
     * Returns the id of the first purchase whose PDF attachment has a sidecar holding the same
     * photo fingerprint, or 0 when none does. Other attachment types and PDFs without a sidecar
     * are skipped, and an unreadable sidecar counts as no match.
     */
    public static long duplicatePhotoBundle(Context context, List<Uri> photos, Store store) throws Exception {
        String fingerprint = sourcePhotoFingerprint(context, photos);
        for (Store.Purchase purchase : store.purchases()) {
            if (purchase.sourceFile == null || !purchase.sourceFile.endsWith(".pdf")) continue;
            File metadata = photoFingerprintFile(context, purchase.sourceFile);
            if (!metadata.isFile()) continue;
            try {
                String saved = new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8).trim();
                if (fingerprint.equals(saved)) return purchase.id;
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /** Imports one or more ordered photos and always stores a single PDF attachment. */
    public static String copyPhotosAsPdf(Context context, List<Uri> photos) throws Exception {
        // Fingerprinting validates the whole bundle before any file is created.
        String fingerprint = sourcePhotoFingerprint(context, photos);
        String fileName = "purchase_" + UUID.randomUUID() + ".pdf";
        File target = file(context, fileName);
        File metadata = photoFingerprintFile(context, fileName);
        boolean success = false;
        PdfDocument pdf = new PdfDocument();
        try {
            for (int index = 0; index < photos.size(); index++) {
                Bitmap bitmap = SupplierVision.decodeOriented(context, photos.get(index));
                if (bitmap == null) throw new IOException("No se pudo decodificar la fotografía " + (index + 1) + ".");
                try {
                    int pageWidth = 1240;
                    // Width is fixed at 1240 and height follows the photo's aspect ratio, clamped
                    // to 700..2200. For example, a 3000x4000 photo gives round(1240 * 4000 / 3000)
                    // = 1653. Math.max(1, width) guards the divisor.
                    int pageHeight = Math.max(700, Math.min(2200, Math.round(pageWidth * (float) bitmap.getHeight() / Math.max(1, bitmap.getWidth()))));
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create();
                    PdfDocument.Page page = pdf.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    canvas.drawColor(Color.WHITE);
                    // Fits the whole photo inside an 8-unit margin per side without distortion.
                    // For 3000x4000, min(1224/3000, 1637/4000) is 0.408, and the translate then
                    // centres the scaled image.
                    float scale = Math.min((pageWidth - 16) / (float) bitmap.getWidth(), (pageHeight - 16) / (float) bitmap.getHeight());
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                    canvas.save();
                    canvas.translate((pageWidth - bitmap.getWidth() * scale) / 2f, (pageHeight - bitmap.getHeight() * scale) / 2f);
                    canvas.scale(scale, scale);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    canvas.restore();
                    pdf.finishPage(page);
                } finally {
                    // Each bitmap is recycled once its page is drawn, even if drawing fails, so
                    // decoded photos are not held across iterations.
                    bitmap.recycle();
                }
            }
            try (FileOutputStream output = new FileOutputStream(target)) {
                pdf.writeTo(output);
            }
            // The size is checked on the written PDF, since its length is not tied to the photo
            // bytes counted earlier; an empty or oversized result is discarded by the finally
            // block.
            if (target.length() == 0 || target.length() > 25L * 1024 * 1024)
                throw new IllegalArgumentException("El PDF generado supera el tamaño permitido de 25 MB.");
            // The sidecar is written only after the PDF passes its checks, which lets
            // duplicatePhotoBundle later match these photos to this file.
            try (FileOutputStream output = new FileOutputStream(metadata)) {
                output.write(fingerprint.getBytes(StandardCharsets.UTF_8));
            }
            success = true;
            return fileName;
        } finally {
            // pdf is closed on every path; on failure the PDF and the sidecar are both removed if
            // present.
            pdf.close();
            if (!success) {
                target.delete();
                metadata.delete();
            }
        }
    }

    /**
     * Removes a stored attachment and its photo sidecar, if any. An invalid name makes file throw,
     * and that exception is swallowed, so nothing is deleted and no error reaches the caller.
     */
    public static void delete(Context context, String fileName) {
        try {
            file(context, fileName).delete();
            photoFingerprintFile(context, fileName).delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the stream to its end and returns its SHA-256 as 64 lowercase hex characters, throwing
     * once more than 25 MB has been read. The caller opens and closes the stream.
     */
    public static String sha256(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int count;
        long total = 0;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > 25L * 1024 * 1024)
                throw new IllegalArgumentException("El documento supera 25 MB.");
            digest.update(buffer, 0, count);
        }
        StringBuilder text = new StringBuilder();
        for (byte part : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return text.toString();
    }

    /**
     * Hashes the picked document and compares it with a fresh hash of each purchase's stored
     * attachment, re-reading every file on each call. It returns the first matching purchase id,
     * or 0 for a null source or no match. Unlike duplicatePhotoBundle, a read failure here reaches
     * the caller.
     */
    public static long duplicatePurchase(Context context, Uri source, Store store) throws Exception {
        if (source == null) return 0;
        String fingerprint;
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException("No se pudo abrir el documento adjunto.");
            fingerprint = sha256(input);
        }
        for (Store.Purchase purchase : store.purchases()) {
            if (purchase.sourceFile == null || purchase.sourceFile.isEmpty()) continue;
            File existing = file(context, purchase.sourceFile);
            if (!existing.isFile()) continue;
            try (InputStream input = new FileInputStream(existing)) {
                if (fingerprint.equals(sha256(input))) return purchase.id;
            }
        }
        return 0;
    }
}
