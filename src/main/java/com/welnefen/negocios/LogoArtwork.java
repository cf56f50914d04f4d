/*
 * Loads a logo at reduced resolution, can turn a plain light or dark background that touches the
 * edges into transparency, trims the empty margin, and paints the result into a canvas rectangle.
 * decode and draw both read the image size first and then decode with a doubling sample size. draw
 * then passes the bitmap to prepare, which copies it, checks the border, flood-fills from the
 * edges and finally crops. No bitmap is kept between calls, because draw recycles both the decoded
 * and the prepared bitmap before returning.
 */
package com.welnefen.negocios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Carga y dibuja el logo de forma liviana y puede quitar un fondo liso claro u oscuro.
 */
public final class LogoArtwork {
    private LogoArtwork() {}

    /**
     * Decodifica el logo reduciendo su resolución antes de colocar el mapa de píxeles en memoria.
     */
    public static Bitmap decode(Context context, Uri uri, int maximumSide) throws IOException {
        // The first pass only fills outWidth and outHeight without allocating pixels. The same
        // options object is reused for the real decode, so those size fields feed the sampling
        // loop below.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // A null stream is turned into an IOException, so callers deal with a single failure
            // type.
            if (input == null) throw new IOException("No se pudo abrir el logo.");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // When the decoder does not recognise the stream, the sizes stay non-positive, so the
        // failure is reported before a second stream is opened.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Formato de imagen no reconocido.");
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. For example, 4000x3000 with
        // maximumSide 1300 goes 1 (4000), 2 (2000), 4 (1000), giving roughly 1000x750.
        while (Math.max(bounds.outWidth / bounds.inSampleSize,
                bounds.outHeight / bounds.inSampleSize) > maximumSide) {
            bounds.inSampleSize *= 2;
        }
        // The first stream was consumed by the bounds pass, so the URI is opened again for the
        // pixels.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("No se pudo abrir el logo.");
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bounds);
            if (bitmap == null) throw new IOException("La imagen del logo no se puede leer.");
            return bitmap;
        }
    }

    /**
     * Euclidean distance over the RGB channels only, from 0 up to about 441 for black against
     * white. Because alpha is ignored, pixels already faded by the flood fill still compare by
     * colour.
     */
    private static int distance(int first, int second) {
        int red = Color.red(first) - Color.red(second);
        int green = Color.green(first) - Color.green(second);
        int blue = Color.blue(first) - Color.blue(second);
        return (int) Math.sqrt(red * red + green * green + blue * blue);
    }

    /**
     * Inclusive threshold. Callers use 38 for the corners, 54 for the border count and 55 for the
     * flood fill.
     */
    private static boolean similar(int first, int second, int tolerance) {
        return distance(first, second) <= tolerance;
    }

    /**
     * Convierte un fondo uniforme y conectado al borde a transparencia real y recorta bordes vacíos.
     */
    public static Bitmap prepare(Bitmap source, boolean removeSolidBackground) {
        // A null source passes straight through, which lets draw bail out. Any other source gets a
        // mutable ARGB_8888 copy, so the caller still owns source and must recycle it separately.
        if (source == null) return null;
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap artwork = source.copy(Bitmap.Config.ARGB_8888, true);
        if (artwork == null) throw new IllegalStateException("No hay memoria para preparar el logo.");
        // Removal is skipped when either side is 3 px or less, or when the image has more than 4
        // million pixels, which caps the size of this array and of the fill's two same-length
        // arrays. The long cast keeps the product from overflowing.
        if (removeSolidBackground && width > 3 && height > 3
                && (long) width * height <= 4_000_000L) {
            int[] pixels = new int[width * height];
            artwork.getPixels(pixels, 0, width, 0, 0, width, height);
            // Sólo se quita el fondo si la imagen no es ya transparente, las cuatro esquinas
            // coinciden y ese color rodea casi todo el borde.
            int edgeSamples = 0;
            int transparentEdges = 0;
            // Edge alpha is sampled sparsely. A 1300x900 image gives a step of 900/130 = 6, so
            // every sixth pixel per side is checked. A short side under 260 px checks every pixel.
            int sampleStep = Math.max(1, Math.min(width, height) / 130);
            for (int x = 0; x < width; x += sampleStep) {
                edgeSamples += 2;
                if (Color.alpha(pixels[x]) < 220) transparentEdges++;
                if (Color.alpha(pixels[(height - 1) * width + x]) < 220) transparentEdges++;
            }
            for (int y = 0; y < height; y += sampleStep) {
                edgeSamples += 2;
                if (Color.alpha(pixels[y * width]) < 220) transparentEdges++;
                if (Color.alpha(pixels[y * width + width - 1]) < 220) transparentEdges++;
            }
            // The image counts as already transparent when at least 15% of the samples have alpha
            // below 220. For example, 600 samples need 90 such pixels.
            boolean sourceAlreadyTransparent = transparentEdges * 100 >= edgeSamples * 15;
            if (!sourceAlreadyTransparent) {
                // The top-left pixel is the candidate background, and the other three corners must
                // lie within distance 38 of it.
                int backgroundColor = pixels[0];
                boolean uniform = similar(backgroundColor, pixels[width - 1], 38)
                        && similar(backgroundColor, pixels[(height - 1) * width], 38)
                        && similar(backgroundColor, pixels[pixels.length - 1], 38);
                int lowest = Math.min(Color.red(backgroundColor),
                        Math.min(Color.green(backgroundColor), Color.blue(backgroundColor)));
                int highest = Math.max(Color.red(backgroundColor),
                        Math.max(Color.green(backgroundColor), Color.blue(backgroundColor)));
                // Only near-white backgrounds (every channel 230 or more) or near-black ones
                // (every channel 30 or less) qualify. A corner of (240,235,250) passes, while
                // (200,200,200) does not.
                boolean lightOrDarkSolid = lowest >= 230 || highest <= 30;
                if (uniform && lightOrDarkSolid) {
                    int borderSamples = 0;
                    int borderMatches = 0;
                    // Top and bottom rows are counted in full. The side loop runs from 1 to height
                    // - 2, so the corners are not counted twice.
                    for (int x = 0; x < width; x++) {
                        borderSamples += 2;
                        if (similar(pixels[x], backgroundColor, 54)) borderMatches++;
                        if (similar(pixels[(height - 1) * width + x], backgroundColor, 54)) {
                            borderMatches++;
                        }
                    }
                    for (int y = 1; y < height - 1; y++) {
                        borderSamples += 2;
                        if (similar(pixels[y * width], backgroundColor, 54)) borderMatches++;
                        if (similar(pixels[y * width + width - 1], backgroundColor, 54)) {
                            borderMatches++;
                        }
                    }
                    // At least 78% of the border must match. A 100x100 image has 200 + 196 = 396
                    // samples and needs 309 matches.
                    if (borderMatches * 100 >= borderSamples * 78) {
                        removeConnectedBackground(pixels, width, height, backgroundColor);
                    }
                }
            }
            // Writes the array back even when no step changed it.
            artwork.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        // Sólo se recortan los bordes casi transparentes, dejando un pequeño margen.
        if (!removeSolidBackground) return artwork;
        // Cropping runs whenever removal was requested, even when the checks above skipped the
        // fill or the image was too large. An already transparent logo therefore still loses its
        // empty margin.
        return cropTransparentEdges(artwork);
    }

    /**
     * Breadth-first flood fill seeded from every border pixel within distance 55 of the
     * background, spreading to the four neighbours that are also within 55. queued marks each
     * index once, so the queue, sized to the pixel count, never overflows and each pixel is faded
     * exactly once.
     */
    private static void removeConnectedBackground(int[] pixels, int width, int height, int background) {
        boolean[] queued = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        int head = 0;
        int tail = 0;
        for (int x = 0; x < width; x++) {
            int top = x;
            int bottom = (height - 1) * width + x;
            if (!queued[top] && similar(pixels[top], background, 55)) {
                queued[top] = true;
                queue[tail++] = top;
            }
            if (!queued[bottom] && similar(pixels[bottom], background, 55)) {
                queued[bottom] = true;
                queue[tail++] = bottom;
            }
        }
        for (int y = 1; y < height - 1; y++) {
            int left = y * width;
            int right = y * width + width - 1;
            if (!queued[left] && similar(pixels[left], background, 55)) {
                queued[left] = true;
                queue[tail++] = left;
            }
            if (!queued[right] && similar(pixels[right], background, 55)) {
                queued[right] = true;
                queue[tail++] = right;
            }
        }
        while (head < tail) {
            int index = queue[head++];
            // Row-major index. x and y guard the neighbour checks so they do not wrap across rows
            // or fall outside the image.
            int x = index % width;
            int y = index / width;
            int color = pixels[index];
            int delta = distance(color, background);
            // Alpha grows with distance from the background: 0 below 34, then 11 per unit. Delta
            // 40 gives 66, and delta 55 gives 231, capped to 230, so soft edge pixels keep partial
            // opacity.
            int alpha = delta < 34 ? 0 : Math.min(230, (delta - 34) * 11);
            // Only alpha changes. The neighbour tests below ignore alpha, so they still see the
            // original colours.
            pixels[index] = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            if (x > 0 && !queued[index - 1] && similar(pixels[index - 1], background, 55)) {
                queued[index - 1] = true;
                queue[tail++] = index - 1;
            }
            if (x + 1 < width && !queued[index + 1] && similar(pixels[index + 1], background, 55)) {
                queued[index + 1] = true;
                queue[tail++] = index + 1;
            }
            if (y > 0 && !queued[index - width] && similar(pixels[index - width], background, 55)) {
                queued[index - width] = true;
                queue[tail++] = index - width;
            }
            if (y + 1 < height && !queued[index + width] && similar(pixels[index + width], background, 55)) {
                queued[index + width] = true;
                queue[tail++] = index + width;
            }
        }
    }

    /**
     * Finds the bounding box of pixels with alpha above 35, reading one row at a time into a
     * width-sized buffer instead of the whole image.
     */
    private static Bitmap cropTransparentEdges(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(row[x]) > 35) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        // If no pixel passes the threshold, left stays greater than right and the image is
        // returned uncropped.
        if (right < left || bottom < top) return image;
        // The margin is a fiftieth of the short side, clamped to 3..15. For example, 1000x600
        // gives 12 and 100x100 gives 3.
        int padding = Math.max(3, Math.min(15, Math.min(width, height) / 50));
        left = Math.max(0, left - padding);
        top = Math.max(0, top - padding);
        right = Math.min(width - 1, right + padding);
        bottom = Math.min(height - 1, bottom + padding);
        // When the padded box covers the whole image, the same bitmap is returned and is not
        // recycled.
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) return image;
        Bitmap cropped = Bitmap.createBitmap(image, left, top, right - left + 1, bottom - top + 1);
        // The input is recycled once cropped, so callers must use only the returned bitmap.
        image.recycle();
        return cropped;
    }



    /**
     * Paints the stored logo inside bounds, scaled to fit, aligned to the right edge and centred
     * vertically. It returns silently when the file is missing, cannot be decoded, or any step
     * throws.
     */
    public static void draw(Canvas canvas, Context context, RectF bounds) {
        File file = PhotoFiles.logoFile(context);
        if (!file.isFile()) return;
        Bitmap bitmap = null;
        Bitmap prepared = null;
        try {
            // Same two-pass sampling as decode, with a fixed 1300 px limit. If the bounds pass
            // fails, the sizes stay negative, the loop is skipped, and the null check below ends
            // the call.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth / options.inSampleSize,
                    options.outHeight / options.inSampleSize) > 1_300) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) return;
            // Background cleanup is on unless the "logo_clean" flag in the "negocio" preferences
            // is false.
            boolean removeSolidBackground = context.getSharedPreferences("negocio", Context.MODE_PRIVATE)
                .getBoolean("logo_clean", true);
            prepared = prepare(bitmap, removeSolidBackground);
            if (prepared == null) return;
            // One uniform scale fits both dimensions. A 400x200 logo in a 300x300 box scales by
            // 0.75 to 300x150.
            float scale = Math.min(bounds.width() / prepared.getWidth(),
                bounds.height() / prepared.getHeight());
            float width = prepared.getWidth() * scale;
            float height = prepared.getHeight() * scale;
            RectF target = new RectF(bounds.right - width, bounds.centerY() - height / 2f,
                bounds.right, bounds.centerY() + height / 2f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(prepared, null, target, paint);
        } catch (Exception ignored) {
            // Si el logo no se puede dibujar, simplemente se omite.
        } finally {
            // La imagen completa sólo existe durante el dibujo y nunca queda como caché estática.
            if (prepared != null && !prepared.isRecycled()) prepared.recycle();
            // prepare always builds a copy, so the decoded and prepared bitmaps are distinct and
            // both need recycling.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

}
