/*
 * Stand-in for the PDF renderer's draw listener (com.joanzapata.pdfview.listener.OnDrawListener),
 * which no Maven registry serves.
 */
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
