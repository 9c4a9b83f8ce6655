/*
 * Displays a local PDF whose path comes from the "pdf_file_path" extra. It keeps a page label and
 * a 0–100 seek bar in step with the PDFView. Leaving by the back key or the back button returns
 * result code 200 with "pdf_read_result", which is 1 once the last page has been shown and 0
 * otherwise. loadComplete supplies the page count that seeking relies on.
 */
package com.lanbevo.waplink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.lanbevo.waplink.R;
import com.lanbevo.waplink.widget.DialogHelper;

import java.io.File;

public class PDFClientActivity extends FragmentActivity implements SeekBar.OnSeekBarChangeListener, OnDrawListener, OnLoadCompleteListener, OnPageChangeListener {
    public static final String TAG = PDFClientActivity.class.getSimpleName();
    ImageView backButton;
    Dialog loadingDialog;
    /**
     * Stays zero until loadComplete, so a seek before loading ends jumps to page 0.
     */
    int pageCount;
    int pageIndex;
    TextView pageNumView;
    String pdfFilePath;
    PDFView pdfView;
    SeekBar progressSeekBar;
    /**
     * Set by a drag on the seek bar. The next onPageChanged reads it and clears it.
     */
    boolean seeking = false;
    int readResult = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pdf);
        readIntent();
        findViews();
        openPdf();
    }

    private void readIntent() {
        this.pdfFilePath = getIntent().getStringExtra("pdf_file_path");
    }

    private void findViews() {
        this.pdfView = (PDFView) findViewById(R.id.pdfView);
        this.pageNumView = (TextView) findViewById(R.id.pdf_page_num);
        this.progressSeekBar = (SeekBar) findViewById(R.id.pdf_play_progress);
        this.backButton = (ImageView) findViewById(R.id.pdf_back);
    }

    private void openPdf() {
        File pdfFile = new File(this.pdfFilePath);
        // If the file is missing, nothing is loaded and no listeners or dialog are set. The back
        // key still returns a result of 0.
        if (pdfFile.exists()) {
            this.pdfView.fromFile(pdfFile).defaultPage(1).a(true).onDraw(this).onLoad(this).onPageChange(this).load();
            this.progressSeekBar.setOnSeekBarChangeListener(this);
            this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("pdf_read_result", PDFClientActivity.this.readResult);
                    // Same result code and extra as the back-key path in onKeyDown.
                    PDFClientActivity.this.setResult(200, intent);
                    PDFClientActivity.this.finish();
                }
            });
            this.loadingDialog = DialogHelper.createLoadingDialog(this);
            this.loadingDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("pdf_read_result", this.readResult);
            setResult(200, intent);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int pageIndex) {
    }

    @Override
    public void loadComplete(int nbPages) {
        this.pageCount = nbPages;
        // Dismisses the loading dialog that openPdf showed.
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        this.pageNumView.setText(page + "/" + pageCount);
        if (!this.seeking) {
            // Page 5 of 10 gives 50. After a drag this step is skipped, so the thumb stays where
            // the user left it.
            this.progressSeekBar.setProgress((int) (page * 1.0f / pageCount * 100.0f));
        }
        this.seeking = false;
        // Once set, readResult stays 1 even if the user pages back.
        if (page == pageCount) {
            this.readResult = 1;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.seeking = true;
            // Progress 50 with 10 pages gives page 5.
            int pageTemp = (int) (progress * 1.0f / 100.0f * this.pageCount);
            this.pdfView.jumpTo(pageTemp);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
