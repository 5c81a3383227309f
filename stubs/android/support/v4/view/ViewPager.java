// Stand-in for the support library's ViewPager: a plain pager over ViewGroup. The adapter's pages
// sit side by side one width apart; a horizontal swipe or setCurrentItem scrolls one page through
// mScroller (PhotoViewPager replaces mScroller and reads sInterpolator by reflection, so both keep
// these names).
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            input -= 1.0f;
            return input * input * input * input * input + 1.0f;
        }
    };

    private Scroller mScroller;
    private FragmentPagerAdapter adapter;
    private int current;
    private PageTransformer transformer;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private int state;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private boolean childScrolls;

    // Steps the page scroll about once a frame (a draw calls computeScroll too).
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            computeScroll();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, sInterpolator);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        // current always restarts at 0 and this stub saves no instance state, so a recreated pager
        // opens on the first page; the support ViewPager restores its saved current item.
        current = 0;
        adapter.addPages(this);
        requestLayout();
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean selected = item != current;
        current = item;

        // Scrolls to the page (also back to it after a drag that did not turn it).
        int dx = current * getWidth() - getScrollX();
        if (dx != 0) {
            mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, (int) ((Math.abs(dx) / (float) getWidth() + 1) * 100)));
            state(2);
            postDelayed(frame, 16);
        } else {
            state(0);
        }

        if (selected) {
            for (OnPageChangeListener listener : listeners) {
                listener.onPageSelected(item);
            }
        }
    }

    /** Sets the page transformer; the drawing order flag is not used here. */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.transformer = transformer;
        transformPages();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /** Whether v, or a child of it under (x, y), can scroll horizontally against a drag of dx. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int left = x + v.getScrollX();
            int top = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (left >= child.getLeft() && left < child.getRight() && top >= child.getTop() && top < child.getBottom()
                        && canScroll(child, true, dx, left - child.getLeft(), top - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            removeCallbacks(frame);
            if (mScroller.isFinished()) {
                state(0);
            } else {
                postDelayed(frame, 16);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int top, int oldl, int oldTop) {
        super.onScrollChanged(l, top, oldl, oldTop);
        int width = getWidth();
        if (width > 0) {
            int position = l / width;
            int offset = l - position * width;
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrolled(position, offset / (float) width, offset);
            }
        }
        transformPages();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int top, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int page = pageOf(child);
            child.layout(page * width, 0, (page + 1) * width, b - top);
        }
        if (mScroller.isFinished() && !dragging) {
            scrollTo(current * width, 0);
        }
        transformPages();
    }

    private int pageOf(View child) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getView() == child) {
                return i;
            }
        }
        return 0;
    }

    // Hands each page its position relative to the current scroll (0 in front, 1 one page to the
    // right). Only pages partly in view stay visible, so pages a transformer moves over the view
    // take no touches.
    private void transformPages() {
        if (getWidth() == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            float position = (page.getLeft() - getScrollX()) / (float) getWidth();
            // This stub hides pages that are fully out of view; the support ViewPager never
            // changes a page's visibility.
            page.setVisibility(Math.abs(position) < 1 ? VISIBLE : INVISIBLE);
            if (transformer != null) {
                transformer.transformPage(page, position);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    // A drag starts once the finger has moved past the touch slop, mostly sideways, unless a
    // child under it can scroll that way (then the child keeps the gesture). Released, the drag
    // turns one page in its direction.
    private void track(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Only the first pointer's coordinates are read and pointer down and up events are
        // ignored, whereas the support ViewPager follows the active pointer when fingers change.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                dragging = false;
                childScrolls = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX;
                // Here a move counts as sideways as soon as horizontal travel exceeds vertical
                // travel; the support ViewPager needs horizontal travel above twice the vertical
                // and gives the gesture up once vertical travel passes the slop.
                if (!dragging && !childScrolls && Math.abs(x - downX) > touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
                    if (dx != 0 && canScroll(this, false, (int) dx, (int) x, (int) y)) {
                        childScrolls = true;
                    } else {
                        dragging = true;
                        mScroller.forceFinished(true);
                        state(1);
                    }
                }
                if (dragging) {
                    int max = adapter == null ? 0 : (adapter.getCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(max, (int) (getScrollX() - dx))), 0);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Any drag that passed the slop turns exactly one page, chosen only from where
                    // the finger lifted relative to where it went down; the support ViewPager
                    // weighs fling velocity, distance and scroll offset.
                    setCurrentItem(current + (x < downX ? 1 : x > downX ? -1 : 0));
                }
                break;
        }
    }

    private void state(int value) {
        if (state != value) {
            state = value;
            for (OnPageChangeListener listener : listeners) {
                listener.onPageScrollStateChanged(value);
            }
        }
    }

    /** Page-change listener. */
    public interface OnPageChangeListener {
        /** A page was selected. */
        void onPageSelected(int position);

        /** The pager scrolled: first visible page, its offset as a fraction and in pixels. */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** Scroll state: 0 idle, 1 dragging, 2 settling. */
        void onPageScrollStateChanged(int state);
    }

    /** Page transformer. */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }
}
