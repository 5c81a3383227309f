package com.pelsarix.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Every shared property is reset on each call, so values from an earlier position never carry
 * over.
 */
public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Order matters. The base reset comes first so subclass values win, and the overlay is
        // applied last.
        applyBaseTransform(page, position);
        applyTransform(page, position);
        applyOverlay(page, position);
    }

    /**
     * Called each {@link #transformPage(View, float)}. After base transformation is applied
     */
    protected abstract void applyTransform(View page, float position);

    /**
     * Called each {@link #transformPage(View, float)}. After {@link #applyTransform(View, float)}
     */
    protected void applyOverlay(View page, float position) {
    }

    /**
     * Apply a property transformation to the given page.
     *
     * @param page Apply the transformation to this page
     * @param position Position of page relative to the current front-and-center
     *                position of the pager. 0 is front and center. 1 is one full
     *                page position to the right, and -1 is one page position to the left.
     */
    protected void applyBaseTransform(View page, float position) {
        final float width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        // The page is shifted back by its offset in widths: width 1080 at position 0.5 gives -540.
        // Centered translation leaves it at 0.
        page.setTranslationX(isCenteredTranslation() ? 0 : -width * position);
        if (isFadeEnabled()) {
            // Pages at or beyond one position, e.g. -1 or 1.2, get alpha 0. Pages strictly between
            // stay opaque.
            page.setAlpha(!(position <= -1) && !(position >= 1) ? 1 : 0);
        }
        else {
            page.setAlpha(1);
        }
    }

    /**
     * Apply translation round the center of image
     */
    protected boolean isCenteredTranslation() {
        return false;
    }

    /**
     * Return true if you want to support fade animation
     */
    protected boolean isFadeEnabled() {
        return true;
    }
}
