/*
 * Declares the contract for a feature-restriction component: fetch control data, report whether
 * features are restricted, show or hide the notice, and pass restriction messages to a registered
 * callback.
 */
package xu.two.tv.app.business.restrictfunction.interfaces;

import xu.two.tv.app.MyApplication;
import xu.two.tv.app.R;

public interface RestrictInterface {

    /**
     * 一些受限的地区和相应的版本控制
     */
    String[] Area_URLS = MyApplication.getContext().getResources().getStringArray(R.array.forbiddenArea);

    /**
     * 获取版本功能控制信息.
     */
    void getData();

    /**
     * 告诉使用者是否受限某些功能
     *
     * @return boolean
     */
    boolean isRestricted();

    /**
     * 在一定条件下显示提示信息，而不是直接使用dialog等弹框提示
     */
    void showDialog();

    /**
     * 在一定条件取消提示的信息
     */
    void dismissDialog();

    /**
     * Registers the receiver that is told about each recorded restricted operation.
     */
    void setRestrictMessageCallBack(RestrictMessageCallBack callBack);
}
