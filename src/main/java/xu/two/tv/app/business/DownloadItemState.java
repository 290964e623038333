/*
 * Mutable holder of six separate boolean flags for one download item: its progress (downloading,
 * error, complete) and the install action for it. Nothing links the flags, so several can be true
 * at once, and each starts false.
 */
package xu.two.tv.app.business;

public class DownloadItemState {
    private boolean isDownLoading;
    private boolean isError;
    private boolean isComplete;
    private boolean isInstalled;
    private boolean reInstall;
    private boolean uninstall;

    public boolean isDownLoading() {
        return isDownLoading;
    }

    public void setDownLoading(boolean downLoading) {
        isDownLoading = downLoading;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    /**
     * Getter names end in "Action" while the fields do not; here isInstalledAction returns the
     * isInstalled field.
     */
    public boolean isInstalledAction() {
        return isInstalled;
    }

    public void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    public boolean isReInstallAction() {
        return reInstall;
    }

    public void setReInstall(boolean reInstall) {
        this.reInstall = reInstall;
    }

    public boolean isUninstallAction() {
        return uninstall;
    }

    public void setUninstall(boolean uninstall) {
        this.uninstall = uninstall;
    }
}
