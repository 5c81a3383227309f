/*
 * Tracks, for one view, the ancestor that takes part in a nested scroll, and forwards the view's
 * scroll and fling events to it through ViewParentCompat. startNestedScroll walks up the parent
 * chain until an ancestor accepts, then stores it in the slot for the given type. The dispatch
 * methods read that slot, and stopNestedScroll notifies the parent and clears the slot. Calls are
 * expected in the order start, any number of pre-scroll and scroll dispatches, then stop. Every
 * dispatch returns false while nesting is disabled, but a parent already stored still makes start
 * and hasNestedScrollingParent report true.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Keeps one nested scrolling parent per type for the view. Overloads without a type argument use
 * type 0.
 */
public class NestedScrollingChildHelper {
    /**
     * Slot for type 0, which the fling dispatches and every overload without a type also use.
     */
    private ViewParent nestedScrollingParentTouch;
    /**
     * Slot for type 1. A set for any other type is silently ignored.
     */
    private ViewParent nestedScrollingParentNonTouch;
    private boolean nestedScrollingEnabled;
    private final View view;
    /**
     * Created on first need by dispatchNestedPreScroll when the caller passes no consumed array,
     * then shared by all such calls.
     */
    private int[] tempNestedScrollConsumed;

    /**
     * This view is reported to every parent as the target, and its window location is the one
     * measured.
     */
    public NestedScrollingChildHelper(View itemView) {
        this.view = itemView;
    }

    // Type 0 and type 1 each keep their own nested scrolling parent.
    private void setNestedScrollingParentForType(int type, ViewParent parent) {
        switch (type) {
            case 0:
                nestedScrollingParentTouch = parent;
                break;
            case 1:
                nestedScrollingParentNonTouch = parent;
        }

    }

    /**
     * Any type other than 0 or 1 has no parent, so every dispatch for it returns false.
     */
    private ViewParent getNestedScrollingParentForType(int type) {
        switch (type) {
            case 0:
                return nestedScrollingParentTouch;
            case 1:
                return nestedScrollingParentNonTouch;
            default:
                return null;
        }
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        // ViewCompat.stopNestedScroll is called with the view only when the flag was already set, and before the new value
        // is stored.
        if(nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }

        // Setting true while already true still runs the stop call first.
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * Returns whatever the type 0 parent's onNestedPreFling reports. It is false without a parent
     * or while disabled.
     */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if(isNestedScrollingEnabled()) {
            // Fling dispatch always goes to the type 0 parent.
            ViewParent parent = getNestedScrollingParentForType(0);
            if(parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, view, velocityX, velocityY);
            }
        }
        return false;
    }

    /**
     * consumed is passed on so the parent knows whether the view flung itself. The parent's answer
     * is returned unchanged.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if(isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollingParentForType(0);
            if(parent != null) {
                return ViewParentCompat.onNestedFling(parent, view, velocityX, velocityY, consumed);
            }
        }
        return false;
    }

    public boolean hasNestedScrollingParent(int type) {
        return getNestedScrollingParentForType(type) != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        // A parent already stored for this type counts as success, so the tree is not walked
        // again.
        if(hasNestedScrollingParent(type)) {
            return true;
        } else {
            if(isNestedScrollingEnabled()) {
                ViewParent parent = view.getParent();
                View child = view;

                // The walk starts at the direct parent. child becomes the ancestor just below
                // parent, while view stays the original view.
                for(; parent != null; parent = parent.getParent()) {
                    // Each ancestor is asked with child, its direct child on the path, and with
                    // view as the target. For example, for view V in layout A inside scroller S, S
                    // is asked with child A and target V.
                    if(ViewParentCompat.onStartNestedScroll(parent, child, view, axes, type)) {
                        // The first ancestor that accepts is stored for this type, and the walk
                        // stops there.
                        setNestedScrollingParentForType(type, parent);
                        // Only the accepting ancestor gets this call. The ancestors below it that
                        // declined are not called again.
                        ViewParentCompat.onNestedScrollAccepted(parent, child, view, axes, type);
                        return true;
                    }

                    // A parent that is not a View leaves child unchanged for the next level up.
                    if(parent instanceof View) {
                        child = (View)parent;
                    }
                }
            }

            // Reached when nesting is disabled or no ancestor accepted. Nothing is stored, so
            // later dispatches for this type return false.
            return false;
        }
    }

    /**
     * Type 0 form.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        if(isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollingParentForType(type);
            // With no stored parent, offsetInWindow is left as the caller passed it.
            if(parent == null) {
                return false;
            } else if(dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if(offsetInWindow != null) {
                    // Window location is read before and after dispatch. The difference is how far
                    // the view moved, e.g. y 120 then 95 gives -25.
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // The parent may move this view, which is why the location is read again
                // afterward.
                ViewParentCompat.onNestedScroll(parent, view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                if(offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }

                // True whenever the call was made, whatever the parent did with the leftover.
                return true;
            } else {
                // All four deltas are zero, so no call is made and the offset reports no movement.
                if(offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, 0);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if(isNestedScrollingEnabled()) {
            ViewParent parent = getNestedScrollingParentForType(type);
            if(parent == null) {
                return false;
            } else {
                // With both deltas zero no call is made, and consumed is left as the caller passed
                // it.
                if(dx != 0 || dy != 0) {
                    int startX = 0;
                    int startY = 0;
                    if(offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }

                    if(consumed == null) {
                        // With no caller array, one two-element scratch array is reused, and each
                        // call overwrites it.
                        if(tempNestedScrollConsumed == null) {
                            tempNestedScrollConsumed = new int[2];
                        }

                        consumed = tempNestedScrollConsumed;
                    }

                    // Cleared before dispatch so the return value reflects only this call.
                    consumed[0] = 0;
                    consumed[1] = 0;
                    // The parent writes the part of dx and dy it took into consumed. For example,
                    // dy 30 with consumed[1] set to 12 leaves 18 for the view.
                    ViewParentCompat.onNestedPreScroll(parent, view, dx, dy, consumed, type);
                    if(offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] -= startX;
                        offsetInWindow[1] -= startY;
                    }

                    // True if any part of dx or dy was consumed.
                    return consumed[0] != 0 || consumed[1] != 0;
                } else {
                    if(offsetInWindow != null) {
                        offsetInWindow[0] = 0;
                        offsetInWindow[1] = 0;
                    }

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Type 0 forms of the query, start and stop.
     */
    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParent(0);
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScroll(axes, 0);
    }

    public void stopNestedScroll() {
        stopNestedScroll(0);
    }

    /**
     * With no stored parent this does nothing, so a second stop for the same type makes no call.
     */
    public void stopNestedScroll(int type) {
        ViewParent parent = getNestedScrollingParentForType(type);
        // Only a stored parent is called. The slot is then cleared, so hasNestedScrollingParent(type) reports false until
        // the next start.
        if(parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, view, type);
            setNestedScrollingParentForType(type, null);
        }

    }
}
