package xu.two.tv.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Android host's part of the README's start command, not a test: launches MainActivity under
 * Robolectric and prints each page's tiles by label, once the market servers have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 10; i++) {
            MarketServer.settle();
        }
        String[] titles = activity.getResources().getStringArray(R.array.tabTags);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder line = new StringBuilder(titles[page] + ":");
            GridView grid = MarketServer.grid(activity, page);
            for (int i = 0; i < grid.getChildCount(); i++) {
                line.append("  ").append(((TextView) grid.getChildAt(i).findViewById(R.id.app_item_label)).getText());
            }
            System.out.println(line);
        }
    }
}
