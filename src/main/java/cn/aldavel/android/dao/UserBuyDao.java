/*
 * Records which chapters a user has bought for each book and whether auto-buy is set, with one row
 * per book and user pair. Each write looks up the pair first, then either inserts the bean or
 * updates that row by copying its id into the bean. Reads return an empty string or 0 when no row
 * exists or the query fails.
 */
package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

public class UserBuyDao {
	private DbUtils dbUtils;

	public UserBuyDao(Context context) {
		dbUtils = DbHelper.getDbUtils(context);
	}

	public void addBuyData(UserBuy bean) {
		try {
			UserBuy buy = dbUtils.findFirst(Selector.from(UserBuy.class).where("book_id","=",bean.getBook_id()).and("user_id","=",bean.getUser_id()));
			if(buy==null){
				dbUtils.save(bean);
			}else{
				bean.setId(buy.getId());
				// Overwrites pay_detail and auto_buy with the new values, whereas
				// updateAndSaveBuyData merges them.
				dbUtils.update(bean,"user_id","book_id","pay_detail","auto_buy");
			}
		} catch (DbException e) {
			e.printStackTrace();

		}
	}

	public void updateAutoBuy(String autoBuy, String user_id, int book_id) {
		try {
			UserBuy buy = dbUtils.findFirst(Selector.from(UserBuy.class)
					.where("book_id", "=", book_id)
					.and("user_id", "=", user_id));
			if (buy != null) {
				// A non-numeric autoBuy throws NumberFormatException, which the DbException
				// handler does not catch.
				buy.setAuto_buy(Integer.parseInt(autoBuy));
				dbUtils.update(buy, "auto_buy");
			} 
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 先判断数据库有没有这个记录 ，若有做update操作 若没有做save操作
	 */
	public void updateAndSaveBuyData(UserBuy bean) {
		try {
			UserBuy buy = dbUtils.findFirst(Selector.from(UserBuy.class)
					.where("book_id", "=", bean.getBook_id())
					.and("user_id", "=", bean.getUser_id()));
			if (buy == null) {
				dbUtils.save(bean);
			} else {
				bean.setId(buy.getId());
				// 这次买的章节加到原来买过的后面，不覆盖
				String detail = buy.getPay_detail() == null ? "" : buy.getPay_detail();
				// Appends each new chapter id that is not yet present and keeps the old order. For
				// example, stored "1,2" plus new "2,3" gives "1,2,3". Wrapping both sides in
				// commas stops "1" from matching inside "12". The new pay_detail must be non-null
				// here because it is split.
				for (String cid : bean.getPay_detail().split(",")) {
					if (!("," + detail + ",").contains("," + cid + ",")) {
						detail += detail.length() == 0 ? cid : "," + cid;
					}
				}
				bean.setPay_detail(detail);
				// 这次购买没带自动购买（仍为 0）时保留原来的设置
				if (bean.getAuto_buy() == 0) {
					bean.setAuto_buy(buy.getAuto_buy());
				}
				dbUtils.update(bean, "user_id", "book_id", "pay_detail", "auto_buy");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}
	
	public String findBuyDetail(String user_id, int book_id) {
		String buyDetail = "";
		try {
			UserBuy bean = dbUtils.findFirst(Selector.from(UserBuy.class)
					.where("book_id", "=", book_id)
					.and("user_id", "=", user_id));
			if (bean != null) {
				// This can be null if the stored row has no pay_detail.
				buyDetail = bean.getPay_detail();
			} else {
				buyDetail = "";
			}
			return buyDetail;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return buyDetail;
	}
	
	
	/**
	 * 查询将要购买的书 有没有自动购买
	 */
	public int queryUserAutoBuy(int book_id , String user_id){
		
		try {
			UserBuy bean = dbUtils.findFirst(Selector.from(UserBuy.class).where("book_id", "=", book_id).and("user_id", "=", user_id));
			if(bean!=null){
				return bean.getAuto_buy();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Returns 0 both when no row exists and when the query fails.
		return 0;
	}
}
