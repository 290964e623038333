/*
 * Robolectric tests for clicks on tiles in the first page's grid. A tile that is not installed
 * downloads the APK from the MarketServer rule, shows percentages only when the length is known,
 * and then starts the package installer through a file provider. A failed download leaves the tile
 * unchanged. For an installed app, a dialog offers open, reinstall and uninstall; each button
 * starts an activity and sends a matching broadcast. A reinstall downloads again only after the
 * package is removed, or at once for a system app. Package added and removed broadcasts flip a
 * tile's badge.
 */
package xu.two.tv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xu.two.tv.app.MarketServer.badgeIs;
import static xu.two.tv.app.MarketServer.grid;
import static xu.two.tv.app.MarketServer.lastBroadcast;
import static xu.two.tv.app.MarketServer.settle;
import static xu.two.tv.app.MarketServer.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import xu.two.tv.app.constants.Constants;

@RunWith(RobolectricTestRunner.class)
public class TileActionsTest {

    private static final String APK = "/market/app.apk";
    /**
     * Package of the first tile on page 0, whose APK is served at APK and saved as player.apk.
     */
    private static final String PLAYER = "tv.demo.player";

    @Rule
    public MarketServer server = new MarketServer();

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** A 64 KiB APK, sent slowly enough for the tile to show its progress. */
    private static MockResponse apk() {
        // 64 KiB sent in 4 KiB steps every 100 ms takes about 16 steps, or roughly 1.6 s, long
        // enough for the polling check to see progress text.
        return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS);
    }

    private static void click(GridView grid, int position) {
        // The tile view, its position and an id equal to the position are passed as if the user
        // had picked the item.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void assertInstallerStarted(MainActivity activity, String apkName) {
        // getNextStartedActivity removes the intent it returns, so each call checks a different
        // started activity.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("xu.two.tv.app.fileprovider", installer.getData().getAuthority());
        // The downloaded file must hold all 65536 bytes of the served body.
        assertEquals(64 * 1024, new File(activity.getExternalCacheDir() + apkName).length());
    }

    /** Clicks the first tile and returns the percentages that it shows until the installer starts. */
    private static Set<String> downloadShowing(MainActivity activity) throws Exception {
        GridView grid = grid(activity, 0);
        TextView progress = grid.getChildAt(0).findViewById(R.id.app_download_progress);

        click(grid, 0);
        Set<String> shown = new HashSet<>();
        // Each pass records the visible progress text, collecting distinct percentages, and stops
        // once an activity start is queued; peek does not consume it, so assertInstallerStarted
        // can still read it.
        assertTrue(waitFor(() -> {
            if (progress.getVisibility() == View.VISIBLE) {
                shown.add(progress.getText().toString());
            }
            return shadowOf(activity).peekNextStartedActivity() != null;
        }));
        assertInstallerStarted(activity, "player.apk");
        settle();
        // After the installer starts, the progress view is hidden again.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        return shown;
    }

    @Test
    public void clickOnANotInstalledTileDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        server.answer(APK, apk());
        Set<String> shown = downloadShowing(launch());
        // At least one text like "42 %" must have appeared; the set's text is the failure message.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("\\d+ %")));
    }

    @Test
    public void downloadOfUnknownLengthShowsNoPercentage() throws Exception {
        // A chunked body carries no Content-Length, so the tile can show no percentage, and the
        // progress view is expected never to become visible.
        server.answer(APK, apk().setChunkedBody(new Buffer().write(new byte[64 * 1024]), 4 * 1024));
        assertEquals(Collections.emptySet(), downloadShowing(launch()));
    }

    @Test
    public void failingDownloadShowsNoProgressAndStartsNoInstaller() throws Exception {
        server.answer(APK, new MockResponse().setResponseCode(500));
        MainActivity activity = launch();
        GridView grid = grid(activity, 0);

        click(grid, 0);
        // After the 500 response, the progress view stays hidden and no installer is started.
        assertTrue(waitFor(() -> server.requests(APK) == 1));
        settle();
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.app_download_progress).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the installed-app dialog of the first tile and clicks one of its buttons. */
    private static MaterialDialog clickDialogButton(GridView grid, int button) {
        click(grid, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Measuring and laying out the dialog's list by hand at 600 by 600 gives it child views
        // whose buttons can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.getChildAt(button).findViewById(R.id.button).performClick();
        // Idling the main looper runs the work posted by the click before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void installedAppDialogRunsReinstallsAndUninstalls() throws Exception {
        // Installs PLAYER as a non-system app, unlike the system-app test, which passes true.
        MarketServer.install(PLAYER, false);
        MainActivity activity = launch();
        GridView grid = grid(activity, 0);

        // Button 0 opens the app: the dialog closes, an intent for PLAYER is started, and
        // INTENT_INSTALL is broadcast.
        MaterialDialog dialog = clickDialogButton(grid, 0);
        assertEquals(activity.getString(R.string.dialog_reinstall_msg), dialog.getTitleView().getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals(PLAYER, shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(Constants.INTENT_INSTALL, lastBroadcast().getAction());

        // Button 1 first starts uninstalling PLAYER and broadcasts INTENT_REINSTALL carrying the
        // page index, package, download URL and APK name needed to fetch it again.
        clickDialogButton(grid, 1);
        assertEquals(Uri.parse("package:" + PLAYER), shadowOf(activity).getNextStartedActivity().getData());
        Intent reinstall = lastBroadcast();
        assertEquals(Constants.INTENT_REINSTALL, reinstall.getAction());
        assertEquals(0, reinstall.getIntExtra(Constants.PageIndex, -1));
        assertEquals(PLAYER, reinstall.getStringExtra(Constants.PackageName));
        assertEquals("http://localhost" + APK, reinstall.getStringExtra(Constants.DownLoadUrl));
        assertEquals("player.apk", reinstall.getStringExtra(Constants.DownLoadApkName));

        // Button 2 starts ACTION_DELETE for PLAYER and broadcasts INTENT_UNINSTALL.
        clickDialogButton(grid, 2);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + PLAYER), uninstall.getData());
        assertEquals(Constants.INTENT_UNINSTALL, lastBroadcast().getAction());
    }

    private static void sendPackageBroadcast(String action, String packageName) {
        // The package: URI matches the form of the system's package broadcasts, so receivers can
        // read the package name from the data.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    @Test
    public void reinstallDownloadsAgainOnceThePackageIsRemoved() throws Exception {
        server.answer(APK, apk());
        MarketServer.install(PLAYER, false);
        MainActivity activity = launch();
        GridView grid = grid(activity, 0);
        clickDialogButton(grid, 1);
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
        settle();
        // No download happens while the package is still installed.
        assertEquals(0, server.requests(APK));

        // Removes the package from the shadow package manager and then sends the removal
        // broadcast, so the app sees the package gone when it reacts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(PLAYER);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, PLAYER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertInstallerStarted(activity, "player.apk");
        assertTrue(waitFor(() -> badgeIs(grid, 0, MarketServer.NOT_INSTALLED)));
    }

    @Test
    public void reinstallOfASystemAppDownloadsAtOnce() throws Exception {
        server.answer(APK, apk());
        MarketServer.install(PLAYER, true);
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switches to page 2 and back to page 0 before the dialog is opened from page 0's grid.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(grid(activity, 0), 1);
        // For a system app, the reinstall broadcast carries IsSystemApp true, and the download
        // starts without waiting for a removal broadcast.
        assertTrue(lastBroadcast().getBooleanExtra(Constants.IsSystemApp, false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertInstallerStarted(activity, "player.apk");
        settle();
        // Exactly one APK request was made for the reinstall.
        assertEquals(1, server.requests(APK));
    }

    @Test
    public void addedAndRemovedPackagesSwitchTheBadge() throws Exception {
        MainActivity activity = launch();
        GridView grid = grid(activity, 0);
        // Position 1 is the tv.demo.weather tile; only broadcasts are sent here, and the badge
        // follows each added or removed broadcast.
        assertTrue(waitFor(() -> badgeIs(grid, 1, MarketServer.NOT_INSTALLED)));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "tv.demo.weather");
        assertTrue(waitFor(() -> badgeIs(grid, 1, MarketServer.INSTALLED)));
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "tv.demo.weather");
        assertTrue(waitFor(() -> badgeIs(grid, 1, MarketServer.NOT_INSTALLED)));
    }
}
