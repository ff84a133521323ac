// Stand-in for the support library's pager adapter (ViewPager's PagerAdapter): only the members
// ListPagerAdapter overrides.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the support library's PagerAdapter, the page methods are abstract here and getCount is
 * absent; there, the page methods have bodies and getCount is abstract.
 */
public abstract class PagerAdapter {
    public PagerAdapter() {
    }

    /** Adds page position to container and returns its key object. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes page position from container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
