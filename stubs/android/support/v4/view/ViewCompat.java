// Stand-in for the support library's ViewCompat: the call NestedScrollingChildHelper makes, onto the platform View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void stopNestedScroll(View view) {
        view.stopNestedScroll();
    }
}
