/*
 * Declares three static native string methods taking a key and data, bound to the library that the
 * static block loads on first use of the class.
 */
package xu.two.tv.app;

import android.util.Log;

public class JniHelp {

    public native static String aesEncrypt(String key, String data);
    public native static String aesDecrypt(String key, String data);
    public native static String test(String key, String data);

    static {
        System.loadLibrary("sosec_ubmarket");
        Log.d("", "static initializer: " + System.getProperty("java.library.path"));
    }
}
