package cn.dm.android.data.db;

/**
 * menubar 的页面选择监听
 */
public interface PageSelectListener {
}
