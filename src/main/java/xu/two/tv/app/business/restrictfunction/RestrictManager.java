/*
 * Forwards each call directly to the RestrictInterface it was built with, so callers work with one
 * object whatever the check is. For AreaRestrict, set the callback before getData, since the
 * result message goes only to a callback already registered.
 */
package xu.two.tv.app.business.restrictfunction;

import xu.two.tv.app.business.restrictfunction.interfaces.RestrictInterface;
import xu.two.tv.app.business.restrictfunction.interfaces.RestrictMessageCallBack;

public class RestrictManager {

    private RestrictInterface mRestrictInterface;

    /**
     * Must not be null, because every method calls through it without a check.
     */
    public RestrictManager(RestrictInterface restrictInterface) {
        mRestrictInterface = restrictInterface;
    }

    public void getData() {
        mRestrictInterface.getData();
    }

    public boolean isRestricted() {
        return mRestrictInterface.isRestricted();
    }

    public void show() {
        mRestrictInterface.showDialog();
    }

    public void dismiss() {
        mRestrictInterface.dismissDialog();
    }

    public void setRestrictMessageCallBack(RestrictMessageCallBack restrictMessageCallBack) {
        mRestrictInterface.setRestrictMessageCallBack(restrictMessageCallBack);
    }

}
