/*
 * Loads the store's tab list, a JSON array of objects that each hold a tabName and an apps string,
 * into a map from tab name to apps text. The constructor replaces the JSON file in the app's
 * private files directory with the bundled asset copy. loadLocalData re-copies and parses that
 * file synchronously, while loadRemoteData tries a list of configured URLs one at a time until one
 * answers. Both paths keep only the tabs that FuncUtil.checkTabTag accepts and report the outcome
 * through getdata or nodata broadcasts. Remote results are stored in mAllItemsData and reported
 * through CallBack.
 */
package xu.two.tv.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import xu.two.tv.app.network.NetworkUtil;
import xu.two.tv.app.utils.Logger;

public class AllTagInfo {

    private static final String TAG = "AllTagInfo";
    private Context mContext;
    private String localFileDirPath;
    private CallBack mCallBack;
    /**
     * Set true by either loader on a non-empty result; only loadLocalData sets it back to false on
     * failure.
     */
    boolean isHasGetData = false;
    public static final String JsonFileName = "marketapp_list.json";
    /**
     * Filled only by a successful remote load; the local loader returns its map instead of storing
     * it.
     */
    HashMap<String, String> mAllItemsData;
    /**
     * Index into onlineUrl of the URL being tried; it advances on each network error and wraps to
     * 0 after a full failed round.
     */
    private int urlIndex;
    String[] onlineUrl;

    public AllTagInfo(Context context, CallBack callBack) {
        mContext = context;
        localFileDirPath = context.getFilesDir().getPath();
        mCallBack = callBack;
        mAllItemsData = new HashMap<>();
        onlineUrl = MyApplication.getContext().getResources().getStringArray(R.array.market_list);
        overrideJsonFileWithAssetJsonFile(); //将外部的Json 文件复制到内部文件目录
    }

