/*
 * Zooms each page about its centre after the base transform: position 0.5 gives scale 1.5 and
 * alpha 0.5, and pages one or more positions away are hidden.
 */
package com.pelsarix.transform;

import android.view.View;

public class ZoomPageTransformer extends BasePageTransformer {

    @Override
    protected void applyTransform(View page, float position) {
        final float scale = Math.abs(position) + 1;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setAlpha((position < -1f || position > 1f) ? 0f : 1f - (scale - 1));
        if (position == -1){
            page.setTranslationX(-1*page.getWidth());
        }
    }
}
