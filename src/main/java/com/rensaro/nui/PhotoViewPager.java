/*
 * A ViewPager that reports single taps, stretches its page-scroll animation by a settable factor,
 * and lets a zoomable TouchImageView child keep horizontal drags while it can still pan. Both
 * constructors run initTouch, which attaches a gesture detector and swaps the pager's private
 * scroller by reflection. setScrollDurationFactor then adjusts that swapped-in scroller.
 */
package com.rensaro.nui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class PhotoViewPager extends ViewPager {
    private DurationScroller scroller;
    private PhotoViewPager.PageTapListener pageTapListener;

    public PhotoViewPager(Context context) {
        super(context);
        initTouch();
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouch();
    }

    private void initTouch() {
        final GestureDetector gestureDetector = new GestureDetector(this.getContext(), new PhotoViewPager.SingleTapDetector());
        OnTouchListener gestureListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the pager still handles swipes
                // after the detector sees it.
                return false;
            }
        };
        this.setOnTouchListener(gestureListener);
        this.replaceScroller();
    }

    // Swaps the pager's internal scroller for one whose duration can be scaled
    private void replaceScroller() {
        try {
            // Reads the private fields of the support ViewPager by name so the new scroller keeps
            // the pager's own interpolator.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);
            this.scroller = new PhotoViewPager.DurationScroller(this.getContext(), (Interpolator) sInterpolator.get(null));
            mScroller.set(this, this.scroller);
        } catch (Exception e) {
        }
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true makes the pager leave the drag to the child; TouchImageView receives the
        // drag delta with its sign flipped.
        return v instanceof TouchImageView?((TouchImageView)v).canPanHorizontally(-dx):super.canScroll(v, checkV, dx, x, y);
    }

    public void setOnItemClickListener(PhotoViewPager.PageTapListener listener) {
        this.pageTapListener = listener;
    }

    public void setScrollDurationFactor(double scrollFactor) {
        this.scroller.setDurationFactor(scrollFactor);
    }

    private class SingleTapDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            if(PhotoViewPager.this.pageTapListener != null) {
                // Reports the pager's current page, not the touched position.
                PhotoViewPager.this.pageTapListener.onPageTap(PhotoViewPager.this.getCurrentItem());
            }

            return true;
        }
    }

    public class DurationScroller extends Scroller {
        /**
         * 1.0 leaves durations unchanged.
         */
        private double durationFactor = 1.0D;

        public DurationScroller(Context context, Interpolator interpolatorX) {
            super(context, interpolatorX);
        }

        public void setDurationFactor(double scrollFactor) {
            this.durationFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The factor multiplies the requested time, e.g. 200 ms at factor 50 becomes 10000 ms;
            // the int cast drops any fraction.
            super.startScroll(startX, startY, dx, dy, (int)(duration * this.durationFactor));
        }
    }

    public interface PageTapListener {
        void onPageTap(int position);
    }
}
