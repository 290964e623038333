/*
 * Plain holder of one event's fields, with getters and setters and no checks: percent and
 * pageIndex accept any int, and the strings and the state may be null.
 */
package xu.two.tv.app.business;

/**
 * One download or install event, handed from ItemFragment through the Activity to every page.
 */
public class DownloadItem {
    private String packageName;
    private String apkName;
    private String downloadUrl;
    private int pageIndex;
    /**
     * getState hands out this object itself, so a caller that changes it, as MainActivity does
     * with setReInstall, changes the item.
     */
    private DownloadItemState state;
    private int percent;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public DownloadItemState getState() {
        return state;
    }

    public void setState(DownloadItemState state) {
        this.state = state;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
