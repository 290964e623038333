/*
 * Shows one page of app entries in a grid and drives run, reinstall, uninstall and download
 * actions for them. onAttach stores the host Activity and casts it to notifyOthersCallBack.
 * onCreateView reads the item list and page index from the arguments and creates the UIHandler.
 * onActivityCreated builds the position-to-package map and the adapter, and fetches the
 * PackageManager. A grid tap either opens the action dialog for an installed package or starts a
 * background download that reports progress through the host callback, and updateUI turns
 * DownloadItems into handler messages that redraw the matching grid cells.
 */
package xu.two.tv.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import xu.two.tv.app.AllItemData;
import xu.two.tv.app.BuildConfig;
import xu.two.tv.app.GlideApp;
import xu.two.tv.app.R;
import xu.two.tv.app.SyncImageLoader;
import xu.two.tv.app.adapter.ApplicationsAdapter;
import xu.two.tv.app.adapter.ButtonItemAdapter;
import xu.two.tv.app.business.DownloadItem;
import xu.two.tv.app.business.DownloadItemState;
import xu.two.tv.app.constants.Constants;
import xu.two.tv.app.utils.ThreadPool.ThreadPoolManager;

/**
 * One instance shows one page of the grid; page_index tells pages apart in the DownloadItems they
 * produce and receive.
 */
public class ItemFragment extends Fragment {

    protected static final String TAG = "ItemFragment";
    /**
     * Replaced by the "itemData" list from the arguments; if that key is absent the field becomes
     * null, which the null check in onActivityCreated covers.
     */
    private ArrayList<AllItemData> mAllItemDataArrayList = new ArrayList<>();
    private ApplicationsAdapter mApplicationsAdapter = null;
    private MaterialDialog mMaterialDialog;
    /**
     * Host Activity, cleared in onDetach; the download workers and image callbacks test it for
     * null so they stop touching the UI once the fragment is detached.
     */
    public Activity mActivity;
    private Handler mHandler;
    private GridView mGridView;
    /**
     * Fetched in onActivityCreated and used by showDialog; ApplicationLauncher asks mActivity for
     * its own PackageManager instead.
     */
    PackageManager mPackageManager;
    /**
     * Stays -1 until the arguments supply a page index; it is stamped on every DownloadItem this
     * page creates and compared in updateUI, so only the page that started a reinstall downloads
     * again.
     */
    private int page_index = -1;
    /**
     * Maps grid position to package name; one package can sit at several positions, and updateUI
     * collects every matching position.
     */
    private HashMap<Integer, String> mPackageNameIndexHashMap;
    ButtonItemAdapter mbuttonitemadapter;
    /**
     * The host Activity seen through the callback interface; the download workers call it from a
     * background thread.
     */
    private notifyOthersCallBack mNotifyOthersCallBack;

    /**
     * Values for Message.what, read by UIHandler.handleMessage to choose how a cell is redrawn.
     */
    private static final int Downloading = 1;
    private static final int inStalled = 2;
    private static final int unInstalled = 3;
    private static final int reInstall = 4;
    private static final int DownloadError = 5;
    private static final int Restore_img = 1;

    /**
     * Compared with the buttonIndex that ButtonItemAdapter passes to onButtonClicked in
     * showDialog.
     */
    static final int Button_array_run = 0;
    static final int Button_array_reinstall = 1;
    static final int Button_array_uninstall = 2;


    public ItemFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no container the fragment has no view, so nothing below runs, including the
        // creation of mGridView and mHandler.
        if (container == null) {
            return null;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }

        View v = inflater.inflate(R.layout.fragment_main, container, false);

        Bundle bundle = getArguments();

        mGridView = v.findViewById(R.id.all_apps);

        // Six columns across the screen width less 50 pixels, e.g. a 1920-pixel-wide screen gives
        // (1920 - 50) / 6 = 311 pixels per column after integer division.
        mGridView.setColumnWidth((getResources().getDisplayMetrics().widthPixels - (2 * 25)) / 6);
        mGridView.setVerticalSpacing(10);

        mPackageNameIndexHashMap = new HashMap<>();

