/*
 * Fetches images on a shared background executor and hands each result to an OnImageLoadListener
 * on the thread whose Handler this class created. A request goes from the public loadImage to the
 * private loadImage and then to loadImageFromUrl. It tries a soft-reference memory cache keyed by
 * image name, then a file of that name in the app's data directory, then an HTTP download written
 * to that file and read back. Static flags shared by every instance gate the work: lock() makes
 * queued tasks block on a monitor until unlock(), and a task only loads while firstLoad is true,
 * which only restore() sets again.
 */
package xu.two.tv.app;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import xu.two.tv.app.utils.ThreadPool.ThreadPoolManager;

public class SyncImageLoader {

    protected static final String TAG = "SyncImageLoader";
    /**
     * Monitor that queued tasks wait on while loading is paused; unlock() wakes all of them.
     */
    private static final Object lock = new Object();
    /**
     * Read by worker tasks and by posted callbacks; false pauses new work and drops success
     * results delivered later.
     */
    private static boolean mAllowLoad = true;
    /**
     * Cleared by lock() and set only by restore(); unlock() leaves it false, so tasks released by
     * unlock() skip loading until restore() runs.
     */
    private static boolean firstLoad = true;
    private static int mStartLoadLimit = 0;
    private static int mStopLoadLimit = 0;
    /**
     * Bound to the looper of the thread that initialises this class, so every listener callback
     * runs there.
     */
    final static Handler handler = new Handler();
    /**
     * Keys are image names, not URLs; a cleared reference makes a load fall through to disk or
     * network.
     */
    private static HashMap<String, SoftReference<Drawable>> imageCache =
            new HashMap<String, SoftReference<Drawable>>();

    /**
     * (0, 10) is stored; (10, 0) is ignored and the old values stay.
     */
    public static void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
        if (startLoadLimit > stopLoadLimit) {
            return;
        }
        mStartLoadLimit = startLoadLimit;
        mStopLoadLimit = stopLoadLimit;
    }

    public void restore() {
        mAllowLoad = true;
        firstLoad = true;
    }

    public void lock() {
        mAllowLoad = false;
        firstLoad = false;
    }

    public static void unlock() {
        mAllowLoad = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Returns at once. t comes back unchanged in the listener call so the caller can tell which
     * request finished.
     */
    public static void loadImage(final Integer t, final String imageUrl, final String imageName, final OnImageLoadListener listener) {
        ExecutorService executor = ThreadPoolManager.getInstance()
                .getBackgroundExecutorService();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // wait until loading is unlocked again
                // Checked under the lock, so an unlock() between the check and wait() cannot be
                // missed.
                synchronized (lock) {
                    if (!mAllowLoad) {
                        Log.d(TAG, "prepare to load");
                        try {
                            // An interrupt is only printed, and the task goes on to the flag check
                            // below.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Re-read after waking: a task released while firstLoad is false ends without
                // loading or calling the listener.
                if (mAllowLoad && firstLoad) {
                    Log.d(TAG, "run: ====================");
                    loadImage(imageUrl, imageName, t, listener);
                }
            }
        });
    }

    /**
     * Runs on the executor thread; only the listener calls are posted to the handler.
     */
    private static void loadImage(String mImageUrl, String mImageName, Integer mt, OnImageLoadListener mListener) {
        Log.d(TAG, "loadImage: mImageUrl= " + mImageUrl + " mImageName= " + mImageName + " mt= " + mt);
        if (imageCache.containsKey(mImageName)) {
            SoftReference<Drawable> softReference = imageCache.get(mImageName);
            final Drawable d = softReference.get();
            if (d != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the callback runs, so a lock() after the fetch drops this
                        // result.
                        if (mAllowLoad) {
                            Log.d(TAG, "run: 222222222222");
                            mListener.onImageLoad(mt, d);
                        }
                    }
                });
                return;
            }
        }
        try {
            // May be null when decoding fails; null is not cached but is still passed to
            // onImageLoad.
            final Drawable d = loadImageFromUrl(mImageUrl, mImageName);
            if (d != null) {
                Log.d(TAG, "========imageCache====");
                imageCache.put(mImageName, new SoftReference<Drawable>(d));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAllowLoad) {
                        Log.d(TAG, "run: 33333333333333333");
                        mListener.onImageLoad(mt, d);
                    }
                }
            });

        } catch (IOException e) {
            // Errors are delivered even while loading is locked, unlike the success paths.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(mt);
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Decodes the cached file when it exists. Otherwise it downloads the body into that file and
     * calls itself once more, and that call takes the file branch.
     */
    public static Drawable loadImageFromUrl(String url, String imgname) throws IOException {

        Log.d(TAG, "========url=" + url);

        File base = new File("/data/data/" + MyApplication.getContext().getPackageName());
        File cacheFile = new File("/data/data/" + MyApplication.getContext().getPackageName() + "/" + imgname);
        // Throws before any file access when the name would leave the data directory.
        ensureInside(base, cacheFile);

        if (cacheFile.exists()) {
            FileInputStream fileIn = new FileInputStream(cacheFile);
            try {
                return Drawable.createFromStream(fileIn, "src");
            } finally {
                fileIn.close();
            }
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only the connect phase is bounded, to 10 seconds; no read timeout is set here.
        conn.setConnectTimeout(10000);


        InputStream i = conn.getInputStream();
        Log.e(TAG,"==i="+i);
        DataInputStream in = new DataInputStream(i);

        FileOutputStream out = new FileOutputStream(cacheFile);

        BufferedInputStream bis = new BufferedInputStream(i);
        byte[] buffer = new byte[1024];
        int len, total = 0;
        try {
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
            }

            Drawable.createFromStream(i, "src");
        } catch (IOException e) {
            // A part-written file would be decoded by every later load, so it goes.
            cacheFile.delete();
            throw e;
        } finally {
            in.close();
            out.close();
            conn.disconnect();
        }

        // the image is now cached on disk, load it from there
        return loadImageFromUrl(url, imgname);

    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first: "a.png" under
     * /data/data/<package> passes, "../a.png" resolves outside and throws. The trailing separator
     * also rejects the directory itself and sibling names that only share its prefix.
     */
    private static void ensureInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Image name resolves outside the app directory: " + file.getPath());
        }
    }


    /**
     * Both callbacks arrive on the handler's thread with the Integer given to loadImage.
     */
    public interface OnImageLoadListener {
        public void onError(Integer t);

        public void onImageLoad(Integer t, Drawable drawable);
    }

}
