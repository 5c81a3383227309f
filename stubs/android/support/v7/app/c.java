// Stand-in for the support library's app-compat activity, over the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.a.i;
import android.support.v7.widget.Toolbar;

public class c extends i {
    /** The action bar, or null when the window has none. */
    public a_2 g() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }

    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
