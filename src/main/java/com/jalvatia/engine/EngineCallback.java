package com.jalvatia.engine;

/**
 * 一个任务执行的异步回调
 * 
 */
public interface EngineCallback {
	/**
	 * 任务开始之前进行回调，通常做一些准备工作
	 * 
	 */
	abstract void onStart();

	/**
	 * 任务执行结束，进行回调，这里完成一些后续处理工作
	 * 
	 */
	abstract void onFinish();

	/**
	 * 任务操作出错，通知回调方
	 * 
	 */
	abstract void onError();
}
