/*
 * Decides whether the device's area appears in a forbidden-area list by fetching two responses in
 * parallel and comparing them, then reports the outcome through the message callback. getData
 * reads the address list from resources once and starts loadForbiddenArea. Any failure, of either
 * request or of parsing, moves to the next address and tries again. After every address has failed
 * it reports not restricted. isRestricted returns the last result, false until one arrives, and
 * the dialog methods do nothing.
 */
package xu.two.tv.app.business.restrictfunction;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import xu.two.tv.app.MyApplication;
import xu.two.tv.app.R;
import xu.two.tv.app.business.restrictfunction.interfaces.RestrictInterface;
import xu.two.tv.app.business.restrictfunction.interfaces.RestrictMessageCallBack;
import xu.two.tv.app.network.NetworkUtil;
import xu.two.tv.app.utils.Logger;

/**
 * 地域限制
 */
public class AreaRestrict implements RestrictInterface {

    private static final String TAG = "AreaRestrict";
    private RestrictMessageCallBack mRestrictMessageCallBack;

    /**
     * Null until getData fills it; loadForbiddenArea reads its length, so getData has to run
     * first.
     */
    private String[] forbiddenAreaUrls;

    private boolean isRestricted = false;
    private int urlIndex = 0;

    @Override
    public void setRestrictMessageCallBack(RestrictMessageCallBack restrictMessageCallBack) {
        this.mRestrictMessageCallBack = restrictMessageCallBack;
    }

    /**
     * @desp 获取禁止地区
     */
    @SuppressLint("CheckResult")
    public void loadForbiddenArea() {

        // With an empty list no request is made and no message is sent.
        if (forbiddenAreaUrls.length > 0) {
            // A full round has failed: the index restarts and not restricted is reported, so being
            // unable to reach any address leaves the area unrestricted.
            if (urlIndex >= forbiddenAreaUrls.length) {
                urlIndex = 0;
                Log.i(TAG, "loadForbiddenArea: already try one round return");

                if (mRestrictMessageCallBack != null) {
                    mRestrictMessageCallBack.OnMessage(RestrictConstant.MESSAGE_AREA_IS_NOT_RESTRICT);
                }
            } else {
                Log.d(TAG, "loadForbiddenArea: " + forbiddenAreaUrls[urlIndex]);
                Observable<ResponseBody> backgroundRx2ObservableForbidden =
                        NetworkUtil.getInstance().getINetworkRx2().get(forbiddenAreaUrls[urlIndex]);

                // Location lookup address; it stays fixed while the forbidden-list address
                // rotates.
                String urlGetMyIp = "http://pv.sohu.com/cityjson";

                Observable<ResponseBody> backgroundRx2ObservableMyArea =
                        NetworkUtil.getInstance().getINetworkRx2().get(urlGetMyIp);

                // zip emits once both responses arrive; an error from either goes to the error
                // consumer, which advances the forbidden-list index even if only the location
                // request failed.
                Observable.zip(
                        backgroundRx2ObservableForbidden,
                        backgroundRx2ObservableMyArea,
                        new BiFunction<ResponseBody, ResponseBody, Boolean>() {
                            @Override
                            public Boolean apply(ResponseBody responseBody, ResponseBody responseBody2) throws Exception {
                                String forbiddenArea = responseBody.string();
                                String myArea = responseBody2.string();

                                Logger.d(TAG, "apply: " + forbiddenArea);
                                Logger.d(TAG, "apply: myArea");
                                JSONObject jsonObject1 = new JSONObject(forbiddenArea);
                                // getString throws when "ubmarket" is absent, sending the flow to
                                // the retry path.
                                String mforbiddenArea = jsonObject1.getString("ubmarket");

                                String mArea = "";
                                // Keeps only the text from the first { to the last } so the
                                // wrapper around the object is dropped. Example: 'var x =
                                // {"cname":"A"};' becomes '{"cname":"A"}' and mArea becomes "A".
                                // Without braces or "cname", mArea stays empty and the result is
                                // false.
                                if (myArea.contains("{") && myArea.contains("}") && myArea.contains("cname")) {
                                    myArea = myArea.substring(myArea.indexOf("{") , myArea.lastIndexOf("}") + 1);
                                    JSONObject jsonObject = new JSONObject(myArea);
                                    mArea = jsonObject.getString("cname");
                                }

                                Logger.d(TAG, "ForbiddenAreas: " + mforbiddenArea);
                                Logger.d(TAG, "MyArea: " + mArea);

                                if (TextUtils.isEmpty(mArea) || TextUtils.isEmpty(mforbiddenArea)) {
                                    return false;
                                }
                                // A plain substring test: forbidden "A,B" with area "B" gives
                                // true, and so would any area name contained inside a longer one.
                                return mforbiddenArea.contains(mArea);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                // Set on an io thread; the message is sent only if a callback was
                                // registered before this point.
                                isRestricted = aBoolean;
                                Logger.d(TAG, "accept: isRestricted ? " + isRestricted);
                                if (mRestrictMessageCallBack != null) {
                                    if (isRestricted) {
                                        mRestrictMessageCallBack.OnMessage(RestrictConstant.MESSAGE_AREA_IS_RESTRICT);
                                    } else {
                                        mRestrictMessageCallBack.OnMessage(RestrictConstant.MESSAGE_AREA_IS_NOT_RESTRICT);
                                    }
                                }

                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                urlIndex++;
                                loadForbiddenArea();
                            }
                        });
            }
        }
    }


    @Override
    public void showDialog() {

    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public void getData() {
        // Loaded only once, so later getData calls reuse the array and continue from the current
        // urlIndex.
        if (forbiddenAreaUrls == null) {
            forbiddenAreaUrls = MyApplication.getContext().getResources().getStringArray(R.array.forbiddenArea);
        }
        loadForbiddenArea();
    }

    @Override
    public boolean isRestricted() {
        return isRestricted;
    }
}
