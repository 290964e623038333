/*
 * Builds one ItemFragment per tab: the title comes from the tabTags string array, and its item
 * list is parsed from the JSON stored under that title in the map. Created fragments are tracked
 * in a list so sendMessage can pass a DownloadItem to each live page, and destroyItem drops them
 * again. getItemPosition makes the pager discard and recreate all pages whenever the data set is
 * reported changed.
 */
package xu.two.tv.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xu.two.tv.app.AllItemData;
import xu.two.tv.app.FuncUtil;
import xu.two.tv.app.R;
import xu.two.tv.app.business.DownloadItem;
import xu.two.tv.app.constants.Constants;
import xu.two.tv.app.fragments.ItemFragment;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Tab title mapped to the JSON array text of that tab's items.
     */
    private HashMap<String, String> mAllItemHashMap = new HashMap<>();

    private List<ItemFragment> mItemFragmentList;
    private Context mContext;
    protected static final String TAG = "FragmentAdapter";

    private String[] titles;


    public FragmentAdapter(Context context, FragmentManager fm, HashMap<String, String> hashMap) {
        super(fm);
        mContext = context;
        titles = mContext.getResources().getStringArray(R.array.tabTags);
        mItemFragmentList = new ArrayList<>();
        mAllItemHashMap = FuncUtil.copyHashMap(hashMap);

        Log.d(TAG, "FragmentAdapter: " + mAllItemHashMap.size());
        Log.d(TAG, "FragmentAdapter: " + mAllItemHashMap.get("all"));

    }

    /**
     * 获得对应的fragment
     *
     * @param position 该fragment所在集合的位置
     */
    @Override
    public Fragment getItem(int position) {
        // position indexes titles while the count comes from the map, so the map must not hold
        // more entries than titles has.
        String title = titles[position];
        Log.d(TAG, "getItem: title= " + title);
        String content = mAllItemHashMap.get(title);
        Log.d(TAG, "getItem: content= " + content);
        Gson gson = new Gson();
        // The TypeToken keeps the generic ArrayList<AllItemData> type so Gson builds AllItemData
        // elements.
        ArrayList<AllItemData> retList = gson.fromJson(content,
                new TypeToken<ArrayList<AllItemData>>() {
                }.getType());

        ItemFragment fragment = new ItemFragment();
        Bundle bundle = new Bundle();

        // The fragment receives its items under "itemData" and its tab index under
        // Constants.PageIndex.
        bundle.putParcelableArrayList("itemData", retList);
        bundle.putInt(Constants.PageIndex, position);
        fragment.setArguments(bundle);
        // Each created fragment stays in this list until destroyItem drops it. sendMessage calls
        // updateUI on all of them.
        mItemFragmentList.add(fragment);

        return fragment;
    }

    /**
     * Reaches only fragments created by getItem and not yet destroyed.
     */
    public void sendMessage(DownloadItem downloadItem) {
        for (int i = 0; i < mItemFragmentList.size(); i++) {
            mItemFragmentList.get(i).updateUI(downloadItem);//刷新界面

        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps sendMessage from updating fragments the pager has removed.
        mItemFragmentList.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged destroy and recreate every page, so getItem parses the JSON
        // again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mAllItemHashMap.size();

    }

    /**
     * Returns one flag per title, true where the JSON under that title differs between the two
     * maps. With titles ["all", "game"] and only "game" changed, it gives [false, true]. A new
     * boolean array already starts all false. When oldflag's length differs from the old map's
     * size, nothing is compared and all flags stay false.
     */
    private boolean[] updateFlag(boolean[] oldflag, HashMap<String, String> oldhashmap, HashMap<String, String> newhashmap) {

        boolean[] newflag = new boolean[oldflag.length];
        for (boolean tmp : newflag) {
            tmp = false;
        }


        if (oldflag.length == oldhashmap.size()) {
            for (Map.Entry<String, String> element : oldhashmap.entrySet()) {
                if (!newhashmap.get(element.getKey()).equals(element.getValue())) {
                    //两个hashmap中此key对应的json不同

                    for (int i = 0; i < titles.length; i++) {
                        // Maps the changed key to its tab index; a key not among titles sets no
                        // flag.
                        if (titles[i].equals(element.getKey())) {
                            newflag[i] = true;
                            Log.d(TAG, "updateFlag: oldflag[ " + i + " ] true ");
                            break;
                        }
                    }
                }
            }
        } else {//如果集合大小不一致,集合大小已有改变,若调用出现error,请检查
            Log.e(TAG, "updateFlag:add a " + " new page ? ");
        }


        for (boolean tmp : newflag) {

            Log.d(TAG, "updateFlag: " + tmp);
        }
        return newflag;
    }
}
