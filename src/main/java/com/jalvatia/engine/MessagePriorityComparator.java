package com.jalvatia.engine;

import android.os.Message;

import java.util.Comparator;

/**
 * 客户端发往服务的消息排序：初始化（3）、刷新（7）先于其他请求，服务初始化好才能受理下载；其余按 arg1 大的先发
 */
class MessagePriorityComparator implements Comparator<Message> {

	private static int rank(Message message) {
		return message.what == 3 ? 0 : message.what == 7 ? 1 : 2;
	}

	@Override
	public int compare(Message lhs, Message rhs) {
		int result = rank(lhs) - rank(rhs);
		return result != 0 ? result : rhs.arg1 - lhs.arg1;
	}
}
