/*
 * Stand-in for the PDF renderer's page listener
 * (com.joanzapata.pdfview.listener.OnPageChangeListener), which no Maven registry serves.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    /** page counts from 1 to pageCount. */
    void onPageChanged(int page, int pageCount);
}
