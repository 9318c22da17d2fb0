package cn.aldavel.android.activities;

import com.jalvatia.recommend.RecommendActivity;

/**
 * 功能：精品推荐（“我的”页面的推荐应用）
 * 即广告 SDK 的应用墙，推广者 id 取自 meta-data chukong_publisherid
 */
public class ActivityRecommend extends RecommendActivity {
}
