// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument), whose native code
// Robolectric, the app's host here, lacks. Plugged in with @Config(shadows = PdfPrinter.class):
// each page is drawn on a bitmap canvas of the page's size, and writeTo writes a plain PDF with
// one page per finished page, that page's picture as its content.
package standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * startPage replaces the shared current bitmap with a white one, and finishPage files it with the
 * page's info; writeTo encodes each filed bitmap as a deflated RGB image that fills its page.
 */
@Implements(PdfDocument.class)
public class PdfPrinter {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> pictures = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike the platform's startPage, which throws IllegalStateException while an earlier
        // page is unfinished, this one simply replaces the current bitmap.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(0xFFFFFFFF);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        pictures.add(current);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    /**
     * This does nothing here, whereas the platform's close() ends the document and makes later
     * startPage, finishPage or writeTo calls throw IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        for (int i = 0; i < pages.size(); i++) {
            int w = pages.get(i).getPageWidth(), h = pages.get(i).getPageHeight(), image = 4 + 3 * i;
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P"
                    + i + " " + image + " 0 R >> >> /Contents " + (image + 1) + " 0 R >>"));
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                int[] row = new int[w];
                for (int y = 0; y < h; y++) {
                    pictures.get(i).getPixels(row, 0, w, 0, y, w, 1);
                    for (int p : row) {
                        // Unpainted (transparent) pixels print as paper white.
                        int a = p >>> 24;
                        z.write(255 - a + (p >> 16 & 0xFF) * a / 255);
                        z.write(255 - a + (p >> 8 & 0xFF) * a / 255);
                        z.write(255 - a + (p & 0xFF) * a / 255);
                    }
                }
            }
            objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()));
            objects.add(stream("<<", ascii("q " + w + " 0 0 " + h + " 0 0 cm /P" + i + " Do Q")));
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int start = pdf.size();
        pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
        pdf.writeTo(out);
    }

    private static byte[] stream(String dictionary, byte[] data) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(ascii(dictionary + " /Length " + data.length + " >>\nstream\n"));
        s.write(data);
        s.write(ascii("\nendstream"));
        return s.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
