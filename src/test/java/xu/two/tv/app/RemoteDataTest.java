/*
 * Robolectric tests that start MainActivity against a MarketServer rule, which answers request
 * paths with canned bodies or error codes and counts the requests to each path. The tests check
 * four things. An app list served from the fallback path replaces the bundled pages and is written
 * to a file. A failing list keeps the three bundled pages. Typed digit passwords toggle
 * DataManager's show-all flag and swap the pager adapter. Area restriction follows a
 * comma-separated forbidden list and a city lookup.
 */
package xu.two.tv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static xu.two.tv.app.MarketServer.grid;
import static xu.two.tv.app.MarketServer.settle;
import static xu.two.tv.app.MarketServer.waitFor;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xu.two.tv.app.business.DataManager;
import xu.two.tv.app.business.restrictfunction.AreaRestrict;
import xu.two.tv.app.business.restrictfunction.RestrictConstant;
import xu.two.tv.app.business.restrictfunction.RestrictManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {

    /**
     * Primary app-list path; the tests make it fail so that the client moves on to MIRROR_LIST.
     */
    private static final String LIST = "/market/marketapp_list.json";
    private static final String MIRROR_LIST = "/mirror/marketapp_list.json";
    /**
     * The tests expect this to give exactly one page, so the second tab, named unknown and holding
     * no apps, must not become a page.
     */
    private static final String SERVED = "[{\"tabName\": \"all\", \"apps\": [{\"label\": \"Music\","
            + " \"packageName\": \"tv.demo.music\", \"downloadUrl\": \"http://localhost/market/app.apk\"}]},"
            + " {\"tabName\": \"unknown\", \"apps\": []}]";

    @Rule
    public MarketServer server = new MarketServer();

    /**
     * visible() attaches the window so the grids lay out their item views, which getChildAt in
     * label and the grid checks rely on.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /**
     * getChildAt counts only item views that currently exist in the grid, so position must be a
     * laid-out tile of that page.
     */
    private static String label(MainActivity activity, int page, int position) {
        return ((TextView) grid(activity, page).getChildAt(position).findViewById(R.id.app_item_label)).getText().toString();
    }

    @Test
    public void servedListFromTheNextUrlReplacesThePagesAndIsSaved() throws Exception {
        // answer returns the server, so both paths are set in one chain: a 500 on the primary
        // list, the served JSON on the mirror.
        server.answer(LIST, new MockResponse().setResponseCode(500)).answer(MIRROR_LIST, SERVED);
        MainActivity activity = launch();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 1 && grid(activity, 0) != null
                && grid(activity, 0).getChildCount() == 1));
        assertEquals("Music", label(activity, 0, 0));
        File saved = new File(activity.getFilesDir(), AllTagInfo.JsonFileName);
        // The test waits for the second mirror request before checking the file.
        assertTrue(waitFor(() -> server.requests(MIRROR_LIST) == 2));
        // The saved file must equal SERVED exactly, so the response body is stored as received.
        assertTrue(waitFor(() -> SERVED.equals(read(saved))));
    }

    @Test
    public void everyUrlFailingKeepsTheBundledPages() throws Exception {
        // No answer is set for MIRROR_LIST; the test waits for its single request and then expects
        // the bundled pages unchanged.
        server.answer(LIST, new MockResponse().setResponseCode(500));
        MainActivity activity = launch();

        assertTrue(waitFor(() -> server.requests(MIRROR_LIST) == 1));
        settle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Three bundled pages, with "Player" as the first tile of page 0.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Player", label(activity, 0, 0));
    }

    /**
     * Any read failure, such as the file not existing yet, yields null, so the polling check stays
     * false instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Key codes for 0 to 9 are consecutive, so '8' maps to KEYCODE_0 + 8, which is KEYCODE_8; only
     * digit characters give meaningful codes.
     */
    private static void type(MainActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            int keyCode = KeyEvent.KEYCODE_0 + digit - '0';
            activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
    }

    @Test
    public void passwordsSwitchTheSpecialModeAndRefreshThePages() throws Exception {
        server.answer("/market/password.json", "[{\"tag\": \"special_mode\", \"password\": \"8888\"},"
                + " {\"tag\": \"normal_mode\", \"password\": \"0000\"}]");
        DataManager dataManager = DataManager.getInstance();
        // Starts from show-all off, so the later assertions see the flag change.
        dataManager.setNoShowAll();
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertTrue(waitFor(() -> server.requests("/market/password.json") == 1));
        settle();

        PagerAdapter before = pager.getAdapter();
        // "12" matches no password, so the flag stays off and the pager keeps the same adapter
        // instance.
        type(activity, "12");
        settle();
        assertFalse(dataManager.isShowAll());
        assertSame(before, pager.getAdapter());

        // "8888" is the special_mode password: show-all turns on and a new three-page adapter is
        // installed; "0000" (normal_mode) turns it off and swaps the adapter again.
        type(activity, "8888");
        assertTrue(waitFor(() -> dataManager.isShowAll() && pager.getAdapter() != before));
        PagerAdapter special = pager.getAdapter();
        assertEquals(3, special.getCount());
        type(activity, "0000");
        assertTrue(waitFor(() -> !dataManager.isShowAll() && pager.getAdapter() != special));
    }

    @Test
    public void areaInTheForbiddenListIsRestricted() throws Exception {
        // Beijing, the cname returned by the city lookup, is in the forbidden list.
        server.answer("/market/forbidden_area.json", "{\"ubmarket\": \"Shanghai,Beijing\"}")
                .answer("/cityjson", "var returnCitySN = {\"cip\": \"127.0.0.1\", \"cname\": \"Beijing\"};");
        MainActivity activity = launch();

        assertTrue(waitFor(() -> activity.mRestrictManager.isRestricted()));
    }

    @Test
    public void anotherAreaOrNoForbiddenListIsNotRestricted() throws Exception {
        server.answer("/cityjson", "var returnCitySN = {\"cip\": \"127.0.0.1\", \"cname\": \"Guangdong\"};");
        // Synchronized so that messages added from any thread are seen by the polling checks.
        List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        RestrictManager failing = new RestrictManager(new AreaRestrict());
        failing.setRestrictMessageCallBack(messages::add);
        // No forbidden list is served yet, so the manager falls back to the mirror path once and
        // reports not restricted.
        failing.getData();
        assertTrue(waitFor(() -> messages.size() == 1));
        assertEquals(RestrictConstant.MESSAGE_AREA_IS_NOT_RESTRICT, messages.get(0));
        assertEquals(1, server.requests("/mirror/forbidden_area.json"));

        // Now a forbidden list is served, but Guangdong is not in it, so the result is still not
        // restricted.
        server.answer("/market/forbidden_area.json", "{\"ubmarket\": \"Shanghai,Beijing\"}");
        RestrictManager other = new RestrictManager(new AreaRestrict());
        other.setRestrictMessageCallBack(messages::add);
        other.getData();
        assertTrue(waitFor(() -> messages.size() == 2));
        assertEquals(RestrictConstant.MESSAGE_AREA_IS_NOT_RESTRICT, messages.get(1));
        assertFalse(other.isRestricted());
    }
}
