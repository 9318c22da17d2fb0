package cn.dm.android.tools;

/**
 * 网络状态类型
 */
public enum NetworkType {
	NETWORN_NONE, NETWORN_WIFI, AVAILABLE, TWO_G, THREE_G
}
