/*
 * Checks that NestedScrollingChildHelper, attached to a plain View two levels down, finds the
 * nearest ancestor that accepts a vertical nested scroll and forwards each phase to it. The outer
 * FrameLayout's overrides log every callback into the shared calls buffer and return fixed
 * answers. The test can then compare both the helper's return values and the exact order of start,
 * pre-scroll, scroll, pre-fling, fling and stop.
 */
package android.support.v4.view;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NestedScrollingChildHelper dispatching a view's nested scroll to the platform nested-scrolling parent above it. */
@RunWith(RobolectricTestRunner.class)
public class NestedScrollTest {
    /**
     * Filled by the outer layout's callbacks; each entry ends in a space except stop, so the whole
     * run reads as one line.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void dispatchesToNestedScrollingParent() {
        FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                calls.append("start ");
                return axes == SCROLL_AXIS_VERTICAL;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                calls.append("pre ").append(dy).append(' ');
                // Takes half of the offered dy, so the 10 sent at the pre-scroll comes back as 5
                // in consumed[1].
                consumed[1] = dy / 2;
            }

            @Override
            public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) {
                calls.append("scroll ").append(dyU).append(' ');
            }

            @Override
            public boolean onNestedPreFling(View target, float vx, float vy) {
                calls.append("prefling ");
                return false;
            }

            @Override
            public boolean onNestedFling(View target, float vx, float vy, boolean consumed) {
                calls.append("fling ");
                return true;
            }

            @Override
            public void onStopNestedScroll(View child) {
                calls.append("stop");
            }
        };
        // Has no overrides, so as a ViewGroup it declines the nested scroll and the helper keeps
        // walking up to outer.
        FrameLayout middle = new FrameLayout(outer.getContext());
        View view = new View(outer.getContext());
        middle.addView(view);
        outer.addView(middle);

        NestedScrollingChildHelper helper = new NestedScrollingChildHelper(view);
        // Without this, startNestedScroll returns false and nothing is dispatched.
        helper.setNestedScrollingEnabled(true);
        assertTrue(helper.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        int[] consumed = new int[2];
        assertTrue(helper.dispatchNestedPreScroll(0, 10, consumed, null));
        assertEquals(5, consumed[1]);
        assertTrue(helper.dispatchNestedScroll(0, 5, 0, 3, null));
        assertFalse(helper.dispatchNestedPreFling(0f, 900f));
        assertTrue(helper.dispatchNestedFling(0f, 900f, false));
        helper.stopNestedScroll();
        assertFalse(helper.hasNestedScrollingParent());
        assertEquals("start pre 10 scroll 3 prefling fling stop", calls.toString());
    }
}
