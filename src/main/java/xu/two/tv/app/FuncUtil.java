/*
 * Static helpers that check a tab name against the tabTags array, check that a text holds both
 * marker keywords, fetch a URL's body into a file, make folders and copy a bundled asset out to a
 * folder. The file helpers report success as a boolean and log failures instead of throwing. The
 * download and the copy both replace the target file. The copy expects its folder to exist
 * already, which ensureDir can make first.
 */
package xu.two.tv.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.ResponseBody;

import xu.two.tv.app.constants.Constants;
import xu.two.tv.app.network.NetworkUtil;

public class FuncUtil {

    private static final String TAG = "FuncUtil";

    /**
     * Only the names of R.array.tabTags are pages: FragmentAdapter shows titles[0..n-1].
     */
    public static boolean checkTabTag(Context context, String tabName) {
        return Arrays.asList(context.getResources().getStringArray(R.array.tabTags)).contains(tabName);
    }

    public static boolean checkContent(String content) {
        // Null, or text lacking either keyword, gives false; both keywords must appear somewhere,
        // in any order.
        return content != null && content.contains(Constants.checkMarketJsonKeyWord_1)
                && content.contains(Constants.checkMarketJsonKeyWord_2);
    }

    public static boolean downLoadJsonFileToPath(Context context, String url, String path) {
        try {
            // blockingFirst holds the calling thread until the request's first response arrives.
            ResponseBody body = NetworkUtil.getInstance().getINetworkRx2().get(url).blockingFirst();
            // The whole body is read into memory before the file is opened.
            byte[] bytes = body.bytes();
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "downLoadJsonFileToPath: " + url + " " + e);
            return false;
        }
    }

    public static void ensureDir(String path) {
        // mkdirs also makes missing parent folders; its result is ignored, so a folder that
        // already exists is fine.
        new File(path).mkdirs();
    }

    public static boolean CopyAssetsFile(Context context, String name, String dir) {
        try {
            InputStream in = context.getAssets().open(name);
            // The copy keeps the asset's name inside dir and replaces any file already there.
            OutputStream out = new FileOutputStream(new File(dir, name));
            try {
                // Copies in 4096-byte chunks, writing only the len bytes each read returned, until
                // read gives -1 at the end of the asset.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "CopyAssetsFile: " + name + " " + e);
            return false;
        }
    }

    public static HashMap<String, String> copyHashMap(HashMap<String, String> map) {
        // A shallow copy; String keys and values are immutable, so later puts on either map do not
        // affect the other.
        return new HashMap<>(map);
    }
}
