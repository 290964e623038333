/*
 * Plain record for one entry of the remote password list. DataManager matches keys against
 * password and chooses a mode from tag, and the other fields are carried along unused there. The
 * fields are public and are filled by whatever builds the list from the response.
 */
package xu.two.tv.app.business;

/**
 * apk属性信息的数据格式
 */
public class PropertiesInfo {
    public String downloadurl;
    public String packageName;
    public String password;
    public String title;
    public int versionCode;
    public String tag;

    public String getTag() {
        return tag;
    }
    public int getVersionCode() {
        return versionCode;
    }
    public String getPassword() {
        return password;
    }
    public String getPackageName() {
        return packageName;
    }
    public String getDownloadurl() {
        return downloadurl;
    }
    public String getTitle() {
        return title;
    }

    /**
     * Puts each field on its own line under a separator line; DataManager's debug log prints the
     * whole list this way, passwords included.
     */
    @Override
    public String toString() {
        return "\n====================\ntag="
                + tag + "\ndownloadurl="
                + downloadurl + "\npackageName="
                + packageName + "\npassword="
                + password + "\ntitle=" + title + "\nversionCode=" + versionCode;
    }
}
