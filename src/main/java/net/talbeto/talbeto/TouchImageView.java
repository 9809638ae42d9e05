/*
 * Keeps one matrix as the picture's whole position and zoom. fit() resets it to a centred fit
 * whenever the drawable or the view size changes. Pinches and double taps go through zoomTo, which
 * clamps the scale and scales the matrix about the gesture's focus, while drags translate it.
 * After each change keepInView pulls the picture back into place. The scale field tracks the zoom
 * relative to the fit, and setScale notifies the activity only when that crosses 1.
 */
package net.talbeto.talbeto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture fitted to the view that zooms with a pinch or a double tap, between 1 (fitted) and the
 * maximum zoom, and pans while zoomed. Leaving scale 1 and coming back to it are reported to the
 * activity through PictureGalleryFragment.PictureGalleryFragmentListener.pictureZoomed.
 */
public class TouchImageView extends ImageView {

    /**
     * Double tap zooms to this scale, and it is also the maximum until setMaxZoom changes it.
     */
    private static final float DOUBLE_TAP_ZOOM = 3f;

    private final Activity activity;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxZoom = DOUBLE_TAP_ZOOM;
    /**
     * Zoom relative to the fitted picture, kept in step with the matrix: 1 is fitted, and anything
     * above 1 allows panning.
     */
    private float scale = 1f;

    public TouchImageView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is per step, so it multiplies the current scale; scale 2
                // with factor 1.1 asks for 2.2, and zoomTo clamps that.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A toggle: any zoom above 1 returns to fitted, and fitted goes to 3x about the
                // tapped point.
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While fitted, drags move nothing. The distances are the scroll since the last
                // event, so they are negated to follow the finger.
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so one stream can carry a pinch, a drag or a double tap.
        // Returning true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Fits the whole picture, centred, and goes back to scale 1. */
    private void fit() {
        Drawable drawable = getDrawable();
        // With no drawable, no known size or no layout yet, there is nothing to fit;
        // setImageDrawable and onSizeChanged call again later.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) return;

        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        setScale(1f);
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        // Clamps to the range 1 to maxZoom. Reaching 1 refits from scratch rather than scaling
        // down, which also drops any pan offset.
        newScale = Math.max(1f, Math.min(newScale, maxZoom));
        if (newScale == 1f) {
            fit();
            return;
        }
        // postScale multiplies onto the matrix, so only the ratio is applied; going from scale 2
        // to 3 applies 1.5.
        float factor = newScale / scale;
        matrix.postScale(factor, factor, focusX, focusY);
        setScale(newScale);
        keepInView();
    }

    /** Centres a side smaller than the view and keeps a larger side from leaving a gap. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Gives the picture's current rectangle in view coordinates.
        matrix.mapRect(bounds);
        matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // For a view 1000 wide, a picture spanning 100..700 (600 wide) shifts (1000-600)/2-100 =
        // 100 and ends centred at 200..800. A wider picture that starts at 50 shifts -50, and one
        // that ends at 900 shifts +100.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    private void setScale(float newScale) {
        boolean wasZoomed = scale > 1f;
        scale = newScale;
        // Steps that stay above 1 send nothing, and an activity that is not the listener is never
        // called.
        if (wasZoomed != scale > 1f && activity instanceof PictureGalleryFragment.PictureGalleryFragmentListener) {
            ((PictureGalleryFragment.PictureGalleryFragmentListener) activity).pictureZoomed(scale > 1f);
        }
    }
}
