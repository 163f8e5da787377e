/*
 * An ImageView whose measured height, once enabled, is derived from its measured width and a
 * stored ratio. Both setters request a new layout so a change applies on the next measure.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, when enabled, keeps its height at width / aspectRatio.
 */
public class AspectRatioImageView extends ImageView {

    private boolean aspectRatioEnabled;
    /**
     * 1 means square until a ratio is set.
     */
    private float aspectRatio = 1f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    /** ratio = width / height; values <= 0 are ignored. */
    public void setAspectRatio(float ratio) {
        if (ratio > 0) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled) {
            int width = getMeasuredWidth();
            // Height overrides whatever the parent allowed. Width 300 with ratio 1.5 gives
            // round(200.0) = 200, and ratio 0.75 gives 400. The ratio is never zero because the
            // setter ignores values <= 0.
            setMeasuredDimension(width, Math.round(width / aspectRatio));
        }
    }
}
