package cn.aldavel.android.utils;

/**
 * 支付宝订单信息
 */
public class PayUtils {
	/** 合作者身份与收款账号（占位值） */
	public static final String PARTNER = "PARTNER_PLACEHOLDER";
	public static final String SELLER = "SELLER_PLACEHOLDER";

	/**
	 * 生成支付宝订单串
	 * @param outTradeNo 服务器生成的订单号
	 * @param totalFee 金额（元）
	 * @param quantity 充值的鱼阅币数
	 * @param userId 充值的用户
	 */
	public static String mobilePay(String outTradeNo, String totalFee, String quantity, String userId) {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(PARTNER);
		sb.append("\"&seller=\"").append(SELLER);
		sb.append("\"&out_trade_no=\"").append(outTradeNo);
		sb.append("\"&subject=\"").append("鱼阅币充值");
		sb.append("\"&body=\"").append(quantity).append("个鱼阅币,用户").append(userId);
		sb.append("\"&total_fee=\"").append(totalFee);
		sb.append("\"");
		return sb.toString();
	}
}
