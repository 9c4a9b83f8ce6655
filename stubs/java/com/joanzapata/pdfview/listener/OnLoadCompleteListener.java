/*
 * Stand-in for the PDF renderer's load listener
 * (com.joanzapata.pdfview.listener.OnLoadCompleteListener), which no Maven registry serves.
 */
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
