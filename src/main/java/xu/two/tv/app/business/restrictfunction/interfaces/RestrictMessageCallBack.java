/*
 * Receives a text message each time a restricted operation is recorded.
 */
package xu.two.tv.app.business.restrictfunction.interfaces;

public interface RestrictMessageCallBack {

    /**
     * 记录受限操作的回调
     */
    void OnMessage(String msg);
}
