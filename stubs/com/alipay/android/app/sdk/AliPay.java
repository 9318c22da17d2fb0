/*
 * 支付宝移动支付 SDK（com.alipay.android.app.sdk.AliPay）的替身：计费服务在这里拿不到。
 * pay(订单串) 不扣款，答复"用户中途取消"（resultStatus=6001）；只有测试自己调用 setPaid(true) 后才答复支付成功（9000）。
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static boolean paid;

	public AliPay(Activity activity, Handler handler) {
	}

	/** 只供测试调用 */
	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	/** 同步支付，返回 resultStatus={..};memo={..};result={订单串} */
	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消支付操作};result={}";
	}
}
