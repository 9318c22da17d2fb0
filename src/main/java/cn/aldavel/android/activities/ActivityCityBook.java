/*
 * Defines the book city main screen as four tabs, for recommended, classify, rank and finished
 * books. The tabs are handed to BookCityFragmentActivity through supplyTabs, each with a
 * consecutive id and a string-resource title.
 */
package cn.aldavel.android.activities;

import android.os.Bundle;

import cn.aldavel.android.R;
import cn.aldavel.android.fragment.BookCityFragmentActivity;
import cn.aldavel.android.fragment.FragmentClassify;
import cn.aldavel.android.fragment.FragmentFinish;
import cn.aldavel.android.fragment.FragmentRank;
import cn.aldavel.android.fragment.FragmentRecomend;

import java.util.List;

/**
 * 书城主页面
 */
public class ActivityCityBook extends BookCityFragmentActivity {
    /**
     * The ids run from 0 to 3, each one more than the last. Inserting a tab means shifting the
     * later ids to keep them consecutive.
     */
    public static final int FRAGMENT_RECOMMED = 0;
    public static final int FRAGMENT_CLASSIFY = FRAGMENT_RECOMMED+1;
    public static final int FRAGMENT_RANK = FRAGMENT_CLASSIFY+1;
    public static final int FRAGMENT_OVER = FRAGMENT_RANK+1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        // The order of these add calls matches the id order, so each tab's list position equals
        // its id.
        tabs.add(new TabInfo(FRAGMENT_RECOMMED, getString(R.string.recomend), FragmentRecomend.class));
        tabs.add(new TabInfo(FRAGMENT_CLASSIFY, getString(R.string.classify), FragmentClassify.class));
        tabs.add(new TabInfo(FRAGMENT_RANK, getString(R.string.rank), FragmentRank.class));
        tabs.add(new TabInfo(FRAGMENT_OVER, getString(R.string.finish), FragmentFinish.class));
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
