package cn.aldavel.android.bean;

/**
 * 用户已购章节；pay_detail 为已购章节 id（逗号分隔），auto_buy 为 -1 表示未开启自动购买
 */
public class UserBuy {

	private int id;
	private String user_id;
	private int book_id;
	private String pay_detail;
	private int auto_buy;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public String getPay_detail() {
		return pay_detail;
	}

	public void setPay_detail(String pay_detail) {
		this.pay_detail = pay_detail;
	}

	public int getAuto_buy() {
		return auto_buy;
	}

	public void setAuto_buy(int auto_buy) {
		this.auto_buy = auto_buy;
	}
}
