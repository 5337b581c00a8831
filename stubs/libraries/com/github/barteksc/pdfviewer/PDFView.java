// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry here
// serves and which is a renderer: this view opens the file, counts its page objects and shows
// which file it is and how many pages it has. Like the library, load() may be called from any
// thread and shows the result on the main thread.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
            String text;
            try {
                Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
                int pages = 0;
                while (page.find()) pages++;
                pageCount = pages;
                text = file.getName() + "\n" + pages + (pages == 1 ? " page" : " pages");
            } catch (IOException e) {
                pageCount = 0;
                text = "Cannot open " + file.getName();
            }
            final String shown = text;
            post(() -> setText(shown));
        }
    }
}
