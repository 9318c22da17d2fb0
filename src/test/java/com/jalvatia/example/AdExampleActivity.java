package com.jalvatia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.ads.MoreGameAd;
import com.jalvatia.ads.OfferWallAd;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

/**
 * 示例：调用者如何使用广告 SDK——在 Activity 里创建积分墙和应用推荐，请求广告，显示，查询积分。
 * 广告的状态写在页面的文字里。
 */
public class AdExampleActivity extends Activity implements AdListener {
	/**
	 * The log that the tests read back. Every entry ends with "\n", so a test can check which
	 * entry came last.
	 */
	OfferWallAd offerWall;
	MoreGameAd moreGame;
	TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = new TextView(this);
		setContentView(status);

		offerWall = new OfferWallAd(this);
		// The listener is set before loadAd so that a failure raised during the load still reaches
		// the log. Without a network, setup ends with exactly that one line.
		offerWall.setAdListener(this);
		offerWall.loadAd(new AdRequest());

		moreGame = new MoreGameAd(this);
		moreGame.setAdListener(this);
	}

	/** “积分墙”按钮 */
	public void showOfferWall() {
		try {
			offerWall.showFloatView(this, 0.9, "example");
		} catch (PBException e) {
			log("showFloatView failed " + e.getErrorCode());
		}
	}

	/** “更多游戏”按钮 */
	public void showMoreGame() {
		// The more-games ad is requested on every press and shown right away, without waiting for
		// onReceiveAd.
		moreGame.loadAd(new AdRequest());
		try {
			moreGame.showFloatView(this, 1.0, "example");
		} catch (PBException e) {
			log("showFloatView failed " + e.getErrorCode());
		}
	}

	/** “我的积分”按钮：查询要联网，放在后台线程 */
	public void queryPoints() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final double points = offerWall.queryPoints();
				// Views may only be changed on the main thread, so the result is handed back
				// through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						log("points " + points);
					}
				});
			}
		}).start();
	}

	void log(String line) {
		status.append(line + "\n");
	}

	@Override
	public void onReceiveAd() {
		log("onReceiveAd");
	}

	@Override
	public void onFailedToReceiveAd(PBException e) {
		log("onFailedToReceiveAd " + e.getErrorCode());
	}

	@Override
	public void onPresentScreen() {
		log("onPresentScreen");
	}

	@Override
	public void onDismissScreen() {
		log("onDismissScreen");
	}

	@Override
	protected void onDestroy() {
		// The activity created both ads in onCreate, so it releases them here.
		offerWall.destroy();
		moreGame.destroy();
		super.onDestroy();
	}
}
