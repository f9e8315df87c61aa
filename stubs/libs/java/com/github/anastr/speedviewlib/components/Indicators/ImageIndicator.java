// Stand-in for speedviewlib's ImageIndicator: only what SugarTrend calls.
package com.github.anastr.speedviewlib.components.Indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * A needle drawn from a drawable at the given size (px), centred on the gauge's centre and turned
 * by the gauge's angle; the image itself points straight up.
 */
public class ImageIndicator {

    private final Drawable image;
    private final int width;
    private final int height;

    public ImageIndicator(Context context, int imageResource, int width, int height) {
        this.image = ContextCompat.getDrawable(context, imageResource);
        this.width = width;
        this.height = height;
    }

    public void draw(Canvas canvas, float centerX, float centerY, float degrees) {
        int saved = canvas.save();
        canvas.rotate(degrees, centerX, centerY);
        image.setBounds((int) (centerX - width / 2f), (int) (centerY - height / 2f),
                (int) (centerX + width / 2f), (int) (centerY + height / 2f));
        image.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
