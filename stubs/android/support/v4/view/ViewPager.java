// Stand-in for the support library's ViewPager.SimpleOnPageChangeListener: only the members
// TabPageChangeListener overrides.
package android.support.v4.view;

public class ViewPager {
    /**
     * Lacks onPageScrollStateChanged, which the support class also gives an empty body.
     */
    public static class SimpleOnPageChangeListener {
        public SimpleOnPageChangeListener() {
        }

        /** onPageScrolled, without the pixel offset. */
        public void onPageScrolled(int position, float positionOffset) {
        }

        public void onPageSelected(int position) {
        }
    }
}
