/*
 * Singleton Android Handler that carries download state changes to registered listeners on the
 * thread whose Looper it is bound to. Each notify method hands a DownloadInfo to sendEvent, which
 * puts it in a Bundle under the key "data" and queues a Message whose what field holds the event
 * code. handleMessage later reads that Bundle back and calls the matching callback on every
 * listener in the shared list, in the order they were added. Listeners must be registered before
 * an event is handled to receive it.
 */
package cn.dm.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import cn.dm.download.bean.DownloadInfo;
import cn.dm.download.listener.DownloadTaskListener;

/**
 * 下载事件分发器
 * 
 */
public final class DownloadEventDispatcher extends Handler {

    /**
     * 下载监听者列表
     */
    private List<DownloadTaskListener> listeners;

    /**
     * 0
     */
    private static final int EVENT_PROGRESS = 0;

    /**
     * 1
     */
    private static final int EVENT_FINISHED = 1;

    /**
     * 2
     */
    private static final int EVENT_CANCELLED = 2;

    /**
     * 3
     */
    private static final int EVENT_FAILED = 3;

    /**
     * 4
     */
    private static final int EVENT_PAUSED = 4;

    /**
     * 5
     */
    private static final int EVENT_WAITING = 5;

    /**
     * 6
     */
    private static final int EVENT_RESUMED = 6;

    /**
     * 7
     */
    private static final int EVENT_DELETED = 7;

    /**
     * 8
     */
    private static final int EVENT_COMPLETED = 8;

    /**
     * 9
     */
    private static final int EVENT_STARTED = 9;

    /**
     * 实例
     */
    private static DownloadEventDispatcher instance = null;

    /**
     * 构造方法
     * 
     */
    private DownloadEventDispatcher() {
        // The list is created here and never reassigned, so addListener's null check cannot fail
        // after construction.
        this.listeners = new ArrayList<DownloadTaskListener>();
    }

    /**
     * 获取下载事件分发器实例
     * 
     * @param context 上下文
     * @return 下载事件分发器对象
     */
    public static DownloadEventDispatcher getInstance(Context context) {
        // Created lazily on the first call; the context argument is not used. Handler's
        // no-argument constructor binds to the Looper of the calling thread, so the first call
        // decides which thread runs the callbacks and must come from a thread that has a Looper.
        if (instance == null) {
            instance = new DownloadEventDispatcher();
        }
        return instance;
    }

