// Stand-in for the support library's pager adapter (ViewPager's PagerAdapter), kept under its
// obfuscated name: only the members ListPagerAdapter overrides.
package android.support.v4.e;

import android.view.View;
import android.view.ViewGroup;

public abstract class ai {
    public ai() {
    }

    /** instantiateItem: adds page position to container and returns its key object. */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem: removes page position from container. */
    public abstract void a(ViewGroup container, int position, Object object);

    /** isViewFromObject. */
    public abstract boolean b(View view, Object object);
}
