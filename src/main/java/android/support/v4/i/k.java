package android.support.v4.i;

import android.view.View;
import android.view.ViewParent;

/**
 * Keeps one nested scrolling parent per type for view c. Overloads without a type argument use
 * type 0.
 */
public class k {
    private ViewParent a;
    private ViewParent b;
    private boolean d;
    private final View c;
    private int[] e;

    public k(View itemView) {
        this.c = itemView;
    }

    // Type 0 and type 1 each keep their own nested scrolling parent.
    private void a(int type, ViewParent parent) {
        switch (type) {
            case 0:
                a = parent;
                break;
            case 1:
                b = parent;
        }

    }

    /**
     * Any type other than 0 or 1 has no parent, so every dispatch for it returns false.
     */
    private ViewParent d(int type) {
        switch (type) {
            case 0:
                return a;
            case 1:
                return b;
            default:
                return null;
        }
    }

    public void a(boolean enabled) {
        // r.u is called with the view only when the flag was already set, and before the new value
        // is stored.
        if(d) {
            r.u(c);
        }

        d = enabled;
    }

    public boolean a() {
        return d;
    }

    public boolean a(float velocityX, float velocityY) {
        if(a()) {
            // Fling dispatch always goes to the type 0 parent.
            ViewParent parent = d(0);
            if(parent != null) {
                return u.a(parent, c, velocityX, velocityY);
            }
        }
        return false;
    }

    public boolean a(float velocityX, float velocityY, boolean consumed) {
        if(a()) {
            ViewParent parent = d(0);
            if(parent != null) {
                return u.a(parent, c, velocityX, velocityY, consumed);
            }
        }
        return false;
    }

    public boolean a(int type) {
        return d(type) != null;
    }

    public boolean a(int axes, int type) {
        // A parent already stored for this type counts as success, so the tree is not walked
        // again.
        if(a(type)) {
            return true;
        } else {
            if(a()) {
                ViewParent parent = c.getParent();
                View child = c;

                // The walk starts at the direct parent. child becomes the ancestor just below
                // parent, while c stays the original view.
                for(; parent != null; parent = parent.getParent()) {
                    if(u.a(parent, child, c, axes, type)) {
                        // The first ancestor that accepts is stored for this type, and the walk
                        // stops there.
                        a(type, parent);
                        u.b(parent, child, c, axes, type);
                        return true;
                    }

                    // A parent that is not a View leaves child unchanged for the next level up.
                    if(parent instanceof View) {
                        child = (View)parent;
                    }
                }
            }

            return false;
        }
    }

    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return a(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0);
    }

    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        if(a()) {
            ViewParent parent = d(type);
            if(parent == null) {
                return false;
            } else if(dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if(offsetInWindow != null) {
                    // Window location is read before and after dispatch. The difference is how far
                    // the view moved, e.g. y 120 then 95 gives -25.
                    c.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                u.a(parent, c, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                if(offsetInWindow != null) {
                    c.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }

                return true;
            } else {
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

    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return a(dx, dy, consumed, offsetInWindow, 0);
    }

    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if(a()) {
            ViewParent parent = d(type);
            if(parent == null) {
                return false;
            } else {
                if(dx != 0 || dy != 0) {
                    int startX = 0;
                    int startY = 0;
                    if(offsetInWindow != null) {
                        c.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }

                    if(consumed == null) {
                        // With no caller array, one two-element scratch array is reused, and each
                        // call overwrites it.
                        if(e == null) {
                            e = new int[2];
                        }

                        consumed = e;
                    }

                    // Cleared before dispatch so the return value reflects only this call.
                    consumed[0] = 0;
                    consumed[1] = 0;
                    u.a(parent, c, dx, dy, consumed, type);
                    if(offsetInWindow != null) {
                        c.getLocationInWindow(offsetInWindow);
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

    public boolean b() {
        return a(0);
    }

    public boolean b(int axes) {
        return a(axes, 0);
    }

    public void c() {
        c(0);
    }

    public void c(int type) {
        ViewParent parent = d(type);
        // Only a stored parent is called. The slot is then cleared, so a(type) reports false until
        // the next start.
        if(parent != null) {
            u.a(parent, c, type);
            a(type, null);
        }

    }
}
