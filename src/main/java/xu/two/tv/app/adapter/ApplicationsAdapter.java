/*
 * Binds a list of AllItemData entries to grid cells, each showing a Glide-loaded icon, a label and
 * a corner badge for the package's state on the device. getView inflates a cell once per position
 * and keeps it in viewMap, then rebinds its holder on every call. The badge depends on comparing
 * the installed versionCode with the item's version string and on whether the package has a launch
 * intent. The list given to the constructor is passed to the ArrayAdapter base and also read
 * directly by getItem and getCount.
 */
package xu.two.tv.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;

import xu.two.tv.app.AllItemData;
import xu.two.tv.app.GlideApp;
import xu.two.tv.app.R;
import xu.two.tv.app.SyncImageLoader;
import xu.two.tv.app.utils.DisplayUtil;

public class ApplicationsAdapter extends ArrayAdapter {

    protected static final String TAG = "ApplicationsAdapter";
    private Context mContext;
    /**
     * One inflated view per position, kept for the adapter's lifetime; getView ignores the view
     * argument the list passes in for reuse.
     */
    private HashMap<Integer, View> viewMap;
    private SyncImageLoader.OnImageLoadListener mOnImageLoadListener;
    ArrayList<AllItemData> tapps = new ArrayList<>();

    LinearLayout.LayoutParams layoutParams;

    public ApplicationsAdapter(Context context,
                               ArrayList<AllItemData> apps,
                               SyncImageLoader.OnImageLoadListener imageLoader) {
        super(context, 0, apps);
        mContext = context;

        // A 95 dp square converted to pixels; the top margin of 20 is raw pixels.
        layoutParams = new LinearLayout.LayoutParams(
                DisplayUtil.dip2px(context, 95),
                DisplayUtil.dip2px(context, 95));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 20;

        viewMap = new HashMap<Integer, View>();
        // The same list object handed to super, so changes to it are seen by both.
        tapps = apps;
        mOnImageLoadListener = imageLoader;

    }

    @Override
    public AllItemData getItem(int position) {
        return tapps.get(position);
    }

    @Override
    public int getCount() {
        return tapps.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Cached-view path: its holder was attached with setTag when the view was inflated.
        if (viewMap.containsKey(position) && viewMap.get(position) != null) {
            view = viewMap.get(position);
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.gridview_item, parent, false);
            holder.app_label = view.findViewById(R.id.app_item_label);
            holder.app_download_progress = view.findViewById(R.id.app_download_progress);
            holder.app_corner_icon = view.findViewById(R.id.iv_corner_icon);
            holder.app_icon = view.findViewById(R.id.app_item_icon);
            view.setTag(holder);
            viewMap.put(position, view);
        }

        // An empty list skips binding and returns the bare view.
        if (!tapps.isEmpty()) {
            AllItemData appInfo = getItem(position);
            holder.packname = appInfo.packageName;
            holder.apkname = appInfo.apkName;
            holder.url = appInfo.downloadUrl;
            holder.imgurl = appInfo.imgurl;

            // Shows ic_default until the image from imgurl arrives, scaled to fit the icon view.
            GlideApp.with(mContext).load(appInfo.imgurl).fitCenter().
                    placeholder(R.drawable.ic_default).
                    into(holder.app_icon);

            holder.app_label.setText(appInfo.label);
            PackageManager pm = mContext.getPackageManager();
            boolean isNeedUpdate = false;

            Log.d(TAG, "getView: appInfo.versionCode=" + appInfo.versionCode);
            Log.d(TAG, "getView: appInfo.label=" + appInfo.label);
            try {
                // Throws when the package is not installed; isNeedUpdate then stays false.
                PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);
                int installedVersionCode = pi.versionCode;
                // Compares only all-digit version strings. An installed 10 against an item "12"
                // gives true; 12 against "10" gives false.
                if (!TextUtils.isEmpty(appInfo.versionCode) && isNumeric(appInfo.versionCode)) {
                    int listVersionCode = Integer.valueOf(appInfo.versionCode);
                    isNeedUpdate = installedVersionCode < listVersionCode;
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // corner badge: newer, installed or not installed
            Intent intent = pm.getLaunchIntentForPackage(holder.packname);
            // A final copy so the Glide callbacks below can use the holder.
            final ViewHolder holder1 = holder;
            // A launchable package older than the list's version gets gridnew, and any other
            // launchable one gets gridinstalled. No launch intent gives the uninstall badge, even
            // for an installed package that has no launcher entry.
            if (null != intent) {
                if (isNeedUpdate) {
                    GlideApp.with(mContext).load(R.drawable.gridnew).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // The badge is set as the view's background, not its image content.
                            holder1.app_corner_icon.setBackgroundDrawable(resource);
                        }
                    });
                } else {
                    GlideApp.with(mContext).load(R.drawable.gridinstalled).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            holder1.app_corner_icon.setBackgroundDrawable(resource);
                        }
                    });
                }
            } else {
                GlideApp.with(mContext).load(R.drawable.app_item_edeg_icon_uninstall).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder1.app_corner_icon.setBackgroundDrawable(resource);
                    }
                });
            }
        }
        return view;
    }

    /**
     * True when every character is a digit: "123" gives true, "12a" and "1.2" give false. An empty
     * string gives true, which is why the caller checks emptiness first.
     */
    public boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-cell state attached with setTag; the string fields are overwritten from the item on
     * every getView.
     */
    public class ViewHolder {
        public String packname;
        public String apkname;
        public String url;
        public String imgurl;

        public ImageView app_icon;
        public ImageView app_corner_icon;
        public TextView app_label;
        public TextView app_download_progress;
    }


}