        // Without arguments the list stays empty and page_index stays -1, so onActivityCreated
        // sets no adapter.
        if (bundle != null) {
            mAllItemDataArrayList = bundle.getParcelableArrayList("itemData");
            page_index = bundle.getInt(Constants.PageIndex);
        }
        // The handler binds to the looper of the thread running onCreateView, the main thread, so
        // messages that updateUI sends from any thread are handled where views may be changed.
        mHandler = new UIHandler(mActivity);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // The host must implement notifyOthersCallBack, or this cast throws ClassCastException
        // during attach.
        mNotifyOthersCallBack = (notifyOthersCallBack) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling the Activity here is the signal that the download loops and image callbacks
        // check before they touch the UI.
        mActivity = null;
    }

    /**
     * Builds a three-button dialog for an installed package; the arguments are kept so a reinstall
     * broadcast can carry everything needed to download the same APK again.
     */
    void showDialog(final String packname, final String url, final String apkName) {
        Log.d(TAG, "showDialog: " + packname);
        mbuttonitemadapter = new ButtonItemAdapter(mActivity, R.array.installsel);
        mbuttonitemadapter.setCallbacks(new ButtonItemAdapter.ItemCallback() {

            @Override
            public void onItemClicked(int itemIndex) {

            }
        }, new ButtonItemAdapter.ButtonCallback() {
            @Override
            public void onButtonClicked(int buttonIndex) {
                Log.d(TAG, "onButtonClicked: " + buttonIndex);
                switch (buttonIndex) {
                    case Button_array_run:

                        // Relies on mPackageManager having been set in onActivityCreated.
                        Intent intent = mPackageManager
                                .getLaunchIntentForPackage(packname);
                        Log.e(TAG, "=============packagename=" + packname);
                        // The INTENT_INSTALL broadcast is sent only when the package has a launch
                        // intent; the dialog is dismissed either way.
                        if (intent != null) {
                            mActivity.startActivity(intent);
                            intent = new Intent(Constants.INTENT_INSTALL);
                            mActivity.sendBroadcast(intent);
                        }
                        mMaterialDialog.dismiss();

                        break;
                    // Reinstall: system apps are flagged in the broadcast and left installed,
                    // while other apps first go through the system uninstall screen.
                    case Button_array_reinstall:
                        intent = new Intent(Constants.INTENT_REINSTALL);
                        try {
                            PackageInfo packageInfo = mPackageManager.getPackageInfo(packname, 0);
                            if (null != packageInfo) {
                                if (packageInfo.applicationInfo != null) {
                                    // FLAG_SYSTEM marks an app on the system image, which the
                                    // uninstall screen cannot remove outright.
                                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                        Log.d(TAG, "onButtonClicked: it's system app");
                                        intent.putExtra(Constants.IsSystemApp, true);
                                    } else {
                                        intent.putExtra(Constants.IsSystemApp, false);
                                        // startActivity returns at once, so the broadcast below
                                        // goes out before the user has confirmed or cancelled the
                                        // uninstall.
                                        uninstallApk(mActivity, packname);

                                    }
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            // If the package is no longer installed, IsSystemApp is never put and
                            // the broadcast is still sent with the download details.
                            e.printStackTrace();
                        }
                        DownloadItem downloadItem = new DownloadItem();
                        downloadItem.setPackageName(packname);
                        downloadItem.setApkName(apkName);
                        downloadItem.setDownloadUrl(url);
                        // The receiver gets the page index, package, URL and APK name, the same
                        // values that updateUI later needs to start the reinstall download on this
                        // page.
                        intent.putExtra(Constants.PageIndex, page_index);
                        intent.putExtra(Constants.PackageName, packname);
                        intent.putExtra(Constants.DownLoadUrl, url);
                        intent.putExtra(Constants.DownLoadApkName, apkName);
                        mActivity.sendBroadcast(intent);
                        mMaterialDialog.dismiss();

                        break;
                    // Uninstall opens the system confirmation screen and broadcasts
                    // INTENT_UNINSTALL without waiting for the user's answer.
                    case Button_array_uninstall:
                        uninstallApk(mActivity, packname);
                        intent = new Intent(Constants.INTENT_UNINSTALL);
                        mActivity.sendBroadcast(intent);
                        mMaterialDialog.dismiss();

                        break;
                    default:
                        break;
                }
            }
        });

        // A new dialog is built on each call and replaces mMaterialDialog, so the dismiss calls in
        // the button callback and in dismissDialog act on the latest one.
        mMaterialDialog = new MaterialDialog.Builder(mActivity).title(R.string.dialog_reinstall_msg).
                autoDismiss(true).adapter(mbuttonitemadapter, null).build();
        mMaterialDialog.show();
    }

    /**
     * ACTION_DELETE with a "package:" URI opens the system uninstall confirmation for that
     * package; the call returns before the user decides.
     */
    public void uninstallApk(Context context, String packageName) {
        Uri uri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(intent);
    }

    /**
     * Builds an item that only names a package and page and marks it installed, with no URL, APK
     * name or percent.
     */
    public DownloadItem getInstallDownloadItem(String packageName, int pageIndex) {
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setPackageName(packageName);
        downloadItem.setPageIndex(pageIndex);
        DownloadItemState state = new DownloadItemState();
        state.setInstalled(true);
        downloadItem.setState(state);
        return downloadItem;
    }

    /**
     * Same as getInstallDownloadItem but with the uninstall flag set instead of the installed
     * flag.
     */
    public DownloadItem getUninstallDownloadItem(String packageName, int pageIndex) {
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setPackageName(packageName);
        downloadItem.setPageIndex(pageIndex);
        DownloadItemState state = new DownloadItemState();
        state.setUninstall(true);
        downloadItem.setState(state);
        return downloadItem;
    }

    /**
     * Safe to call when no dialog was ever built or when it is already closed.
     */
    void dismissDialog() {
        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
            mMaterialDialog.dismiss();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Positions are numbered in list order, which is also the order the adapter shows, so map
        // keys match grid positions.
        if (mAllItemDataArrayList != null && !mAllItemDataArrayList.isEmpty()) {
            int i = 0;
            for (AllItemData itemdata : mAllItemDataArrayList) {
                mPackageNameIndexHashMap.put(i, itemdata.getpackageName());
                i++;
            }
            mApplicationsAdapter = new ApplicationsAdapter(mActivity, mAllItemDataArrayList, imageLoadListener);
            mGridView.setAdapter(mApplicationsAdapter);
            mGridView.setOnItemClickListener(new ApplicationLauncher());
            // Only the first page moves the selection to its first cell.
            if (page_index == 0) {
                mGridView.setSelection(0);
                Log.d(TAG, "onActivityCreated: 222222222");
            }
        }
        // Fetched once; later calls keep the existing PackageManager.
        if (mPackageManager == null) {
            mPackageManager = mActivity.getPackageManager();

        }
    }

    /**
     * Turns a DownloadItem into one handler message per grid position that shows its package, so
     * it can be called from a worker thread while the views change on the main thread.
     */
    public void updateUI(DownloadItem downloadItem) {

        if (downloadItem == null) {
            Log.e(TAG, "updateUI: downloadItem should't be null\n return!!");
            return;
        }

        // Packages not shown on this page are ignored, so every page can be handed every item.
        if (mPackageNameIndexHashMap.containsValue(downloadItem.getPackageName())) {
            List<Integer> indexList = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : mPackageNameIndexHashMap.entrySet()) {
                if (entry.getValue().equals(downloadItem.getPackageName())) {
                    indexList.add(entry.getKey());
                }
            }
            Log.i(TAG, "updateUI: indexList.size()=" + indexList.size());
            // An item without a state produces no message.
            if (downloadItem.getState() != null) {
                DownloadItemState state = downloadItem.getState();
                for (Integer index : indexList) {
                    Log.d(TAG, "updateUI: ItemFragment current page index=" + page_index);
                    Log.d(TAG, "updateUI: view index =" + index);
                    // A fresh Message per position, because a Message cannot be sent twice; arg1
                    // carries the grid position.
                    Message message = new Message();
                    message.arg1 = index;
                    // The flags are checked in this order and the first true one wins, which is
                    // why the download workers clear the downloading flag before setting the error
                    // flag.
                    if (state.isDownLoading()) {
                        message.what = Downloading;
                        // arg2 is the percent; -1 means finished or unknown length, and
                        // handleMessage then hides the progress text.
                        message.arg2 = downloadItem.getPercent();
                        mHandler.sendMessage(message);
                    } else if (state.isInstalledAction()) {
                        Log.d(TAG, "updateUI: isInstalledAction");
                        message.what = inStalled;
                        mHandler.sendMessage(message);

                    } else if (state.isUninstallAction()) {
                        Log.d(TAG, "updateUI: isUninstallAction");
                        message.what = unInstalled;
                        mHandler.sendMessage(message);
                        // The reinstall download starts only if the item came from this page, so
                        // when several pages show the same package only one of them downloads it.
                        if (state.isReInstallAction() && downloadItem.getPageIndex() == page_index) {
                            Log.d(TAG, "updateUI: isReInstallAction");
                            String mpackagename = downloadItem.getPackageName();
                            String murl = downloadItem.getDownloadUrl();
                            String mapkName = downloadItem.getApkName();
                            Log.d(TAG, "updateUI: " + mpackagename + "\n" + murl + "\n" + mapkName);
                            // All three values are needed to build the file name and the download
                            // request; if any is empty, only the error log follows.
                            if (!TextUtils.isEmpty(mpackagename) && !TextUtils.isEmpty(murl) && !TextUtils.isEmpty(mapkName)) {
                                message = new Message();
                                message.arg1 = index;
                                Bundle bundle = new Bundle();
                                bundle.putString(Constants.PackageName, mpackagename);
                                bundle.putString(Constants.DownLoadUrl, murl);
                                bundle.putString(Constants.DownLoadApkName, mapkName);
                                message.setData(bundle);
                                message.what = reInstall;
                                // The data goes in a Bundle because a Message holds only two ints,
                                // and the one-second delay queues the unInstalled redraw ahead of
                                // the new download.
                                mHandler.sendMessageDelayed(message, 1000);
                            } else {
                                Log.e(TAG, "updateUI: something wrong ??");
                            }
                        }
                    } else if (state.isError()) {
                        Log.d(TAG, "updateUI: isError");
                        message.what = DownloadError;
                        mHandler.sendMessage(message);
                    } else {
                        Log.i(TAG, "updateUI: unknown message !!!!");
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the adapter for the first position whose package matches, returning -1 when
     * none does; it expects the adapter built in onActivityCreated.
     */
    int getPositionByPackage(String packageName) {
        for (int i = 0; i < mApplicationsAdapter.getCount(); i++) {
            if (mApplicationsAdapter.getItem(i) != null)
                if (mApplicationsAdapter.getItem(i).getpackageName().equals(packageName)) {
                    return i;
                }
        }
        return -1;
    }


    /**
     * Applies the messages from updateUI to the grid cell at msg.arg1 on the main thread.
     */
    private class UIHandler extends Handler {

        /**
         * A weak reference, so queued messages alone do not keep the Activity alive.
         */
        private final WeakReference<Activity> mActivityRef;

        UIHandler(Activity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityRef.get();

            // Once the Activity is gone, every pending message and callback is removed and nothing
            // is drawn.
            if (activity == null) {
                Log.e(TAG, "UIHandler: mActivity==null ???");
                this.removeCallbacksAndMessages(null);
                return;
            }

            View view;
            int index;
            // Converts an adapter position into a child index: when the last visible position
            // reaches the child count, the grid has scrolled and positions are offset by the first
            // visible one, e.g. first 12, children 12, last 23 gives position 15 → child 3.
            if (mGridView.getLastVisiblePosition() >= mGridView.getChildCount()) {
                index = msg.arg1 - mGridView.getFirstVisiblePosition();
            } else {
                index = msg.arg1;
            }

            // A cell scrolled off screen has no child view, so its message, including reInstall,
            // is dropped in the else branch.
            view = mGridView.getChildAt(index);
            if (view != null) {
                // The adapter stores its ViewHolder as each cell's tag, which gives direct access
                // to the progress text and the corner icon.
                final ApplicationsAdapter.ViewHolder holder = (ApplicationsAdapter.ViewHolder) view.getTag();
                TextView progressView = holder.app_download_progress;

                switch (msg.what) {
                    case Downloading:
                        progressView.setVisibility(View.VISIBLE);
                        Log.i(TAG, "handleMessage: Downloading");
                        // Values above 100 or equal to -1 hide the text; otherwise e.g. 45 is
                        // shown as "45 %" with the default locale's digits.
                        if (msg.arg2 > 100 || msg.arg2 == -1) {
                            progressView.setVisibility(View.INVISIBLE);
                        } else {
                            progressView.setText(String.format(Locale.getDefault(), "%d %%", msg.arg2));
                        }
                        break;
                    case inStalled:
                        Log.i(TAG, "handleMessage: inStalled");
                        progressView.setVisibility(View.INVISIBLE);
                        // Glide loads the resource asynchronously and the target sets it on the
                        // captured holder when ready.
                        GlideApp.with(activity)
                                .load(R.drawable.gridinstalled)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        holder.app_corner_icon.setBackgroundDrawable(resource);
                                        Log.i(TAG, "handleMessage: inStalled success");

                                    }
                                });
                        break;
                    case unInstalled:
                        Log.i(TAG, "handleMessage: unInstalled");
                        progressView.setVisibility(View.INVISIBLE);
                        GlideApp.with(activity)
                                .load(R.drawable.app_item_edeg_icon_uninstall)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        holder.app_corner_icon.setBackgroundDrawable(resource);
                                        Log.i(TAG, "handleMessage: unInstalled success");

                                    }
                                });
                        break;
                    // Starts the delayed reinstall download from the values that updateUI packed
                    // into the message data.
                    case reInstall:
                        Log.i(TAG, "handleMessage: reInstall");
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String mpackagename = bundle.getString(Constants.PackageName);
                            String murl = bundle.getString(Constants.DownLoadUrl);
                            String mapkName = bundle.getString(Constants.DownLoadApkName);
                            if (!TextUtils.isEmpty(mpackagename) && !TextUtils.isEmpty(murl) && !TextUtils.isEmpty(mapkName)) {
                                downloadApk(murl, mapkName, mpackagename);
                            }
                        }

                        break;
                    case DownloadError:
                        // On error only the progress text is hidden; the corner icon keeps its
                        // current image.
                        progressView.setVisibility(View.INVISIBLE);
                        Log.e(TAG, "handleMessage: download error ");
                        break;
                    default:
                        break;

                }
            } else {
                Log.i(TAG, "handleMessage: view == null ");
            }
        }
    }

    /**
     * Decides per tap whether the package is installed, showing the action dialog, or not
     * installed, downloading and installing it.
     */
    private class ApplicationLauncher implements
            AdapterView.OnItemClickListener {
        public void onItemClick(final AdapterView parent, View v,
                                final int position, long id) {
            View view;
            int index;
            if (mGridView.getLastVisiblePosition() >= mGridView.getChildCount()) {
                // 如果最后显示的条目已经大于了可见的条目数，则需要按相对第一个可见条目的位置取 View
                index = position - mGridView.getFirstVisiblePosition();
            } else {
                index = position;
            }
            Log.d(TAG, "onItemClick: position= " + position);
            Log.d(TAG, "onItemClick: index= " + index);
            //如果全显示所有的条目，就直接取出对应的item的view

            view = mGridView.getChildAt(index);
            Log.d(TAG, "onItemClick: 111111 " + view);
            Log.d(TAG, "onItemClick: 222222 " + v);

            if (view != null) {
                final ApplicationsAdapter.ViewHolder holder = (ApplicationsAdapter.ViewHolder) view.getTag();
                // The APK name is appended directly to the external cache directory path to form
                // the download target.
                final File file = new File(mActivity.getExternalCacheDir() + holder.apkname);
                // A non-null launch intent is what this code takes to mean the package is
                // installed and launchable.
                Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(holder.packname);
                Log.e(TAG, "=============intent=" + intent);
                if (intent != null) {
                    showDialog(holder.packname, holder.url, holder.apkname);
                } else {
                    // One DownloadItem and one state object are reused for every progress report
                    // of this download.
                    final DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setPageIndex(page_index);
                    downloadItem.setPackageName(holder.packname);
                    final DownloadItemState state = new DownloadItemState();
                    state.setDownLoading(true);
                    downloadItem.setState(state);
                    Log.e(TAG, "=========position=" + position + "==packname=" + holder.packname + "=url=" + holder.url);
                    // Network and file work run on the shared background executor, off the main
                    // thread.
                    ThreadPoolManager.getInstance().getBackgroundExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            int len;
                            URL url;
                            HttpURLConnection conn = null;
                            InputStream is = null;

                            FileOutputStream fos = null;
                            BufferedInputStream bis = null;
                            try {
                                url = new URL(holder.url);
                                conn = (HttpURLConnection) url.openConnection();
                                // Only the connect timeout is set; reads use the connection's
                                // default.
                                conn.setConnectTimeout(10 * 1000);
                                // Asking for an uncompressed body keeps getContentLength equal to
                                // the bytes actually read, so the percent math below stays
                                // correct.
                                conn.setRequestProperty("Accept-Encoding", "identity");
                                is = conn.getInputStream();
                                fos = new FileOutputStream(file);
                                bis = new BufferedInputStream(is);
                                byte[] buffer = new byte[1024];
                                len = 0;
                                float total = 0;

                                // getContentLength returns -1 when the server sends no length.
                                int fileLength = conn.getContentLength();
                                Log.e(TAG, "==============================##FileLength=" + fileLength);
                                while ((len = bis.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                    total += len;
                                    // e.g. 2,500,000 of 10,000,000 bytes gives 25; with unknown
                                    // length t is -1 for every chunk.
                                    int t = fileLength > 0 ? (int) (total / fileLength * 100) : -1;
                                    // Stops the download mid-stream once the fragment has been
                                    // detached; the finally block still closes the streams.
                                    if (mActivity == null) {
                                        Log.i(TAG, "downloading : activity already die ,return");
                                        return;
                                    }

                                    // Reports only at multiples of 5, and every 1024-byte chunk
                                    // that lands on such a value reports again; -1 % 5 is -1 in
                                    // Java, so an unknown length reports nothing until the end.
                                    if (t % 5 == 0) {
                                        downloadItem.setPercent(t);
                                        if (mNotifyOthersCallBack != null) {
                                            mNotifyOthersCallBack.sendMessage(downloadItem);
                                        }
                                    }
                                }
                                // The final report keeps the downloading flag with percent -1,
                                // which hides the progress text in handleMessage.
                                downloadItem.setPercent(-1);
                                if (mNotifyOthersCallBack != null) {
                                    mNotifyOthersCallBack.sendMessage(downloadItem);
                                }
                                // Two named build flavors hand the APK to the system installer
                                // screen; every other flavor installs it silently with pm.
                                if ("ubmarket_upad33".equals(BuildConfig.FLAVOR) || "upadmarket".equals(BuildConfig.FLAVOR)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri apkUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                    }
                                    mActivity.startActivity(intent);
                                } else {
                                    // The result of the silent install is not reported back from
                                    // here.
                                    installApkFromLocalPath(file);
                                }

                            } catch (IOException e) {
                                // Any failure ends with percent -1, the downloading flag cleared
                                // and the error flag set, so updateUI reaches its isError branch.
                                e.printStackTrace();
                                downloadItem.setPercent(-1);
                                state.setDownLoading(false);
                                state.setError(true);
                                downloadItem.setState(state);

                                if (mNotifyOthersCallBack != null) {
                                    mNotifyOthersCallBack.sendMessage(downloadItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                downloadItem.setPercent(-1);
                                state.setDownLoading(false);
                                state.setError(true);
                                downloadItem.setState(state);
                                if (mNotifyOthersCallBack != null) {
                                    mNotifyOthersCallBack.sendMessage(downloadItem);
                                }
                            } finally {
                                // Streams are closed in the finally block whether the loop ended,
                                // failed or returned early.
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }
                    });
                }

            }
        }


    }

    /**
     * Receives icon load results by grid position and sets them on the matching visible cell.
     */
    SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

        @Override
        public void onImageLoad(Integer t, final Drawable drawable) {
            Log.d(TAG, "onImageLoad: t===== " + t);
            View view;

            int index;
            // Same position-to-child conversion as in UIHandler.handleMessage.
            if (mGridView.getLastVisiblePosition() >= mGridView.getChildCount()) {
                // 如果最后显示的条目已经大于了可见的条目数，则需要按相对第一个可见条目的位置取 View
                index = t - mGridView.getFirstVisiblePosition();
            } else {
                index = t;
            }
            view = mGridView.getChildAt(index);
            Log.d(TAG, "onImageLoad: index=" + index);
            Log.d(TAG, "onImageLoad: mGrid.getcount()= " + mGridView.getCount() + "  mGrid.getChildCount()=" + mGridView.getChildCount());
            Log.d(TAG, "onImageLoad: mGrid.getLastVisiblePosition()= " + mGridView.getLastVisiblePosition());

            Log.e(TAG, "=========t=" + t + "==view=" + view);
            if (view != null) {
                // The null check on the Activity comes after the view lookup, so a detached
                // fragment skips only the drawing.
                if (mActivity == null) {
                    return;
                }
                ImageView image = view.findViewById(R.id.app_icon);
                Log.e(TAG, "=========drawable=" + drawable);
                image.setBackgroundDrawable(drawable);
            }
        }

        @Override
        public void onError(Integer t) {
            Log.d(TAG, "onError: t=== " + t);

            // Unlike onImageLoad, this always subtracts the first visible position.
            View view = mGridView.getChildAt(t - mGridView.getFirstVisiblePosition());
            if (view != null) {
                if (mActivity == null) {
                    return;
                }
                ImageView image = view.findViewById(R.id.app_icon);
                // A failed icon load shows the bundled placeholder drawable instead.
                GlideApp.with(mActivity)
                        .load(R.drawable.gridnew)
                        .into(image);
            }
        }
    };

    /**
     * Downloads and installs an APK from known values instead of a grid cell's holder; UIHandler
     * calls it for a reinstall after the uninstall has been reported.
     */
    public void downloadApk(final String downloadUrl, final String apkName, final String packname) {
        Log.d(TAG, "downloadApk: --------------------------------------------" + "\n" +
                "downloadUrl = " + downloadUrl + "\n" +
                "apkName = " + apkName + "packagename = " + packname);
        // The file name is formed the same way as in ApplicationLauncher, so a reinstall
        // overwrites any earlier download of the same APK name.
        final File file = new File(mActivity.getExternalCacheDir() + apkName);
        final DownloadItem downloadItem = new DownloadItem();
        downloadItem.setPageIndex(page_index);
        downloadItem.setPackageName(packname);
        final DownloadItemState state = new DownloadItemState();
        state.setDownLoading(true);
        // The item carries no URL or APK name, so progress reports from here can never trigger
        // another reinstall in updateUI.
        downloadItem.setState(state);
        ThreadPoolManager.getInstance().getBackgroundExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection conn = null;
                InputStream is = null;

                FileOutputStream fos = null;
                BufferedInputStream bis = null;
                try {
                    url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);

                    conn.setRequestProperty("Accept-Encoding", "identity");

                    is = conn.getInputStream();
                    fos = new FileOutputStream(file);
                    bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[1024];
                    int len;
                    float total = 0;

                    int fileLength = conn.getContentLength();
                    Log.e(TAG, "==============================##FileLength=" + fileLength);
                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;
                        // Percent is computed as in ApplicationLauncher; the same multiple-of-5
                        // reporting and detached-fragment stop apply below.
                        int t = fileLength > 0 ? (int) (total / fileLength * 100) : -1;
                        if (mActivity == null) {
                            Log.i(TAG, "downloading : activity already die ,return");
                            return;
                        }

                        if (t % 5 == 0) {
                            downloadItem.setPercent(t);
                            if (mNotifyOthersCallBack != null) {
                                mNotifyOthersCallBack.sendMessage(downloadItem);
                            }
                        }
                    }
                    downloadItem.setPercent(-1);
                    if (mNotifyOthersCallBack != null) {
                        mNotifyOthersCallBack.sendMessage(downloadItem);
                    }
                    // Same flavor split as the tap-started download: installer screen for two
                    // flavors, pm install for the rest.
                    if ("ubmarket_upad33".equals(BuildConfig.FLAVOR) || "upadmarket".equals(BuildConfig.FLAVOR)) {
                        Log.d(TAG, "not system app ,install app  ");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri apkUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        mActivity.startActivity(intent);

                    } else {
                        installApkFromLocalPath(file);
                    }
                } catch (IOException e) {
                    // Failures are reported as errors exactly as in the tap-started download.
                    e.printStackTrace();
                    downloadItem.setPercent(-1);
                    state.setDownLoading(false);
                    state.setError(true);
                    downloadItem.setState(state);
                    if (mNotifyOthersCallBack != null) {
                        mNotifyOthersCallBack.sendMessage(downloadItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadItem.setPercent(-1);
                    state.setDownLoading(false);
                    state.setError(true);
                    downloadItem.setState(state);
                    if (mNotifyOthersCallBack != null) {
                        mNotifyOthersCallBack.sendMessage(downloadItem);
                    }
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Installs through the pm command and returns true only if pm's first non-blank output line is
     * "Success"; it blocks the calling thread until pm and the output reader finish.
     */
    public boolean installApkFromLocalPath(File file) {
        Log.d(TAG, "installApkFromLocalPath MyCollectButton  AppItem String");
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Log.d(TAG, "installApkFromLocalPath: currentapiVersion=" + currentapiVersion);
        boolean value = false;
        Process process = null;
        WatchThread wt = null;
        String packagename = "";
        if (mActivity != null) {
            packagename = mActivity.getPackageName();
        }
        try {
            Log.d(TAG, "installApkFromLocalPath: file.getPath()=" + file.getPath());
            // 通过 pm install 命令安装 apk，参数单独传入，路径不会被拆分

            if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                // The arguments are passed as an array, so a path containing spaces stays one
                // argument.
                process = Runtime.getRuntime().exec(new String[]{"pm", "install", "-r", file.getPath()});
            } else {
                // From Lollipop the call names this app as installer with -i and installs for user
                // 0; -r replaces an existing install.
                process = Runtime.getRuntime().exec(new String[]{"pm", "install", "-i", packagename, "--user", "0", "-r", file.getPath()});
            }
            // Reading the process output on its own thread keeps pm from stalling on a full output
            // pipe while waitFor blocks.
            wt = new WatchThread(process);
            wt.start();
            // waitFor then join ensures the reader has consumed all output before the stream list
            // is read.
            process.waitFor();
            wt.join();
            ArrayList<String> stream = wt.getStream();
            if (stream.size() > 0 && "Success".equals(stream.get(0))) {

                // On success the downloaded APK is deleted and the result is waited for before
                // returning.
                Process delprocess = Runtime.getRuntime().exec(new String[]{"rm", "-r", file.getPath()});
                delprocess.waitFor();

                value = true;
                Log.e(TAG, "==========install success==========");

            }
            wt.setOver(true);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the method returns false; the finally block still destroys the
            // process.
            return false;
        } finally {
            if (process != null) {
                process.destroy();
                process = null;
            }
        }


        return value;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Collects the non-blank lines of a process's standard output into a list for the caller to
     * read after join.
     */
    private class WatchThread extends Thread {
        Process p;
        boolean over;
        ArrayList<String> stream;

        public WatchThread(Process p) {
            this.p = p;
            over = false;
            stream = new ArrayList<String>();
        }

        @Override
        public void run() {
            try {
                if (p == null)
                    return;
                Scanner br = new Scanner(p.getInputStream());

                // The inner loop drains the output until the stream ends, then over is set so the
                // outer loop exits after one pass.
                while (p != null && !over) {
                    while (br.hasNextLine()) {
                        String tempStream = br.nextLine();
                        // Lines that are empty after trimming are skipped, so index 0 of the list
                        // is the first line with text.
                        if (tempStream.trim() != null && !"".equals(tempStream.trim()))
                            stream.add(tempStream);
                    }
                    // hasNextLine() is false only at the end of the output.
                    over = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setOver(boolean over) {
            this.over = over;
        }

        /**
         * Returns the live list, so it is only complete once the thread has been joined.
         */
        public ArrayList<String> getStream() {
            return stream;
        }
    }

    /**
     * 用于通知宿主 Activity 下载状态变化，以便更新ui
     */
    public interface notifyOthersCallBack {
        /**
         * Called from background download threads with each progress, completion or error report.
         */
        void sendMessage(DownloadItem downloadItem);
    }

}
