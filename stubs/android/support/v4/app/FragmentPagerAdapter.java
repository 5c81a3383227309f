// Stand-in for the support library's fragment pager adapter: pages are platform Fragments that the
// adapter adds into the pager through the activity's fragment manager.
package android.support.v4.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {
    private final FragmentManager manager;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** Number of pages. */
    public abstract int getCount();

    /** The page at position. */
    public abstract Fragment getItem(int position);

    /** The tag a page is added under; null for none. */
    protected String getPageTag(int position) {
        return null;
    }

    // Adds every page into the pager. A fragment left under the same tag (an earlier adapter, or
    // one the fragment manager restored) is removed first.
    public void addPages(ViewGroup pager) {
        // All pages are added in one transaction here, while the support library adds each page
        // only when the pager instantiates it.
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment old = manager.findFragmentByTag(getPageTag(i));
            if (old != null) {
                transaction.remove(old);
            }
            transaction.add(pager.getId(), getItem(i), getPageTag(i));
        }
        transaction.commitNowAllowingStateLoss();
    }
}
