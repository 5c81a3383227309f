// Stand-in for the support library's fragment activity (the real one ships only as an AAR),
// over the platform Activity and its fragment manager.
package android.support.v4.a;

import android.app.Activity;
import android.app.FragmentManager;

public class i extends Activity {
    public FragmentManager f() {
        return getFragmentManager();
    }
}
