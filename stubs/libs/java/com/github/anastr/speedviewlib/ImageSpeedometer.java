// Stand-in for speedviewlib's ImageSpeedometer: only what SugarTrend calls.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Indicators.ImageIndicator;

/**
 * A gauge whose dial is the view's background image (android:background in the layout) and whose
 * needle is an ImageIndicator. Speeds run from 0 to 100 and turn the needle from -135 to +135
 * degrees (0 points straight up); speedTo moves it there over the given time.
 */
public class ImageSpeedometer extends View {

    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;
    private static final float START_DEGREES = -135f;
    private static final float SWEEP_DEGREES = 270f;

    private ImageIndicator indicator;
    private float speed = MIN_SPEED;
    private ValueAnimator animator;

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(ImageIndicator indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public void speedTo(float speed, long moveDuration) {
        float target = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.speed, target);
        animator.setDuration(moveDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ImageSpeedometer.this.speed = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator != null) {
            float degrees = START_DEGREES + (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED) * SWEEP_DEGREES;
            indicator.draw(canvas, getWidth() / 2f, getHeight() / 2f, degrees);
        }
    }
}