    private boolean isEn() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        if (locale.getLanguage().endsWith("en")) {
            return true;
        }
        return false;
    }

    /**
     * Returns tabName mapped to apps text, or null after sending nodata when the file is missing,
     * unreadable or empty, is not a valid JSON array, or yields no accepted tab.
     */
    HashMap<String, String> loadLocalData() {
        Log.d(TAG, "loadLocalData: ");
        // The file is replaced with the asset copy before every read, so this path reads the
        // bundled list.
        overrideJsonFileWithAssetJsonFile();
        String localJsonFilePath = localFileDirPath + "/" + JsonFileName; //获取内部文件目录
        StringBuilder builder = new StringBuilder();
        InputStream inStream = null;
        String result;
        try {
            inStream = new FileInputStream(localJsonFilePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String s = reader.readLine();
            while (s != null) {
                builder.append(s);
                s = reader.readLine();
            }
            result = builder.toString();
            Log.i(TAG, "loadLocalData: " + result);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            isHasGetData = false;
            mContext.sendBroadcast(new Intent("com.ubmarket.android.nodata"));
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            isHasGetData = false;
            mContext.sendBroadcast(new Intent("com.ubmarket.android.nodata"));
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (TextUtils.isEmpty(result)) {
                isHasGetData = false;
                mContext.sendBroadcast(new Intent("com.ubmarket.android.nodata"));
                return null;
            }
            JSONArray array = new JSONArray(result);
            Log.d(TAG, "loadLocalData: " + array.length());
            HashMap<String, String> resultMap = new HashMap<>();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Log.d(TAG, "loadLocalData: tabName= " + obj.getString("tabName"));

                    // Tabs rejected by checkTabTag are dropped; if two objects share a tabName,
                    // the later one's apps replace the earlier.
                    if (FuncUtil.checkTabTag(mContext, obj.getString("tabName"))) {
                        resultMap.put(obj.getString("tabName"), obj.getString("apps"));
                    }
                }
            }
            if (!resultMap.isEmpty()) {
                isHasGetData = true;
                mContext.sendBroadcast(new Intent("com.ubmarket.android.getdata"));
                return resultMap;
            } else {
                isHasGetData = false;
                mContext.sendBroadcast(new Intent("com.ubmarket.android.nodata"));
                return null;
            }

        } catch (Exception e) {
            isHasGetData = false;
            mContext.sendBroadcast(new Intent("com.ubmarket.android.nodata"));
            return null;
        }

    }

    @SuppressLint("CheckResult")
    public void loadRemoteData() {
        Log.d(TAG, "=== AllTagInfo  loadRemoteDada() ===");
        String filepath = localFileDirPath + "/" + JsonFileName; //获取内部文件目录

        // With no URLs configured the method returns without calling either callback.
        if (onlineUrl.length > 0) {//已設置url
            // Once every URL has been tried, the index resets for the next call and failure is
            // reported. With three URLs that all fail, the index goes 0, 1, 2, 3 and the fourth
            // call ends here.
            if (urlIndex >= onlineUrl.length) {
                urlIndex = 0;
                Log.i(TAG, "loadRemoteData: already try one round return");
                if (mCallBack != null) {
                    mCallBack.OnFail();
                }
                return;
            }

            // Both the subscription and its callbacks run on the io scheduler, so CallBack methods
            // and broadcasts are invoked off the main thread.
            NetworkUtil.getInstance().getINetworkRx2().get(onlineUrl[urlIndex])
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<ResponseBody>() {
                        @Override
                        public void accept(ResponseBody responseBody) throws Exception {
                            String result = responseBody.string();
                            // When the body passes checkContent, the same URL is downloaded again
                            // into the local JSON file; the map below is built from the fetched
                            // body either way.
                            if (FuncUtil.checkContent(result)) {//content check success
                                if (FuncUtil.downLoadJsonFileToPath(mContext, onlineUrl[urlIndex], filepath)) {//download to path success
                                    Logger.w(TAG, "===download success , url===" + onlineUrl[urlIndex]);
                                    Logger.i(TAG, "loadRemoteData: online content=" + result);
                                }
                            }
                            JSONArray array = new JSONArray(result);
                            HashMap<String, String> resultMap = new HashMap<>();
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    if (FuncUtil.checkTabTag(mContext, obj.getString("tabName"))) {
                                        resultMap.put(obj.getString("tabName"), obj.getString("apps"));
                                    }
                                }
                            }
                            // An empty result leaves mAllItemsData and isHasGetData as they were
                            // and calls no callback.
                            if (!resultMap.isEmpty()) {
                                // Clearing before putAll replaces the old tabs wholesale instead
                                // of merging with them.
                                mAllItemsData.clear();
                                mAllItemsData.putAll(resultMap);
                                if (mCallBack != null) {
                                    mCallBack.OnSuccess();
                                }
                                isHasGetData = true;
                                mContext.sendBroadcast(new Intent("com.ubmarket.android.getdata"));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.i(TAG, "accept: " + throwable.getLocalizedMessage());
                            // On error the index moves to the next URL and the load retries
                            // recursively; the bounds check at the top ends the chain.
                            urlIndex++;
                            loadRemoteData();
                        }
                    });
        }
    }

    /**
     * 将app工程assets目录下的Json 文件复制到内部文件目录
     */
    private void overrideJsonFileWithAssetJsonFile() {
        File localfile = new File(localFileDirPath + "/" + JsonFileName);
        // If the file is missing, the directory is created before copying; if it exists, it is
        // deleted first. A failed delete or copy is only logged.
        if (!localfile.exists()) {
            Log.i(TAG, "loadRemoteData: " + localFileDirPath + "/" + JsonFileName + "  file no exist !!!!");
            FuncUtil.ensureDir(localFileDirPath);
        } else {
            Log.i(TAG, "loadRemoteData: localfile exist , going to delete");
            if (localfile.delete()) {
                Log.i(TAG, "loadRemoteData: delete success");
            } else {
                Log.i(TAG, "loadRemoteData: delete fail");
            }
        }
        boolean isCopySuccess = FuncUtil.CopyAssetsFile(mContext, JsonFileName, localFileDirPath);
        if (isCopySuccess) {
            Log.i(TAG, "loadRemoteData: copy success");
        } else {
            Log.i(TAG, "loadRemoteData: copy fail");
        }
    }

    /**
     * OnSuccess follows a remote load that replaced the map; OnFail follows a round in which every
     * URL failed.
     */
    interface CallBack {
        void OnSuccess();

        void OnFail();
    }
}
