package xu.two.tv.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xu.two.tv.app.fragments.ItemFragment;

/**
 * The Android host's part of the README's start command, not a test: launches MainActivity under
 * Robolectric and prints each page's tiles by label, once the market servers have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity);
    }

    private static void print(MainActivity activity) {
        String[] titles = activity.getResources().getStringArray(R.array.tabTags);
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ItemFragment && fragment.getView() != null
                        && fragment.getArguments().getInt("page_index") == page) {
                    StringBuilder line = new StringBuilder(titles[page] + ":");
                    GridView grid = fragment.getView().findViewById(R.id.all_apps);
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        line.append("  ").append(((TextView) grid.getChildAt(i).findViewById(R.id.app_item_label)).getText());
                    }
                    System.out.println(line);
                }
            }
        }
    }
}
