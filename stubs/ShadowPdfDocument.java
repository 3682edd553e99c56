/*
 * Stand-in for the platform's PDF writer (android.graphics.pdf.PdfDocument), whose native side
 * Robolectric lacks; named in robolectric.properties. A page's canvas draws into a Bitmap (real
 * pixels under NATIVE graphics), and writeTo gives a PDF of one page of the page's size a Bitmap.
 */
package com.example.piprint.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument realDocument;
    private final List<Bitmap> pages = new ArrayList<>();

    /** Any non-zero handle: the real class takes zero for closed. */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /**
     * The platform's startPage throws when the document is closed or a page is still open, and
     * records drawing as PDF commands; this stub skips both checks and draws each page into a
     * white bitmap, which it keeps even if the page is never finished.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pages.add(bitmap);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(realDocument, "mCurrentPage", page);
        return page;
    }

    /** Objects 1 and 2 are the catalog and the page tree; each page then takes three: page, content, image. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // The handle and the chunk buffer are ignored and alpha is dropped, so each page is
        // written as one compressed RGB image instead of the vector content the platform writes.
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", ""));
        StringBuilder kids = new StringBuilder();
        for (Bitmap bitmap : pages) {
            int width = bitmap.getWidth(), height = bitmap.getHeight(), page = objects.size() + 1;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                for (int pixel : pixels) deflater.write(new byte[] {(byte) (pixel >> 16), (byte) (pixel >> 8), (byte) pixel});
            }
            String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im Do Q";
            kids.append(page).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /XObject << /Im "
                    + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            objects.add("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height + " /ColorSpace /DeviceRGB"
                    + " /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >>\nstream\n" + rgb.toString("ISO-8859-1") + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes("ISO-8859-1"));
    }
}
