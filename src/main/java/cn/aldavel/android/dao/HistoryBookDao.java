/*
 * Keeps a per-user reading history in the shared database, with one row per book and user pair.
 * addToHistory keeps the pair unique by updating an existing row instead of inserting a second
 * one. Lookups and single deletes key on book_id plus user_id. Failures are printed and become an
 * empty list, null or no change.
 */
package cn.aldavel.android.dao;

import android.content.Context;

import cn.aldavel.android.bean.HistoryBookBean;
import cn.aldavel.android.databases.DbHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class HistoryBookDao {

	private DbUtils dbUtils;
	
	public HistoryBookDao(Context context){
		dbUtils = DbHelper.getDbUtils(context);
	} 
	
	public ArrayList<HistoryBookBean> queryAll() {
		try {
			List<HistoryBookBean> list = dbUtils.findAll(Selector.from(HistoryBookBean.class));
			if(list != null)
				return (ArrayList<HistoryBookBean>) list;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return new ArrayList<HistoryBookBean>();
	}
	
	public ArrayList<HistoryBookBean> queryAll(String user_id) {
		try {
			// Sorts newest first by time (the descending flag is true) and returns at most ten
			// rows for the user.
			List<HistoryBookBean> list = dbUtils.findAll(Selector.from(HistoryBookBean.class).where("user_id", "=", user_id).orderBy("time",true).limit(10));
			if(list != null)
				return (ArrayList<HistoryBookBean>) list;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return new ArrayList<HistoryBookBean>();
	}
	
	public HistoryBookBean findOne(int book_id,String user_id){
		try {
			return dbUtils.findFirst(Selector.from(HistoryBookBean.class).where("book_id", "=", book_id).and("user_id","=",user_id));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Returns null both when no row matches and when the query fails.
		return null;
	}
	
	public void addToHistory(HistoryBookBean bean){
		try {
			HistoryBookBean bookBean = dbUtils.findFirst(Selector.from(HistoryBookBean.class).where("book_id", "=", bean.getBook_id()).and("user_id","=",bean.getUser_id()));
			if(bookBean == null){
				dbUtils.save(bean);
			}else{
				// Copying the stored primary key makes update write to the existing row. Only the
				// listed columns are written, so the other stored columns keep their values.
				bean.setId(bookBean.getId());
				dbUtils.update(bean, "chapter_id","chapter_name","time","comment","progress","current_chapter","book_id");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteHistoryRecordById(int book_id,String user_id){
		try {
			HistoryBookBean bookBean = dbUtils.findFirst(Selector.from(HistoryBookBean.class).where("book_id", "=", book_id).and("user_id","=",user_id));
			// Deletes only the first matching row, by its primary key.
			if(bookBean !=null)
				dbUtils.delete(HistoryBookBean.class, WhereBuilder.b("id", "=", bookBean.getId()));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAllHistoryRecord(String user_id){
			try {
				// An empty list still reaches deleteAll; only null is skipped.
				List<HistoryBookBean> list = dbUtils.findAll(Selector.from(HistoryBookBean.class).where("user_id","=",user_id));
				if(list !=null)
				dbUtils.deleteAll(list);
			} catch (DbException e) {
				e.printStackTrace();
			}
	}
	
}
