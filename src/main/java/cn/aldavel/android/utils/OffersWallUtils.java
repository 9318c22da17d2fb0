package cn.aldavel.android.utils;

import android.content.Context;
import android.content.Intent;

import cn.aldavel.android.activities.ActivityOffersWall;
import cn.dm.android.DMService;
import cn.dm.android.data.DataManager;

/**
 * 积分墙（cn.dm 积分墙 SDK）
 */
public class OffersWallUtils {

	/**
	 * 为这个用户打开积分墙
	 * 
	 * @param context
	 *            Activity 或 Application 的 context
	 * @param userId
	 *            书城服务器的用户ID
	 * @param consume
	 *            积分墙上是否可以兑换积分
	 */
	public static void startOffersWall(Context context, String userId, boolean consume) {
		DataManager.getInstance(context).setUserId(userId);
		// 下载、安装事件由 DMService 上报
		context.startService(new Intent(context, DMService.class));
		Intent intent = new Intent(context, ActivityOffersWall.class);
		intent.putExtra("consume", consume);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
