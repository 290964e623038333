/*
 * Loads a list of password entries from a series of remote addresses and matches typed key strings
 * against it to switch a saved on/off mode. One lazily created instance holds three things: the
 * address list read from resources, the index of the address being tried, and the last list that
 * loaded. loadRemoteData must have succeeded before handleKeylist can match anything; until then
 * handleKeylist returns false. The mode itself is stored in the default shared preferences under
 * "is_showall". isShowAll reads it, and setShowAll and setNoShowAll write it.
 */
package xu.two.tv.app.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import xu.two.tv.app.MyApplication;
import xu.two.tv.app.R;
import xu.two.tv.app.network.NetworkUtil;
import xu.two.tv.app.utils.Logger;
import xu.two.tv.app.utils.ThreadPool.ThreadPoolManager;

/**
 * 1、远程数据的加载
 * 2、判断密码，执行对应操作
 * 3、特殊模式的设置，清除
 */
public class DataManager {

    private static final String TAG = "DataManager";
    private Context context_;

    /**
     * Volatile so that a list set by the io-thread callback is seen by handleKeylist on other
     * threads; null until the first successful load.
     */
    private volatile ArrayList<PropertiesInfo> propertiesInfoArrayList;
    String[] passWordUrls;    //远程数据地址列表
    /**
     * Position in passWordUrls of the address to try next; the error callback advances it and the
     * round check resets it to 0. A success leaves it where it is, so a later call starts from the
     * address that last worked.
     */
    private int urlIndex;

    private DataManager() {
        context_ = MyApplication.getContext();
        passWordUrls = MyApplication.getContext().getResources().getStringArray(R.array.password);
        urlIndex=0;
    }

    /**
     * Holder idiom: INSTANCE is built on the first call, and class loading ensures only one is
     * made across threads.
     */
    public static DataManager getInstance() {
        return DataManagerHolder.INSTANCE;
    }

    private static class DataManagerHolder {
        private static final DataManager INSTANCE = new DataManager();
    }


    /**
     * 加载远程数据(密码配置文件），失败时依次尝试下一个地址
     */
    @SuppressLint("CheckResult")
    public void loadRemoteData() {
        // With an empty address array nothing is requested and the current list is kept.
        if (passWordUrls.length > 0) {
            // Every address has failed once in this round, so no request is made and the index
            // restarts for a later call. Example: with 3 addresses, failures move urlIndex
            // 0→1→2→3, and the call made with 3 stops here.
            if (urlIndex >= passWordUrls.length) {
                urlIndex = 0;
                Log.i(TAG, "loadForbiddenArea: already try one round return");
            } else {
                Observable<List<PropertiesInfo>> mBackgroundRx2Observable =
                        NetworkUtil.getInstance().getIPassWord().get(passWordUrls[urlIndex]);
                // Both the request and its callbacks run on io threads, so the list is replaced
                // off the calling thread.
                mBackgroundRx2Observable.subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(new Consumer<List<PropertiesInfo>>() {
                            @Override
                            public void accept(List<PropertiesInfo> propertiesInfos) throws Exception {
                                // The field gets a new list, filled before it is set, rather than the
                                // old one being changed, so a handleKeylist loop already iterating
                                // keeps its own list.
                                ArrayList<PropertiesInfo> loaded = new ArrayList<>();
                                loaded.addAll(propertiesInfos);
                                propertiesInfoArrayList = loaded;
                                Logger.d(TAG, "accept: " + propertiesInfoArrayList);
                            }

                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // On failure, move to the next address and call again; the round
                                // check above ends this recursion.
                                urlIndex++;
                                loadRemoteData();
                            }
                        });
            }
        }
    }


    /**
     * 输入密码，匹配到时切换模式
     */
    public boolean handleKeylist(String keyList, Runnable modeChangeCallback) {

        // Nothing has loaded yet, or every address failed, so no key can match.
        if (propertiesInfoArrayList == null) {
            Log.e(TAG, "handleKeylist() local_properties==null,return...");
            return false;
        }
        // Only the first entry whose password occurs anywhere in keyList is acted on. Example:
        // keyList "12345" and password "234" give indexOf 1, which counts as a match.
        for (final PropertiesInfo nApkItem : propertiesInfoArrayList) {
            int keyIndex = keyList.indexOf(nApkItem.password);
            if (keyIndex == -1) {
                continue;
            }
            // This tag test ignores case, while the "normal_mode" test below is case-sensitive.
            if ("special_mode".equalsIgnoreCase(nApkItem.tag)) {
                //special mode
                ThreadPoolManager.getInstance().getBackgroundExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Skipping when already on means the callback runs only on a real change,
                        // and it runs on the executor thread, not the caller's.
                        if (isShowAll()) {
                            return;
                        }
                        setShowAll();

                        //notify the caller of the mode change
                        if (modeChangeCallback != null) {
                            modeChangeCallback.run();
                        }
                    }
                });
            } else if ("normal_mode".equals(nApkItem.tag)) {
                //end the special_mode and notify the caller
                ThreadPoolManager.getInstance().getBackgroundExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Likewise, leaving special mode only happens, and only notifies, when the
                        // flag is currently set.
                        if (!isShowAll()) {
                            return;
                        }
                        setNoShowAll();
                        if (modeChangeCallback != null) {
                            modeChangeCallback.run();
                        }
                    }
                });

            }

            // Any matched password returns true, even one whose tag is neither mode, in which case
            // nothing is scheduled.
            return true;
        }


        return false;
    }


    /**
     * 是否设置特殊模式
     */
    public boolean isShowAll() {
        Log.d(TAG, "isShowAll");
        // Read afresh on each call; false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context_).getBoolean("is_showall", false);
    }

    /**
     * 设置特殊模式
     */
    public void setShowAll() {
        Log.d(TAG, "setShowAll");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context_);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_showall", true);
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // isShowAll right after this sees true.
        editor.apply();
    }

    /**
     * 设置正常模式
     */
    public void setNoShowAll() {
        Log.d(TAG, "setNoShowAll");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context_);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_showall", false);
        // Same pattern as setShowAll with false, so isShowAll reads false immediately afterward.
        editor.apply();
    }


}
