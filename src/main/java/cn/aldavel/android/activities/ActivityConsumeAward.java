/*
 * Defines a three-tab screen for charge, award and consume records by listing fragment classes,
 * with ids 0 to 2 and resource titles, in supplyTabs for CCAFragmentActivity.
 */
package cn.aldavel.android.activities;

import android.os.Bundle;

import cn.aldavel.android.R;
import cn.aldavel.android.fragment.CCAFragmentActivity;
import cn.aldavel.android.fragment.FragmentAward;
import cn.aldavel.android.fragment.FragmentCharge;
import cn.aldavel.android.fragment.FragmentConsume;

import java.util.List;

public class ActivityConsumeAward extends CCAFragmentActivity {
    /**
     * Each id is derived from the previous one, so they stay consecutive from 0.
     */
    public static final int FRAGMENT_CHARGE = 0;
    public static final int FRAGMENT_AWARD = FRAGMENT_CHARGE+1;
    public static final int FRAGMENT_CONSUME = FRAGMENT_AWARD+1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        tabs.add(new TabInfo(FRAGMENT_CHARGE, getString(R.string.charge), FragmentCharge.class));
        tabs.add(new TabInfo(FRAGMENT_AWARD, getString(R.string.award), FragmentAward.class));
        tabs.add(new TabInfo(FRAGMENT_CONSUME, getString(R.string.consume), FragmentConsume.class));
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
