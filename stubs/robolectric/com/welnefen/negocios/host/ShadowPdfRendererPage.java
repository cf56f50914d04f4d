// Host stand-in for android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): page size in
// points, and rendering through PDFBox onto the app's Bitmap, transformed by the app's Matrix (or
// fitted to the Bitmap when there is none).
package com.welnefen.negocios.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() { return owner.document.getPage(index).getCropBox(); }

    @Implementation
    protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation
    protected int getHeight() { return Math.round(box().getHeight()); }

    /**
     * renderMode, the bitmap's config and the clip's bounds go unchecked, whereas the platform
     * throws on a bad mode or a non-ARGB_8888 bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
        int w = destination.getWidth(), h = destination.getHeight();
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D g = image.createGraphics();
        // PDFBox clears the page area with the background colour before drawing; a page is white.
        g.setBackground(java.awt.Color.WHITE);
        if (clip != null) g.clipRect(clip.left, clip.top, clip.width(), clip.height());
        if (transform != null) {
            float[] m = new float[9];
            transform.getValues(m);
            g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
        } else {
            g.scale(w / (double) getWidth(), h / (double) getHeight());
        }
        owner.renderer.renderPageToGraphics(index, g);
        g.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Does nothing, so a page left open never blocks the next openPage, as it would on the
     * platform.
     */
    @Implementation
    protected void close() {}
}
