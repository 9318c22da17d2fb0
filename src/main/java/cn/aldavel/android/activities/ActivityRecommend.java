package cn.aldavel.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.jalvatia.recommend.util.RecommendUtils;

/**
 * 功能：精品推荐（“我的”页面的推荐应用）
 * 打开广告 SDK 的应用墙；推广者 id 由应用墙自己从 meta-data chukong_publisherid 读取
 */
public class ActivityRecommend extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecommendUtils.loadOriginalRecommend(this, null, null);
		finish();
	}
}
