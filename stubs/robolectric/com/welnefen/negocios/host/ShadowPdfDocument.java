// Host stand-in for android.graphics.pdf.PdfDocument, which Robolectric lacks (its native part is
// missing, so startPage throws "document is closed!"). A Robolectric shadow, registered in
// robolectric.properties: each page gives the app a Canvas over a white Bitmap of the page size, and
// writeTo hands the kept pages on to Apache PDFBox, one PDF page per page, drawn as an image at
// twice the page's resolution (144 dpi).
package com.welnefen.negocios.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int DOTS_PER_POINT = 2;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        current = Bitmap.createBitmap(info.getPageWidth() * DOTS_PER_POINT, info.getPageHeight() * DOTS_PER_POINT, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        canvas.scale(DOTS_PER_POINT, DOTS_PER_POINT);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Neither the closed state nor which Page is passed is checked, so any Page finishes the
     * current bitmap, whereas the platform's PdfDocument throws in both cases.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (current == null) throw new IllegalStateException("current page not started!");
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // A page that was started but not finished is silently left out, whereas the platform's
        // writeTo throws while a page is still open.
        if (closed) throw new IllegalStateException("document is closed!");
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage page = new PDPage(new PDRectangle(w / DOTS_PER_POINT, h / DOTS_PER_POINT));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, w / DOTS_PER_POINT, h / DOTS_PER_POINT);
                }
            }
            document.save(out);
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        pages.clear();
        current = null;
    }
}
