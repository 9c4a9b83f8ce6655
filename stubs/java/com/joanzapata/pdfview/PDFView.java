/*
 * Stand-in for the PDF renderer's view (com.joanzapata.pdfview.PDFView), which no Maven registry
 * serves. It opens the file with Apache PDFBox, counts its pages and reports the load and each page
 * change to its listeners; it does not draw the pages.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDrawListener drawListener;
    private OnPageChangeListener pageChangeListener;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Shows page (1..pageCount; a value outside is brought within) and reports it. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(1, Math.min(page, pageCount));
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawListener != null && pageCount > 0) {
            drawListener.onLayerDrawn(canvas, getWidth(), getHeight(), currentPage);
        }
    }

    /** Collects the settings for one file; load() opens it. */
    public class Configurator {
        private final File file;
        private int firstPage = 1;
        private boolean switchOn;
        private OnDrawListener onDraw;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;

        Configurator(File file) {
            this.file = file;
        }

        /** The page shown first. */
        public Configurator defaultPage(int firstPage) {
            this.firstPage = firstPage;
            return this;
        }

        /** A display switch of the renderer; kept, as nothing is drawn. */
        public Configurator a(boolean switchOn) {
            this.switchOn = switchOn;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            this.onDraw = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChange = listener;
            return this;
        }

        /**
         * Opens the file on the next turn of the main loop, like a renderer that loads in the
         * background, then reports loadComplete(pages) and the first page. A file that is no PDF is
         * logged and reports nothing.
         */
        public void load() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int pages;
                    try {
                        PDDocument document = PDDocument.load(file);
                        try {
                            pages = document.getNumberOfPages();
                        } finally {
                            document.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "cannot open " + file, e);
                        return;
                    }
                    drawListener = onDraw;
                    pageChangeListener = onPageChange;
                    pageCount = pages;
                    if (onLoad != null) {
                        onLoad.loadComplete(pages);
                    }
                    jumpTo(firstPage);
                }
            });
        }
    }
}
