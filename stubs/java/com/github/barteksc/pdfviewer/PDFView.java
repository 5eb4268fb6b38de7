// A stand-in for AndroidPdfViewer's PDFView (com.github.barteksc), which can't be had here: it renders through native code (Pdfium).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain view: load() reads the file, counts its pages and shows the file name with the page
 * shown and the page count on a white sheet. A file that is missing or no PDF shows nothing.
 */
public class PDFView extends RelativeLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final TextView sheet;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        sheet = new TextView(context);
        sheet.setGravity(Gravity.CENTER);
        sheet.setTextColor(Color.DKGRAY);
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 0;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public void load() {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF")) {
                    throw new IOException("not a PDF: " + file);
                }
                int pages = 0;
                Matcher matcher = PAGE.matcher(text);
                while (matcher.find()) {
                    pages++;
                }
                int pageCount = Math.max(pages, 1);
                int page = Math.min(Math.max(defaultPage, 0), pageCount - 1);
                sheet.setBackgroundColor(Color.WHITE);
                sheet.setText(file.getName() + "\n" + (page + 1) + " / " + pageCount);
            } catch (IOException e) {
                sheet.setBackgroundColor(Color.TRANSPARENT);
                sheet.setText("");
                Log.e("PDFView", "load error", e);
            }
        }
    }
}
