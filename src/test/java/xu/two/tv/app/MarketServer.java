package xu.two.tv.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import xu.two.tv.app.fragments.ItemFragment;

/**
 * The tests' own market server, on port 80 of this machine (the test hosts file points localhost
 * and the area service's host there), with helpers that the tests share.
 */
public class MarketServer extends ExternalResource {

    static final int INSTALLED = 0xFF4CAF50;
    static final int NOT_INSTALLED = 0xFFF44336;
    static final int NEWER = 0xFFFF9800;

    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Exception {
        // FileProvider keeps each authority's folders for the process, and every test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(80);
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    MarketServer answer(String path, MockResponse response) {
        answers.put(path, response);
        return this;
    }

    MarketServer answer(String path, String body) {
        return answer(path, new MockResponse().setBody(body));
    }

    int requests(String path) {
        return Collections.frequency(new ArrayList<>(requested), path);
    }

    /** Runs the main looper until the condition holds, for five seconds at the most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets background work that is not awaited have its time, then runs the main looper. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GridView grid(MainActivity activity, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("page_index") == page) {
                return fragment.getView().findViewById(R.id.all_apps);
            }
        }
        return null;
    }

    /** Whether a tile's corner badge shows the colour (give or take the decoder's rounding). */
    static boolean badgeIs(GridView grid, int position, int colour) {
        ImageView corner = grid.getChildAt(position).findViewById(R.id.iv_corner_icon);
        if (!(corner.getBackground() instanceof BitmapDrawable)) {
            return false;
        }
        int shown = ((BitmapDrawable) corner.getBackground()).getBitmap().getPixel(1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((shown >> shift & 0xFF) - (colour >> shift & 0xFF)) > 16) {
                return false;
            }
        }
        return true;
    }

    /** The app's last broadcast, null when it sent none. */
    static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /** Installs a package at the lists' version, 1. */
    static void install(String packageName, boolean system) {
        install(packageName, system, 1);
    }

    /** Installs a package with a launcher activity, as the system would. */
    static void install(String packageName, boolean system, int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }
}
