/*
 * Stand-in for the ElasticDownload library's intro view (is.arontibo.library.IntroView), which no
 * Maven registry serves: a circle that grows into place, then tells its listener.
 */
package is.arontibo.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IntroView extends View {

    /** Told when the enter animation has run to its end. */
    public interface EnterAnimationListener {
        void onEnterAnimationFinished();
    }

    private static final long DURATION = 500;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private EnterAnimationListener listener;
    private float fraction;

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setListener(EnterAnimationListener listener) {
        this.listener = listener;
    }

    /** Back to the start: nothing drawn yet. */
    public void init() {
        fraction = 0;
        invalidate();
    }

    public void startAnimation() {
        init();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onEnterAnimationFinished();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f * fraction;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
