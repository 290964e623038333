/*
 * Builds the pager from the bundled tab data at once, then rebuilds it from the remote data when
 * AllTagInfo reports success, redrawing on the main thread through mRefreshPages. It also starts
 * the area check, which shows or hides the restriction view, and listens for reinstall requests
 * and for package add and remove broadcasts. Those broadcasts become DownloadItem events that
 * sendMessage passes to the adapter, which stays null until the first non-null data arrives. A
 * reinstall request is held until that package's removal is seen, except for system apps.
 */
package xu.two.tv.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;

import xu.two.tv.app.adapter.FragmentAdapter;
import xu.two.tv.app.business.DataManager;
import xu.two.tv.app.business.DownloadItem;
import xu.two.tv.app.business.restrictfunction.AreaRestrict;
import xu.two.tv.app.business.restrictfunction.RestrictConstant;
import xu.two.tv.app.business.restrictfunction.RestrictManager;
import xu.two.tv.app.business.restrictfunction.interfaces.RestrictMessageCallBack;
import xu.two.tv.app.constants.Constants;
import xu.two.tv.app.fragments.ItemFragment;

/**
 * One page of app tiles for each tab, from the bundled list and then from the market servers.
 */
public class MainActivity extends FragmentActivity implements ItemFragment.notifyOthersCallBack {

    private static final String TAG = "MainActivity";
    private ViewPager mViewPager;
    private FragmentAdapter mFragmentAdapter;
    private AllTagInfo mAllTagInfo;
    private HashMap<String, String> mPagesData;
    RestrictManager mRestrictManager;
    /**
     * Digits typed so far; cleared only when DataManager accepts the sequence, so unaccepted
     * digits keep piling up.
     */
    private StringBuilder mKeyList = new StringBuilder();
    /**
     * The INTENT_REINSTALL broadcast whose package is waiting to be removed.
     */
    private Intent mReinstallIntent;

    /**
     * Reads mPagesData when it runs, so it draws whichever map the field holds at that moment, not
     * the one seen when it was posted.
     */
    private final Runnable mRefreshPages = new Runnable() {
        @Override
        public void run() {
            showPages(mPagesData);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mViewPager = findViewById(R.id.view_pager);

        mAllTagInfo = new AllTagInfo(this, new AllTagInfo.CallBack() {
            @Override
            public void OnSuccess() {
                // Only the field is set here; the adapter swap is posted with runOnUiThread so it
                // runs on the main thread whatever thread reports success.
                mPagesData = mAllTagInfo.mAllItemsData;
                runOnUiThread(mRefreshPages);
            }

            @Override
            public void OnFail() {
                Log.i(TAG, "OnFail: no market list answered, the bundled pages stay");
            }
        });
        // The bundled data is shown before any network answer. A null result leaves the pager
        // without an adapter until remote data arrives.
        mPagesData = mAllTagInfo.loadLocalData();
        showPages(mPagesData);
        mAllTagInfo.loadRemoteData();
        DataManager.getInstance().loadRemoteData();

        mRestrictManager = new RestrictManager(new AreaRestrict());
        mRestrictManager.setRestrictMessageCallBack(new RestrictMessageCallBack() {
            @Override
            public void OnMessage(String msg) {
                // Only the two known messages act; any other message is ignored.
                if (RestrictConstant.MESSAGE_AREA_IS_RESTRICT.equals(msg)) {
                    mRestrictManager.show();
                } else if (RestrictConstant.MESSAGE_AREA_IS_NOT_RESTRICT.equals(msg)) {
                    mRestrictManager.dismiss();
                }
            }
        });
        mRestrictManager.getData();

        // One receiver serves both filters, and the single unregisterReceiver in onDestroy removes
        // both registrations.
        registerReceiver(mReceiver, new IntentFilter(Constants.INTENT_REINSTALL));
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(mReceiver, packageFilter);
    }

    /**
     * A null map (no usable list) leaves the pages as they are.
     */
    private void showPages(HashMap<String, String> data) {
        if (data == null) {
            return;
        }
        mFragmentAdapter = new FragmentAdapter(this, getSupportFragmentManager(), data);
        mViewPager.setAdapter(mFragmentAdapter);
    }

    @Override
    public void sendMessage(DownloadItem downloadItem) {
        // Pages may not exist yet when a broadcast arrives, for example when the bundled data was
        // null; the item is then dropped.
        if (mFragmentAdapter != null) {
            mFragmentAdapter.sendMessage(downloadItem);
        }
    }

    /**
     * Number keys typed on the remote gather until they hold a password of the remote list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_7 minus KEYCODE_0 appends the digit 7; pressing 1, 2 and 3 checks "1", "12"
            // and "123" in turn.
            mKeyList.append(keyCode - KeyEvent.KEYCODE_0);
            if (DataManager.getInstance().handleKeylist(mKeyList.toString(), new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(mRefreshPages);
                }
            })) {
                mKeyList.setLength(0);
            }
        }
        // The key is still passed on to the default handling, digit or not.
        return super.onKeyDown(keyCode, event);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.INTENT_REINSTALL.equals(intent.getAction())) {
                // Storing the intent replaces any earlier reinstall that was still waiting.
                mReinstallIntent = intent;
                // A system app is not uninstalled, so its download starts at once.
                if (intent.getBooleanExtra(Constants.IsSystemApp, false)) {
                    sendReinstall();
                }
                return;
            }
            // The package name is the scheme-specific part of the package: URI, so
            // package:tv.demo.player gives tv.demo.player.
            String packageName = intent.getData().getSchemeSpecificPart();
            // A new, unattached fragment, used here only to build the item.
            ItemFragment itemFragment = new ItemFragment();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                sendMessage(itemFragment.getInstallDownloadItem(packageName, mViewPager.getCurrentItem()));
            } else if (mReinstallIntent != null
                    && packageName.equals(mReinstallIntent.getStringExtra(Constants.PackageName))) {
                // Any broadcast other than an add for the waiting package, that is its removal,
                // finishes the reinstall instead of reporting an uninstall.
                sendReinstall();
            } else {
                sendMessage(itemFragment.getUninstallDownloadItem(packageName, mViewPager.getCurrentItem()));
            }
        }
    };

    private void sendReinstall() {
        Intent intent = mReinstallIntent;
        // Cleared first, so a later removal of the same package is treated as a plain uninstall.
        mReinstallIntent = null;
        // The item starts as an uninstall event for the page recorded in the request, page 0 when
        // that extra is absent. It is then marked as a reinstall and given the URL and APK name to
        // fetch.
        DownloadItem downloadItem = new ItemFragment().getUninstallDownloadItem(
                intent.getStringExtra(Constants.PackageName), intent.getIntExtra(Constants.PageIndex, 0));
        downloadItem.getState().setReInstall(true);
        downloadItem.setDownloadUrl(intent.getStringExtra(Constants.DownLoadUrl));
        downloadItem.setApkName(intent.getStringExtra(Constants.DownLoadApkName));
        sendMessage(downloadItem);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
