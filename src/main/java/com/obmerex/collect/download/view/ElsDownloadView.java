/*
 * FrameLayout that inflates an intro view and a progress view, plays the intro animation, then
 * switches to the progress view. The background color comes from the ColorOptionsView styled
 * attribute, with a library color as the default. It is applied to the progress view after its
 * first layout, or at once through setBackgroundColor. Progress, success and failure calls go
 * straight to the progress view.
 */
package com.obmerex.collect.download.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import is.arontibo.library.ElasticDownloadView;
import is.arontibo.library.IntroView;
import is.arontibo.library.ProgressDownloadView;
import is.arontibo.library.R;

/**
 * 自定义下载view
 */
public class ElsDownloadView extends FrameLayout  implements IntroView.EnterAnimationListener {

    private static final String TAG = ElasticDownloadView.class.getSimpleName();
    ProgressDownloadView progressView;
    IntroView introView;
    int backgroundColor;

    public ElsDownloadView(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.ColorOptionsView, 0, 0);

        backgroundColor = attrsArray.getColor(R.styleable.ColorOptionsView_backgroundColor, getResources().getColor(R.color.orange_salmon));
        // The TypedArray is pooled, so it is recycled as soon as the color has been read.
        attrsArray.recycle();

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and can be
        // found in onFinishInflate.
        inflater.inflate(com.obmerex.collect.R.layout.layout_file_download, this, true);

    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        introView = (IntroView) findViewById(R.id.intro_view);
        introView.setListener(this);

        progressView = (ProgressDownloadView) findViewById(R.id.progress_download_view);

        // The listener removes itself on its first call, so the sizing and color run once, after
        // the progress view has a real size to copy.
        progressView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists only from API 16; older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                    progressView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                } else {

                    progressView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                introView.getLayoutParams().width = progressView.getWidth();
                introView.getLayoutParams().height = progressView.getHeight();
                progressView.setBackgroundColor(backgroundColor);
            }

        });
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // After a state restore, the intro view is reset and made visible so the intro can play
        // again.
        introView.init();
        introView.setVisibility(VISIBLE);
    }

    public void startIntroAnimation() {

        introView.startAnimation();
    }

    public void setProgress(float progress) {
        progressView.setPercentage(progress);
    }

    public void showSuccess() {

        progressView.drawSuccess();
    }

    public void showFailure() {

        progressView.drawFail();
    }


    @Override
    public void onEnterAnimationFinished() {
        // When the intro ends, the two views swap visibility, and the progress value the view
        // already holds is applied again now that it is visible.
        introView.setVisibility(INVISIBLE);
        progressView.setVisibility(VISIBLE);
        progressView.setProgress(progressView.getProgress());
    }


    @Override
    public void setBackgroundColor(@ColorInt int color) {
        // The stored color is also the one the first-layout listener applies, so a color set
        // before layout is not overwritten by the attribute value.
        backgroundColor = color;
        progressView.setBackgroundColor(backgroundColor);
    }

    public void setBackgroundColorHex(String hexString) {
        // A null string is ignored; an unparsable one is logged and the current color is kept.
        if (hexString != null) {
            try {
                setBackgroundColor(Color.parseColor(hexString));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
}
