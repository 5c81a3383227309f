/*
 * Draws its drawable through an image matrix that place rebuilds from three values: zoom and the
 * corner imageX, imageY. Each touch event goes to both a ScaleGestureDetector and a
 * GestureDetector. Pinches and double taps go through zoomBy, and drags go through place. place
 * clamps the position so the image is centred on an axis where it fits and covers the view where
 * it does not. A new bitmap or a new view size resets zoom to 1 and places the image again.
 */
package com.rensaro.nui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView fitted to its bounds that zooms (pinch, or a double tap to toggle) and pans when
 * zoomed. A single tap performs a click.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;

    private final Matrix matrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    // Zoom over the fitted size, and the image's top-left corner in view pixels.
    private float zoom = 1f;
    private float imageX;
    private float imageY;
    /**
     * Scaled width from the last place call, which canPanHorizontally compares with the view
     * width.
     */
    private float imageWidth;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distance is the last position minus the current one, so it is subtracted to make
                // the image follow the finger.
                place(imageX - distanceX, imageY - distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor 1/zoom returns to 1. At zoom 1 the factor is
                // MAX_ZOOM, so zoom goes from 1 to 3 about the tapped point.
                zoomBy(zoom > 1f ? 1f / zoom : MAX_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Whether the image can move to show more of itself: direction below 0 for its left part, above
     * 0 for its right part (as canScrollHorizontally). False while it fits in the view.
     */
    public boolean canPanHorizontally(int direction) {
        // For example, with a view 400 wide and an image 900 wide at x -200, left is true (-200 <
        // 0) and right is true (700 > 400).
        return direction < 0 ? imageX < 0 : imageX + imageWidth > getWidth();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // place does nothing until the view has a size; onSizeChanged covers that case.
        zoom = 1f;
        place(0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoom = 1f;
        place(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger means a pinch: the pager must not take it for a swipe.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    // Keeps the point under (focusX, focusY) in place while the zoom changes.
    private void zoomBy(float factor, float focusX, float focusY) {
        // Zoom stays within 1..MAX_ZOOM, so ratio is the factor actually applied after clamping.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float ratio = newZoom / zoom;
        zoom = newZoom;
        // For example, going from zoom 1 to 2 about x 200 with imageX 0 gives a corner at 200 -
        // 200 * 2 = -200, so the point at 200 stays there.
        place(focusX - (focusX - imageX) * ratio, focusY - (focusY - imageY) * ratio);
    }

    // Shows the image at the zoom with its corner at (x, y): centred on an axis where it fits,
    // otherwise kept covering the view.
    private void place(float x, float y) {
        Drawable drawable = getDrawable();
        // Without a drawable or a size there is nothing to fit, and the previous matrix is kept.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Uses the smaller of the two axis ratios, so the whole image fits at zoom 1.
        float scale = zoom * Math.min(getWidth() / (float) drawable.getIntrinsicWidth(),
                getHeight() / (float) drawable.getIntrinsicHeight());
        imageWidth = drawable.getIntrinsicWidth() * scale;
        float imageHeight = drawable.getIntrinsicHeight() * scale;
        // When the image is wider than the view, x is kept between width - imageWidth and 0 so no
        // gap shows. For example, a view 400 wide and an image 900 wide allow -500..0.
        imageX = imageWidth <= getWidth() ? (getWidth() - imageWidth) / 2 : Math.max(getWidth() - imageWidth, Math.min(0, x));
        imageY = imageHeight <= getHeight() ? (getHeight() - imageHeight) / 2 : Math.max(getHeight() - imageHeight, Math.min(0, y));

        matrix.setScale(scale, scale);
        matrix.postTranslate(imageX, imageY);
        setImageMatrix(matrix);
    }
}
