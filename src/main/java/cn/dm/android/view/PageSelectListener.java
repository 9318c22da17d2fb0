package cn.dm.android.view;

/**
 * menubar 的页面选择监听
 */
public interface PageSelectListener {
}
