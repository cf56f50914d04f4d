/*
 * Stores product photos and the business logo as files in an app-private "photos" folder, and
 * reads them back as streams or as downsampled bitmaps. Incoming images are decoded at reduced
 * size and drawn onto white. A flood fill from the border then whitens a plain, uniform background
 * before the image is written. Every write goes to a temporary file that is then renamed over the
 * final name. Saved photos are referenced as "local:" plus the file name; open accepts that form
 * as well as ordinary content URIs, and migrateOld rewrites older URI references into it.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;

public final class PhotoFiles {
    private PhotoFiles() {}

    /**
     * Every other method resolves its files through this folder inside the app's internal files
     * directory, which is created on first use.
     */
    public static File dir(Context c) {
        File f = new File(c.getFilesDir(), "photos");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    /** Guarda una copia comprimida y permanente. */
    public static String save(Context c, long id, Uri uri) throws java.io.IOException {
        // This first pass uses inJustDecodeBounds, so only outWidth and outHeight are filled in
        // and no pixel memory is allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("Imagen inaccesible");
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // The sample size doubles until the longer side is at most 1600. For example, a 4000x3000
        // image goes 1, then 2 (2000 is still too large), then 4 (1000), so it is decoded at a
        // quarter per side.
        int scale = 1;
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        while (Math.max(w / scale, h / scale) > 1600) scale *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        Bitmap bmp;
        // A fresh stream is needed because the bounds pass has already consumed the first one.
        try (java.io.InputStream in = c.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) throw new java.io.IOException("No se pudo leer el formato de la fotografía.");
        File out = new File(dir(c), "producto_" + id + ".jpg");
        File tmp = new File(dir(c), "producto_" + id + ".tmp");
        // Drawing onto an opaque white canvas turns any transparent areas white before JPEG
        // encoding, which has no alpha channel.
        Bitmap presentation = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(presentation);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp, 0f, 0f, null);
        makeUniformBackgroundWhite(presentation);
        // Compressing into the .tmp file first means an existing producto_<id>.jpg is deleted only
        // after the new image has been written completely.
        try (java.io.OutputStream fos = new java.io.FileOutputStream(tmp)) {
            if (!presentation.compress(Bitmap.CompressFormat.JPEG, 87, fos)) {
                throw new java.io.IOException("No se pudo guardar la foto.");
            }
        }
        presentation.recycle();
        bmp.recycle();
        if (out.exists() && !out.delete()) throw new java.io.IOException("No se pudo actualizar la fotografía.");
        if (!tmp.renameTo(out)) throw new java.io.IOException("No se pudo finalizar la fotografía.");
        // The "local:" prefix marks the value as a file inside dir(), which open and migrateOld
        // recognise; a later save for the same id replaces that file.
        return "local:" + out.getName();
    }

    private static void makeUniformBackgroundWhite(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Images under 4 pixels on a side or above three million pixels are left unchanged, which
        // also bounds the two image-sized working arrays below.
        if (width < 4 || height < 4 || (long) width * height > 3_000_000L) return;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The top-left pixel is the reference colour. If any other corner is more than 38 away
        // from it, the background is not treated as uniform and nothing changes.
        int reference = pixels[0];
        int[] corners = {
                pixels[width - 1],
                pixels[(height - 1) * width],
                pixels[pixels.length - 1]
        };
        for (int corner : corners) {
            if (rgbDistance(reference, corner) > 38) return;
        }

        // Skip photos whose background is already close to white.
        if (rgbDistance(reference, Color.WHITE) < 32) return;

        // Each edge pixel within 44 of the reference seeds the fill. Because visited lets a pixel
        // be pushed at most once, a stack as long as the image can never overflow.
        boolean[] visited = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int top = 0;
        for (int x = 0; x < width; x++) {
            int bottom = (height - 1) * width + x;
            for (int pos : new int[]{x, bottom}) {
                if (!visited[pos] && rgbDistance(pixels[pos], reference) <= 44) {
                    visited[pos] = true;
                    stack[top++] = pos;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            int left = y * width;
            int right = left + width - 1;
            for (int pos : new int[]{left, right}) {
                if (!visited[pos] && rgbDistance(pixels[pos], reference) <= 44) {
                    visited[pos] = true;
                    stack[top++] = pos;
                }
            }
        }
        // Each popped pixel turns white and its in-bounds neighbours within 44 are pushed, so only
        // background connected to the border is replaced. Similar colour enclosed by the subject
        // is kept. Pixels are whitened only after being marked visited, so neighbour tests always
        // read original colours.
        while (top > 0) {
            int pos = stack[--top];
            pixels[pos] = Color.WHITE;
            int x = pos % width;
            int y = pos / width;
            int[] next = {pos - 1, pos + 1, pos - width, pos + width};
            // These flags stop the fill from wrapping across row ends; for example, pos - 1 at x =
            // 0 would otherwise land on the previous row's last pixel.
            boolean[] allowed = {x > 0, x < width - 1, y > 0, y < height - 1};
            for (int index = 0; index < next.length; index++) {
                if (!allowed[index] || visited[next[index]]
                        || rgbDistance(pixels[next[index]], reference) > 44) continue;
                visited[next[index]] = true;
                stack[top++] = next[index];
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Euclidean distance over red, green and blue, ignoring alpha and truncated to int. White
     * against (230,230,230) gives sqrt(3·25²) ≈ 43.3, so 43: inside the fill tolerance of 44 but
     * outside the corner tolerance of 38.
     */
    private static int rgbDistance(int first, int second) {
        int redDifference = Color.red(first) - Color.red(second);
        int greenDifference = Color.green(first) - Color.green(second);
        int blueDifference = Color.blue(first) - Color.blue(second);
        return (int) Math.sqrt(redDifference * redDifference
                + greenDifference * greenDifference + blueDifference * blueDifference);
    }

    /**
     * A null or blank reference yields null, meaning no photo. A "local:" reference must match
     * producto_<digits>.jpg, so it can only name a file inside dir(). Anything else is parsed as a
     * URI and opened through the content resolver.
     */
    public static java.io.InputStream open(Context c, String photo) throws java.io.IOException {
        if (photo == null || photo.trim().isEmpty()) return null;
        if (photo.startsWith("local:")) {
            String fileName = photo.substring(6);
            if (!fileName.matches("producto_[0-9]+\\.jpg")) {
                throw new java.io.IOException("Fotografía inválida.");
            }
            return new java.io.FileInputStream(new File(dir(c), fileName));
        }
        java.io.InputStream in = c.getContentResolver().openInputStream(Uri.parse(photo));
        if (in == null) throw new java.io.IOException("Foto no disponible.");
        return in;
    }

    /**
     * The sample size doubles until the longer side fits preferred; for example, 3000 with
     * preferred 800 gives 4 (750). open is called twice because the bounds pass consumes the first
     * stream. The result is null when there is no photo or decoding fails, and the caller owns the
     * returned bitmap.
     */
    public static Bitmap bitmap(Context c, String photo, int preferred) throws java.io.IOException {
        try (java.io.InputStream bounds = open(c, photo)) {
            if (bounds == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, o);
            int s = 1;
            while (Math.max(o.outWidth / s, o.outHeight / s) > preferred) s *= 2;
            o.inSampleSize = s;
            o.inJustDecodeBounds = false;
            try (java.io.InputStream data = open(c, photo)) {
                Bitmap original = BitmapFactory.decodeStream(data, null, o);
                if (original == null) return null;
                Bitmap presentation = Bitmap.createBitmap(original.getWidth(),
                        original.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(presentation);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(original, 0f, 0f, null);
                // Only the white-backed copy is returned, so the decoded original is recycled
                // here.
                original.recycle();
                makeUniformBackgroundWhite(presentation);
                return presentation;
            }
        }
    }

    /**
     * The PNG logo is preferred; otherwise the .jpg path is returned, and that file may not exist.
     */
    public static File logoFile(Context c) {
        File png = new File(dir(c), "negocio_logo.png");
        return png.isFile() ? png : new File(dir(c), "negocio_logo.jpg");
    }

    /**
     * The old destination is deleted only after the PNG has been fully written to the sibling .tmp
     * file.
     */
    private static void writePng(Bitmap image, File destination) throws java.io.IOException {
        File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        try (java.io.OutputStream out = new java.io.FileOutputStream(temporary)) {
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new java.io.IOException("No se pudo guardar el logo.");
            }
        }
        if (destination.exists() && !destination.delete()) {
            throw new java.io.IOException("No se pudo reemplazar el logo.");
        }
        if (!temporary.renameTo(destination)) throw new java.io.IOException("No se pudo completar el logo.");
    }

    /**
     * Both the unprocessed original and the prepared image are kept, and cleanBackground is stored
     * as "logo_clean" in the "negocio" preferences only after both files are written. The prepared
     * bitmap is recycled here, while original stays owned by the caller.
     */
    public static void saveLogo(Context context, Bitmap original, boolean cleanBackground)
            throws java.io.IOException {
        if (original == null) throw new java.io.IOException("Logo inválido.");
        Bitmap presentation = LogoArtwork.prepare(original, cleanBackground);
        if (presentation == null) throw new java.io.IOException("No se pudo procesar el logo.");
        try {
            writePng(original, new File(dir(context), "negocio_logo_original.png"));
            writePng(presentation, new File(dir(context), "negocio_logo.png"));
            context.getSharedPreferences("negocio", Context.MODE_PRIVATE)
                    .edit().putBoolean("logo_clean", cleanBackground).apply();
        } finally {
            presentation.recycle();
        }
    }

    /**
     * The URI is decoded with a 1600 limit and always saved with background cleaning. This
     * overload owns the decoded bitmap and recycles it even when saving fails.
     */
    public static void saveLogo(Context context, Uri uri) throws java.io.IOException {
        Bitmap decoded = LogoArtwork.decode(context, uri, 1600);
        try {
            saveLogo(context, decoded, true);
        } finally {
            decoded.recycle();
        }
    }

    /**
     * Each product photo still referenced as an external URI is copied into a local file and the
     * product is updated. A product whose copy fails is skipped silently and keeps its old
     * reference, so the method can safely run again.
     */
    public static void migrateOld(Context c, Store db) {
        for (Store.Product p : db.products()) {
            if (p.photo != null && !p.photo.isEmpty() && !p.photo.startsWith("local:")) {
                try {
                    db.setPhoto(p.id, save(c, p.id, Uri.parse(p.photo)));
                } catch (Exception ignored) {}
            }
        }
    }
}
