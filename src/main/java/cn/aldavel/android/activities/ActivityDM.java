/*
 * Builds a portrait-only screen with directory and mark tabs on top of DMCommentFragmentActivity.
 * It also closes itself when any component broadcasts the "cn.aldavel.android.finish.action"
 * intent. The receiver lives exactly from onCreate to onDestroy.
 */
package cn.aldavel.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.aldavel.android.R;
import cn.aldavel.android.fragment.DMCommentFragmentActivity;
import cn.aldavel.android.fragment.FragmentDirectory;
import cn.aldavel.android.fragment.FragmentMark;

import java.util.List;

public class ActivityDM extends DMCommentFragmentActivity {
    /**
     * The ids are consecutive from 0. supplyTabs adds tabs only for FRAGMENT_DIRECTORY and
     * FRAGMENT_MARK.
     */
    public static final int FRAGMENT_DIRECTORY = 0;
    public static final int FRAGMENT_MARK = FRAGMENT_DIRECTORY+1;
    public static final int FRAGMENT_COMMENT = FRAGMENT_MARK+1;
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is fixed in code after super.onCreate, so this screen stays portrait
        // whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intentFilter = new IntentFilter();
        intentFilter.addAction("cn.aldavel.android.finish.action");
        mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("cn.aldavel.android.finish.action")) {
					finish();
				}
			}
		};
		// The receiver registered here must be unregistered in onDestroy. That pairing keeps the
		// Context from holding it after the activity ends.
		registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected int supplyTabs(List<TabInfo> tabs) {
        // The tabs are added in id order, so each tab's list position equals its id.
        tabs.add(new TabInfo(FRAGMENT_DIRECTORY, getString(R.string.directory), FragmentDirectory.class));
        tabs.add(new TabInfo(FRAGMENT_MARK, getString(R.string.mark), FragmentMark.class));
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
    
}
