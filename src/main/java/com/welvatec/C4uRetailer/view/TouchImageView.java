/*
 * Pinch events go to a ScaleGestureDetector, whose listener scales the current image matrix around
 * the fingers' focus point. Zoom is held as a running total and clamped to between 1 and 4.
 */
package com.welvatec.C4uRetailer.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a two-finger pinch, between the layout's fit (1x) and 4x. Zooming
 * back to 1x restores the layout's scale type; single taps still reach the click listener.
 */
public class TouchImageView extends ImageView {

    private final ScaleType fitType;
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fitType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is chosen so the running total stays within 1 to 4. With zoom 3.5 and a
                // gesture factor of 1.5: min(4, 5.25) is 4, and 4 / 3.5 gives about 1.143, so the
                // image grows only as far as 4x.
                float factor = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())) / zoom;
                if (getScaleType() != ScaleType.MATRIX) {
                    // The fitted matrix is copied before switching, so the first zoom step starts
                    // from where the layout placed the image.
                    Matrix start = new Matrix(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(start);
                }
                zoom *= factor;
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                // Going back to the layout's scale type drops the matrix, so the image returns to
                // its fitted position.
                if (zoom <= 1f) setScaleType(fitType);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A pinch in progress or any multi-finger event is consumed here, so it never counts as a
        // click.
        if (scaleDetector.isInProgress() || event.getPointerCount() > 1) return true;
        return super.onTouchEvent(event);
    }
}
