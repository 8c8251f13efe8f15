/*
 * Shadows PdfDocument under Robolectric by building a pdfbox document in step with the app's
 * calls. startPage adds a page of the PageInfo size and opens its content stream, and the page's
 * canvas draws bitmaps into that stream. finishPage closes the stream and records the page.
 * writeTo saves the result. Each page must be finished before the next one starts, because the
 * open stream is one shared field.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the host's PDF renderer behind android.graphics.pdf.PdfDocument (and so
 * PrintedPdfDocument), which has no native side under Robolectric. It writes a real PDF with pdfbox:
 * one page of the asked size for each finished page, with the bitmaps drawn on the page's canvas.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final PDDocument pdf = new PDDocument();
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    /**
     * The content stream of the page now open. Each startPage replaces it, and finishPage closes
     * it.
     */
    private PDPageContentStream content;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws IOException {
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(page);
        content = new PDPageContentStream(pdf, page);
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                try {
                    // PDF y grows upward from the bottom and takes the image's lower-left corner,
                    // so the top is flipped. For example, page height 792, top 100 and bitmap
                    // height 200 give y = 492.
                    content.drawImage(LosslessFactory.createFromImage(pdf, bitmap), left,
                            info.getPageHeight() - top - bitmap.getHeight());
                } catch (IOException e) {
                    // Canvas.drawBitmap declares no checked exceptions, so the IOException is
                    // wrapped.
                    throw new UncheckedIOException(e);
                }
            }
        };
        // Page's constructor is not public, so it is called by reflection.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        // Closing the stream writes the page's drawing into the document, so it must happen before
        // writeTo.
        content.close();
        pages.add(page.getInfo());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        pdf.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        pdf.close();
    }
}
