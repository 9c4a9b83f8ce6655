/*
 * Stand-in for the ElasticDownload library's progress bar (is.arontibo.library.ProgressDownloadView),
 * which no Maven registry serves: a bar filled to the percentage with the percentage, or the
 * outcome, written on it.
 */
package is.arontibo.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressDownloadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backgroundColor = Color.GRAY;
    private float progress;
    private String outcome;

    public ProgressDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Moves the bar to percentage (0..100) and clears a drawn outcome. */
    public void setPercentage(float percentage) {
        outcome = null;
        setProgress(percentage);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void drawSuccess() {
        outcome = "\u2713";
        invalidate();
    }

    public void drawFail() {
        outcome = "\u2717";
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width * Math.max(0, Math.min(progress, 100)) / 100f, height, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 2f);
        String label = outcome != null ? outcome : (int) progress + "%";
        canvas.drawText(label, width / 2f, height * 0.7f, paint);
    }
}
