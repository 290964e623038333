/*
 * Holds shared string keys: three intent action names for install, uninstall and reinstall, two
 * field names expected in a market check JSON response, and keys for package, download, page and
 * system-app values.
 */
package xu.two.tv.app.constants;

public class Constants {
    public static final String INTENT_INSTALL = "com.ubmarket.android.install";
    public static final String INTENT_UNINSTALL = "com.ubmarket.android.uninstall";
    public static final String INTENT_REINSTALL = "com.ubmarket.android.reinstall";

    //check market url response key word.
    public static final String checkMarketJsonKeyWord_1 = "packageName";
    public static final String checkMarketJsonKeyWord_2 = "downloadUrl";

    /**
     * Unlike the fields above, these are not final, so any code may reassign them at run time.
     */
    public static String PackageName = "PackageName";
    public static String DownLoadUrl = "apkUrl";
    public static String DownLoadApkName = "apkName";
    public static String PageIndex = "page_index";
    public static String IsSystemApp = "isSystemApp";
}
