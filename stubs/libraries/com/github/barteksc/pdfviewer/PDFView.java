// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry here
// serves and which is a renderer: this view opens the file with the platform's PdfRenderer and
// shows which file it is and how many pages it has.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.io.IOException;

public class PDFView extends AppCompatTextView {
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public void load() {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                pageCount = renderer.getPageCount();
                setText(file.getName() + "\n" + pageCount + (pageCount == 1 ? " page" : " pages"));
            } catch (IOException | RuntimeException e) {
                pageCount = 0;
                setText("Cannot open " + file.getName());
            }
        }
    }
}
