// Stand-in for the support library's ViewCompat: the call k makes, onto the platform View.
package android.support.v4.i;

import android.view.View;

public class r {
    public static void u(View view) {
        view.stopNestedScroll();
    }
}
