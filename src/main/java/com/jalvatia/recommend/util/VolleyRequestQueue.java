/*
 * Keeps one process-wide Volley RequestQueue and an ImageLoader built on that queue, both created
 * lazily from the first Context passed in. getImageLoader goes through getInstance, so the loader
 * is built on the current queue. destroyInstance stops the queue and clears both references, so
 * the next call builds new ones.
 */
package com.jalvatia.recommend.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.ImageLoader;

/**
 * @see {@link RequestQueue} 的包装类
 */
public class VolleyRequestQueue {
	private static RequestQueue sRequestQueue = null;
	private static ImageLoader sImageLoader = null;

	public static void destroyInstance() {
		if (sRequestQueue != null) {
			sRequestQueue.stop();
			sRequestQueue = null;
			sImageLoader = null;
		}
	}

	/**
	 * 读取缓存图片
	 *
	 * @param context
	 *            Acitivity或者Application的Context
	 * @return 读取缓存图片
	 */
	public static ImageLoader getImageLoader(Context context) {
		if (sImageLoader == null) {
			getInstance(context);
		}
		return sImageLoader;
	}

	/**
	 * 获取{@link RequestQueue}的实例
	 *
	 * @param context
	 *            Acitivity或者Application的Context
	 * @return {@link RequestQueue}的实例
	 */
	public static RequestQueue getInstance(Context context) {
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(context);
		}
		if (sImageLoader == null) {
			// The loader gets a new BitmapLruCache instance whenever it is rebuilt, for example
			// after destroyInstance.
			sImageLoader = new ImageLoader(sRequestQueue, new BitmapLruCache());
		}

		return sRequestQueue;
	}
}
