package com.jalvatia.engine;

import android.os.Message;

import java.util.Comparator;

/**
 * 客户端发往服务的消息按优先级排序，优先级在 arg1 里，数值大的先发
 */
class MessagePriorityComparator implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		return rhs.arg1 - lhs.arg1;
	}
}
