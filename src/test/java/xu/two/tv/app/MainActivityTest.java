/*
 * Launches MainActivity with two of the tabs' packages installed. It checks the number of pages,
 * the first page's tile order, a second-page label and the badge colour on each first-page tile,
 * which follows the installed version against the list's.
 */
package xu.two.tv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static xu.two.tv.app.MarketServer.badgeIs;
import static xu.two.tv.app.MarketServer.grid;
import static xu.two.tv.app.MarketServer.waitFor;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsOnePagePerBundledTabWithBadges() throws Exception {
        // Version 1 matches the list, so this tile should read as installed.
        MarketServer.install("tv.demo.weather", false);
        // Version 0 is below the list's 1, so this tile should show the newer-version badge.
        MarketServer.install("tv.demo.chess", false, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        GridView grid = grid(activity, 0);
        assertEquals(3, grid.getChildCount());
        assertEquals("Player", ((TextView) grid.getChildAt(0).findViewById(R.id.app_item_label)).getText().toString());
        assertEquals("Chess", ((TextView) grid.getChildAt(2).findViewById(R.id.app_item_label)).getText().toString());
        // The badges are polled with waitFor, which runs the main looper for up to five seconds,
        // rather than read once.
        assertTrue(waitFor(() -> badgeIs(grid, 1, MarketServer.INSTALLED) && badgeIs(grid, 0, MarketServer.NOT_INSTALLED)
                && badgeIs(grid, 2, MarketServer.NEWER)));
        assertEquals("News", ((TextView) grid(activity, 1).getChildAt(1).findViewById(R.id.app_item_label)).getText().toString());
    }
}