    /**
     * 处理消息
     * 
     * @param msg Message对象
     */
    @Override
    public final void handleMessage(Message msg) {
        // Runs on the Looper thread, after the message queued by sendEvent comes off the queue.
        super.handleMessage(msg);
        int event = msg.what;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            // Reads the object stored under "data" by sendEvent; if that key is missing, info is
            // null and listeners still receive null.
            DownloadInfo info = (DownloadInfo) bundle.getSerializable("data");
            for (DownloadTaskListener l : listeners) {
                // Codes 0 to 8 map to their own callbacks, while the default branch covers
                // EVENT_STARTED (9) and any other value, so a message with what 12 would also call
                // onStart.
                switch (event) {
                    case EVENT_PROGRESS:
                        l.onProgress(info);
                        break;
                    case EVENT_FINISHED:
                        l.onFinish(info);
                        break;
                    case EVENT_CANCELLED:
                        l.onCancel(info);
                        break;
                    case EVENT_FAILED:
                        l.onError(info);
                        break;
                    case EVENT_PAUSED:
                        l.onPause(info);
                        break;
                    case EVENT_WAITING:
                        l.onWaiting(info);
                        break;
                    case EVENT_RESUMED:
                        l.onResume(info);
                        break;
                    case EVENT_DELETED:
                        l.onDelete(info);
                        break;
                    case EVENT_COMPLETED:
                        l.onComplete(info);
                        break;
                    default:
                        l.onStart(info);
                        break;
                }
            }
        }
    }

    /**
     * 根据不同的事件ID分发到各个监听者
     * 
     * @param event 事件ID
     * @param data 数据bundle
     */
    private void dispatchToListeners(int event, Bundle data) {
        // Uses the same code-to-callback mapping as handleMessage but calls the listeners directly
        // on the calling thread instead of going through the message queue.
        if (data != null) {
            DownloadInfo info = (DownloadInfo) data.getSerializable("data");
            for (DownloadTaskListener l : listeners) {
                switch (event) {
                    case EVENT_PROGRESS:
                        l.onProgress(info);
                        break;
                    case EVENT_FINISHED:
                        l.onFinish(info);
                        break;
                    case EVENT_CANCELLED:
                        l.onCancel(info);
                        break;
                    case EVENT_FAILED:
                        l.onError(info);
                        break;
                    case EVENT_PAUSED:
                        l.onPause(info);
                        break;
                    case EVENT_WAITING:
                        l.onWaiting(info);
                        break;
                    case EVENT_RESUMED:
                        l.onResume(info);
                        break;
                    case EVENT_DELETED:
                        l.onDelete(info);
                        break;
                    case EVENT_COMPLETED:
                        l.onComplete(info);
                        break;
                    default:
                        l.onStart(info);
                        break;
                }
            }
        }
    }

    /**
     * 添加下载事件监听者
     * 
     * @param listener 下载事件监听者
     */
    public final void addListener(DownloadTaskListener listener) {
        // Listener lookup uses equals, so adding the same listener twice keeps one entry and it
        // hears each event once.
        if (listeners == null) {
            throw new NullPointerException();
        }
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 移除下载事件监听者
     * 
     * @param listener 下载事件监听者
     */
    public final void removeListener(DownloadTaskListener listener) {
        // Uses equals to find the entry; removing a listener that is not registered changes
        // nothing.
        this.listeners.remove(listener);
    }

    /**
     * 清除下载事件监听者
     */
    public final void clearListeners() {
        // Afterwards, messages already queued are still handled, but no callbacks run because the
        // list is empty.
        this.listeners.clear();
    }

    /**
     * 通知下载事件
     * 
     * @param event 下载事件ID
     * @param info 下载信息
     */
    private void sendEvent(int event, DownloadInfo info) {
        // obtainMessage takes a pooled Message already aimed at this handler.
        Message msg = this.obtainMessage();
        msg.what = event;
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", info);
        msg.setData(bundle);
        // The message is only queued, so the method returns before any listener runs, and
        // callbacks happen later on the Looper thread.
        this.sendMessage(msg);
    }

    /**
     * 通知下载进度
     * 
     * @param info 下载信息
     */
    public final void notifyProgress(DownloadInfo info) {
        // Example: code 0 leads handleMessage to call onProgress on each listener.
        this.sendEvent(EVENT_PROGRESS, info);
    }

    /**
     * 通知下载结束状态
     * 
     * @param info 下载信息
     */
    public final void notifyFinished(DownloadInfo info) {
        // Code 1 maps to onFinish.
        this.sendEvent(EVENT_FINISHED, info);
    }

    /**
     * 通知下载取消状态
     * 
     * @param info 下载信息
     */
    public final void notifyCancelled(DownloadInfo info) {
        // Code 2 maps to onCancel.
        this.sendEvent(EVENT_CANCELLED, info);
    }

    /**
     * 通知下载失败状态
     * 
     * @param info 下载信息
     */
    public final void notifyFailed(DownloadInfo info) {
        // Code 3 maps to onError.
        this.sendEvent(EVENT_FAILED, info);
    }

    /**
     * 通知下载暂停状态
     * 
     * @param info 下载信息
     */
    public final void notifyPaused(DownloadInfo info) {
        // Code 4 maps to onPause.
        this.sendEvent(EVENT_PAUSED, info);
    }

    /**
     * 通知下载等待
     * 
     * @param info 下载信息
     */
    public final void notifyWaiting(DownloadInfo info) {
        // Code 5 maps to onWaiting.
        this.sendEvent(EVENT_WAITING, info);
    }

    /**
     * 通知下载恢复状态
     * 
     * @param info 下载信息
     */
    public final void notifyResumed(DownloadInfo info) {
        // Code 6 maps to onResume.
        this.sendEvent(EVENT_RESUMED, info);
    }

    /**
     * 通知下载删除状态
     * 
     * @param info 下载信息
     */
    public final void notifyDeleted(DownloadInfo info) {
        // Code 7 maps to onDelete.
        this.sendEvent(EVENT_DELETED, info);
    }

    /**
     * 通知下载完成状态
     * 
     * @param info 下载信息
     */
    public final void notifyCompleted(DownloadInfo info) {
        // Code 8 maps to onComplete, which is a separate callback from onFinish.
        this.sendEvent(EVENT_COMPLETED, info);
    }

    /**
     * 通知下载开始
     * 
     * @param info 下载信息
     */
    public final void notifyStarted(DownloadInfo info) {
        // Code 9 has no case of its own and reaches onStart through the default branch.
        this.sendEvent(EVENT_STARTED, info);
    }

    /**
     * 是否包含了指定的监听者
     * 
     * @param listener 下载监听者
     * @return 是否包含
     */
    public final boolean containsListener(DownloadTaskListener listener) {
        // Uses the same equals-based lookup as addListener.
        return this.listeners.contains(listener);
    }

}
