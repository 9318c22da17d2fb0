package cn.aldavel.android.alipay;

/**
 * 支付宝返回结果：resultStatus={状态码};memo={...};result={...}，状态码换成提示文字
 */
public class Result {
	private String resultStatus;
	private String result;

	public Result(String raw) {
		if (raw == null) { // 超时等消息没有支付结果
			return;
		}
		resultStatus = getValue(raw, "resultStatus");
		if (resultStatus != null) {
			result = getStatusText(resultStatus);
		}
	}

	/** 状态码对应的提示，如 "操作成功" */
	public String getResult() {
		return result;
	}

	private static String getStatusText(String status) {
		if ("9000".equals(status)) {
			return "操作成功";
		} else if ("4000".equals(status)) {
			return "系统异常";
		} else if ("4001".equals(status)) {
			return "数据格式不正确";
		} else if ("4006".equals(status)) {
			return "订单支付失败";
		} else if ("6001".equals(status)) {
			return "用户中途取消支付操作";
		} else if ("6002".equals(status)) {
			return "网络连接异常";
		}
		return "其它支付错误";
	}

	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int begin = raw.indexOf(prefix);
		if (begin < 0) {
			return null;
		}
		begin += prefix.length();
		int end = raw.indexOf("}", begin);
		return end < 0 ? null : raw.substring(begin, end);
	}
}
