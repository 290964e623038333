/*
 * Drives several parts directly, without MainActivity: the package dialog's open, reinstall and
 * uninstall buttons, the reinstall action list, SyncImageLoader's download, caching, error and
 * lock paths, the background executor's thread priority and PorterDuffView's drawing. Each test
 * gets a fresh MarketServer on local port 80 through the rule. Image file names are made unique
 * per run so no earlier cache file can satisfy a load.
 */
package xu.two.tv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static xu.two.tv.app.MarketServer.lastBroadcast;
import static xu.two.tv.app.MarketServer.settle;
import static xu.two.tv.app.MarketServer.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import xu.two.tv.app.constants.Constants;
import xu.two.tv.app.utils.ThreadPool.ThreadPoolManager;

@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest {

    private static final String PLAYER = "tv.demo.player";

    /**
     * The rule starts the server before each test and shuts it down after, so answers and request
     * counts never carry over.
     */
    @Rule
    public MarketServer server = new MarketServer();

    /** Opens the package dialog and clicks one of its buttons; returns the dialog. */
    private static Dialog clickPackageDialog(Activity activity, String packageName, int button) {
        // No show call is made; the helper relies on the dialog being shown by this setup, then
        // takes the latest dialog and checks its title to be sure it is this one.
        AlertDialog alertDialog = new AlertDialog(activity);
        alertDialog.setTitle(packageName);
        alertDialog.setPackageName(packageName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(packageName, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(button).performClick();
        // Runs the posted work, such as the dismissal and broadcasts, before the caller inspects
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void packageDialogOpensReinstallsAndUninstalls() {
        MarketServer.install(PLAYER, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Open dismisses the dialog, starts the package's activity and sends INTENT_INSTALL.
        assertFalse(clickPackageDialog(activity, PLAYER, R.id.openapp).isShowing());
        assertEquals(PLAYER, shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(Constants.INTENT_INSTALL, lastBroadcast().getAction());

        // Paired by index: reinstall expects INTENT_REINSTALL and uninstall expects
        // INTENT_UNINSTALL, and both must start the system delete screen for
        // package:tv.demo.player.
        int[] buttons = {R.id.reinstall, R.id.uninstall};
        String[] actions = {Constants.INTENT_REINSTALL, Constants.INTENT_UNINSTALL};
        for (int i = 0; i < buttons.length; i++) {
            assertFalse(clickPackageDialog(activity, PLAYER, buttons[i]).isShowing());
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own click's intent.
            Intent uninstall = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals(Uri.parse("package:" + PLAYER), uninstall.getData());
            assertEquals(actions[i], lastBroadcast().getAction());
        }
    }

    @Test
    public void packageWithoutLaunchIntentKeepsTheDialogOpen() {
        // The package is never installed, so it has no launch intent: the dialog stays up, nothing
        // starts and nothing is broadcast.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(clickPackageDialog(activity, "tv.demo.missing", R.id.openapp).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(lastBroadcast());
    }

    @Test
    public void reinstallDialogFragmentListsTheActions() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Fully qualified, because the same-package AlertDialog used above has the same simple
        // name.
        xu.two.tv.app.utils.AlertDialog.show(activity.getSupportFragmentManager());
        // Idling commits the fragment transaction so the dialog is actually showing.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_reinstall_msg), dialog.getTitleView().getText().toString());
        // Compared as Strings, since a String never equals a CharSequence of another class even
        // with the same text.
        assertEquals(Arrays.asList("Run", "Reinstall", "Uninstall"), toStrings(dialog.getItems()));
    }

    private static List<String> toStrings(List<CharSequence> items) {
        List<String> strings = new ArrayList<>();
        for (CharSequence item : items) {
            strings.add(item.toString());
        }
        return strings;
    }

    /**
     * Callbacks can come from whichever thread the loader uses, so the list is synchronized;
     * entries read "N drawn", "N wrong" or "error N".
     */
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

    private final SyncImageLoader.OnImageLoadListener listener = new SyncImageLoader.OnImageLoadListener() {
        @Override
        public void onError(Integer t) {
            loaded.add("error " + t);
        }

        @Override
        public void onImageLoad(Integer t, Drawable drawable) {
            // "drawn" only when a drawable arrives on the main looper; a null drawable or another
            // thread gives "wrong" and fails the expected list.
            boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
            loaded.add(t + (drawable != null && onMainThread ? " drawn" : " wrong"));
        }
    };

    private static Buffer png() throws IOException {
        // The path is relative to the module folder the tests run in.
        return new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_default.png")));
    }

    /** Serves a PNG at the icon address and returns that address. */
    private String serveIcon() throws Exception {
        // MarketServer answers only registered paths and gives 404 for the rest, which the
        // missing-icon load depends on.
        server.answer("/market/icon.png", new MockResponse().setBody(png()));
        return "http://localhost/market/icon.png";
    }

    /** A new image file name for each run, in the app's data folder that Android would make. */
    private static String imageName(String name) {
        // The folder is the app's package data folder; mkdirs makes it because nothing else does
        // here.
        File dataDir = new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName());
        dataDir.mkdirs();
        // System.nanoTime keeps names distinct between tests and runs, and deleteOnExit removes
        // the file when the JVM ends.
        String fileName = name + System.nanoTime() + ".png";
        new File(dataDir, fileName).deleteOnExit();
        return fileName;
    }

    @Test
    public void imageLoadsOnceThenFromTheCachesAndReportsErrors() throws Exception {
        String url = serveIcon();
        String name = imageName("icon");

        SyncImageLoader.loadImage(1, url, name, listener);
        // The first load is awaited alone, so the second can only be served from a cache, which
        // the single server request then proves.
        assertTrue(waitFor(() -> loaded.size() == 1));
        SyncImageLoader.loadImage(2, url, name, listener);
        SyncImageLoader.loadImage(3, "http://localhost/market/missing.png", imageName("missing"), listener);
        assertTrue(waitFor(() -> loaded.size() == 3));
        // Loads 2 and 3 may finish in either order; sorted, "1 drawn" and "2 drawn" come before
        // "error 3" since digits sort before letters.
        Collections.sort(loaded);
        assertEquals(Arrays.asList("1 drawn", "2 drawn", "error 3"), loaded);
        assertEquals(1, server.requests("/market/icon.png"));
        // Checks that the first download was also written to disk under the app's data folder.
        assertTrue(new File("/data/data/xu.two.tv.app/" + name).exists());
    }

    @Test
    public void diskCacheDropsACutOffImageAndClosesWhatItReads() throws Exception {
        String url = "http://localhost/market/icon.png";
        String name = imageName("cut");
        // 16-byte chunks and a disconnect mid-body make the download fail partway, so
        // loadImageFromUrl must throw IOException.
        server.answer("/market/icon.png", new MockResponse().setChunkedBody(png(), 16)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        try {
            SyncImageLoader.loadImageFromUrl(url, name);
            fail();
        } catch (IOException expected) {
        }

        serveIcon();
        assertNotNull(SyncImageLoader.loadImageFromUrl(url, name));
        // Two requests mean the cut-off file was not kept as a cache entry and the second call
        // downloaded again.
        assertEquals(2, server.requests("/market/icon.png"));
        // Counts this process's open file descriptors; 50 cached reads may add fewer than ten, so
        // leaking one per read would fail.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            SyncImageLoader.loadImageFromUrl(url, name);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void backgroundWorkRunsBelowNormalPriority() throws Exception {
        // Submits a Callable that reports its own thread's priority, which must be below
        // NORM_PRIORITY, 5.
        int priority = ThreadPoolManager.getInstance().getBackgroundExecutorService()
                .submit(() -> Thread.currentThread().getPriority()).get();
        assertTrue(priority < Thread.NORM_PRIORITY);
    }

    @Test
    public void lockedLoadsWaitAndLoadOnlyAfterRestore() throws Exception {
        String url = serveIcon();
        SyncImageLoader loader = new SyncImageLoader();

        // lock is called on an instance while unlock is static; unlocking alone must not release
        // the waiting load, so no request reaches the server.
        loader.lock();
        SyncImageLoader.loadImage(1, url, imageName("locked"), listener);
        settle();
        SyncImageLoader.unlock();
        settle();
        assertEquals(0, server.requests("/market/icon.png"));

        loader.lock();
        SyncImageLoader.loadImage(2, url, imageName("restored"), listener);
        settle();
        // After restore then unlock only the second load is delivered; the first one, given up
        // above, never arrives.
        loader.restore();
        SyncImageLoader.unlock();
        assertTrue(waitFor(() -> loaded.size() == 1));
        assertEquals("2 drawn", loaded.get(0));
    }

    /** What the view draws: texts, and bitmaps by their size. */
    private static List<String> drawn(PorterDuffView view) {
        final List<String> drawn = new ArrayList<>();
        // A Canvas subclass records each call instead of drawing: texts as they are, bitmaps by
        // width x height, and with a destination rectangle also that rectangle's height.
        view.onDraw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " over " + dst.height());
            }
        });
        return drawn;
    }

    @Test
    public void porterDuffViewDrawsProgressOnlyInItsMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first set turns porterduff_mode on; the second has only the image source.
        AttributeSet withMode = Robolectric.buildAttributeSet().addAttribute(R.attr.porterduff_mode, "true")
                .addAttribute(android.R.attr.src, "@drawable/ic_default").build();
        AttributeSet plain = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ic_default").build();

        PorterDuffView progressView = new PorterDuffView(activity, withMode);
        progressView.setProgress(50);
        // The full 48x48 image, then a 1-pixel-high strip stretched over 24 pixels, 48 x 50 / 100,
        // then the "50%" label.
        assertEquals(Arrays.asList("48x48", "48x1 over 24", "50%"), drawn(progressView));
        PorterDuffView plainView = new PorterDuffView(activity, plain);
        plainView.setProgress(50);
        // Without the mode, setProgress changes nothing drawn: only the image appears.
        assertEquals(Arrays.asList("48x48"), drawn(plainView));
    }
}
