package com.jalvatia.v4.adcontrol;

/**
 * 标记随下载状态更新页面的广告控制
 *
 */
interface AdStateListener {
}
