/*
 * Defines the category book screen by giving its tab host three tabs, for the mood, update and
 * words fragments. Each tab is keyed by a consecutive id from 0 to 2 and titled from string
 * resources.
 */
package cn.aldavel.android.activities;

import android.os.Bundle;

import cn.aldavel.android.R;
import cn.aldavel.android.fragment.BookCategoryFragmentActivity;
import cn.aldavel.android.fragment.FragmentMood;
import cn.aldavel.android.fragment.FragmentUpdate;
import cn.aldavel.android.fragment.FragmentWords;

import java.util.List;

public class ActivityCategoryBook extends BookCategoryFragmentActivity {
    /**
     * The ids are 0, 1 and 2, and each is derived from the one before. They are added to the tab
     * list in this same order.
     */
    public static final int FRAGMENT_MOOD = 0;
    public static final int FRAGMENT_UPDATE = FRAGMENT_MOOD+1;
    public static final int FRAGMENT_WORDS = FRAGMENT_UPDATE+1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(FRAGMENT_MOOD, getString(R.string.mood), FragmentMood.class));
        tabs.add(new TabInfo(FRAGMENT_UPDATE, getString(R.string.update), FragmentUpdate.class));
        tabs.add(new TabInfo(FRAGMENT_WORDS, getString(R.string.words), FragmentWords.class));
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
