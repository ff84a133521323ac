// Stand-in for the support library's ViewPager.SimpleOnPageChangeListener, kept under its
// obfuscated name: only the members TabPageChangeListener overrides.
package android.support.v4.e;

public class bu {
    public bu() {
    }

    /** onPageScrolled, without the pixel offset. */
    public void a(int position, float offset) {
    }

    /** onPageSelected. */
    public void o(int position) {
    }
}
