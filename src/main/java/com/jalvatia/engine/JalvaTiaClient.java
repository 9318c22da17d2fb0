package com.jalvatia.engine;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.download.text.DownloadMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class JalvaTiaClient
{
  private static int queueCapacity = 5;
  private static JalvaTiaClient instance = null;
  Context context;
  static Messenger serviceMessenger = null;
  private Handler clientHandler = new ClientHandler(this);
  private Messenger replyMessenger = new Messenger(this.clientHandler);
  private Handler handler;
  PriorityMessageQueue messageQueue = new PriorityMessageQueue(queueCapacity, new MessagePriorityComparator());
  private ArrayList<Object> connections = new ArrayList<Object>();
  boolean isBinding = false;
  private ArrayList<String> packageList = null;
  private ArrayList<DownloadedAppInfo> appList = null;
  Semaphore responseLock = new Semaphore(1);
  boolean restartRequested = false;
  private BroadcastReceiver serviceStateReceiver = new ServiceStateReceiver(this);
  Thread dispatchThread = null;
  Runnable dispatcher = new MessageDispatcher(this);
  private StateChangeListener listener = null;
  private ActivityManager activityManager;
  ServiceConnection serviceConnection = new JalvaTiaServiceConnection(this);

  private JalvaTiaClient(Context context, Handler handler)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "Construct JalvaTiaClient");
    this.context = context.getApplicationContext();
    this.handler = handler;
    this.activityManager = ((ActivityManager)this.context.getSystemService("activity"));
    refreshService();
    initService();
  }

  private Message createMessage(int arg, int what)
  {
    Message message = Message.obtain(null, what);
    message.arg1 = arg;
    message.replyTo = this.replyMessenger;
    Bundle bundle = new Bundle();
    bundle.putInt("client_version", ServiceConstants.serviceVersion);
    message.setData(bundle);
    return message;
  }

  public static synchronized JalvaTiaClient getInstance(Context context, Handler handler)
  {
    JalvaTiaClient client;
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "getInstance");
    if (context == null)
    {
      PBLog.e("CoCoAdSDK-JalvaTiaClient", "Invalid parameters, context is null");
      client = null;
    }
    else
    {
      if (instance == null)
        instance = new JalvaTiaClient(context, handler);
      client = instance;
    }
    return client;
  }

  void onAppListReceived(Message message)
  {
    Bundle data = message.getData();
    if ((this.handler == null) || (this.context == null))
    {
      if (this.listener != null)
        this.listener.onFlagStateChanged(false);
    } else {
	    data.setClassLoader(this.context.getClassLoader());
	    ArrayList<DownloadedAppInfo> list = data.getParcelableArrayList("app_list");
	    this.appList = list;
	    Message reply = Message.obtain(null, 1);
	    reply.obj = list;
	    this.handler.sendMessage(reply);
	    if (this.listener != null)
	      this.listener.onFlagStateChanged(true);
    }
  }

  final void sendStateReport(String url, String adInfo, int stateCode)
  {
    UrlBuilder.execute(UrlBuilder.createRequest(url, adInfo, StateCodeConstants.reportType, stateCode), this.context);
  }

  void bindJalvaTiaService(boolean restartByMe)
  {
    String packageName = findRunningServicePackage();
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "doBindService, packageName:" + packageName);
    Intent intent = new Intent("com.jalvatia.service");
    if (packageName != null)
      intent.setPackage(packageName);
    else
      intent.setPackage(this.context.getPackageName());
    if (restartByMe)
      intent.putExtra("restart_by_me", true);
    this.context.startService(intent);
    this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
  }

  void onPackageListReceived(Message message)
  {
    Bundle data = message.getData();
    if ((this.handler == null) || (this.context == null))
    {
      if (this.listener != null)
        this.listener.onPauseStateChanged(false);
    }
    else {
      data.setClassLoader(this.context.getClassLoader());
      this.packageList = data.getStringArrayList("package_list");
      if (this.listener != null)
        this.listener.onPauseStateChanged(true);
    }
  }

  final void onPreDownloadListReceived(Message message)
  {
    Bundle data = message.getData();
    if ((this.handler != null) && (this.context != null))
    {
	    data.setClassLoader(this.context.getClassLoader());
	    ArrayList list = data.getParcelableArrayList("predown_list");
	    Message reply = Message.obtain(null, 2);
	    reply.obj = list;
	    this.handler.sendMessage(reply);
    }
  }

  // Picks the running JalvaTiaService with the highest pid, if any.
  private String findRunningServicePackage()
  {
	  ActivityManager.RunningServiceInfo found = null;
	  String packageName = null;
	  Iterator iterator = this.activityManager.getRunningServices(100).iterator();
	  while (iterator.hasNext())
	  {
	    ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo)iterator.next();
	    if ((serviceInfo.service.getClassName().equals("com.jalvatia.engine.JalvaTiaService")) && ((found == null) || (serviceInfo.pid > found.pid)))
	      found = serviceInfo;
	  }
	  if (found != null)
	  {
	    PBLog.d("CoCoAdSDK-JalvaTiaClient", "Found a running service, bind to:" + found.service.getPackageName());
	    packageName = found.service.getPackageName();
	  }
	  return packageName;
  }

  private void dumpConnections()
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "============DUMP CONNECTION BEGIN===========");
    Iterator iterator = this.connections.iterator();
    while (iterator.hasNext())
      PBLog.d("CoCoAdSDK-JalvaTiaClient", "connection:" + iterator.next());
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "============DUMP CONNECTION END============");
  }

  final void dumpQueue()
  {
    Iterator iterator = this.messageQueue.iterator();
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "Queue Size:" + this.messageQueue.size());
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "=============DUMP QUEUE BEGIN==============");
    while (iterator.hasNext())
    {
      Message message = (Message)iterator.next();
      PBLog.d("CoCoAdSDK-JalvaTiaClient", "Msg:" + message.what);
    }
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "=============DUMP QUEUE END================");
  }

  final void stopDispatcher()
  {
    if (this.dispatchThread != null)
    {
      this.dispatchThread.interrupt();
      try
      {
        this.dispatchThread.join();
        this.dispatchThread = null;
      }
      catch (InterruptedException interruptedException)
      {
        return;
      }
    }
  }

  public void initService()
  {
    if (!StorageUtil.isStorageAvailable())
    {
      Message message = Message.obtain(null, 1);
      this.handler.sendMessage(message);
      return;
    }
    dumpConnections();
    Message message = createMessage(0, 3);
    this.messageQueue.enqueue(message);
  }

  public void setListener(StateChangeListener listener)
  {
    this.listener = listener;
  }

  public void registerConnection(Object connection)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "initialize, object:" + connection + ", sConnectionMap.size:" + this.connections.size() + ", sService:" + serviceMessenger);
    dumpConnections();
    if (!this.connections.contains(connection))
    {
      if ((serviceMessenger == null) && (!this.isBinding))
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceConstants.actionServiceReadyToStop);
        filter.addAction(ServiceConstants.actionServiceRestartComplete);
        this.context.registerReceiver(this.serviceStateReceiver, filter);
        bindJalvaTiaService(false);
        this.isBinding = true;
      }
      this.connections.add(connection);
    }
  }

  public void postAdInfo(String url, String adInfo)
  {
    Message message = createMessage(0, 8);
    Bundle data = message.getData();
    data.putString("url", url);
    data.putString("adInfo", adInfo);
    message.setData(data);
    this.messageQueue.enqueue(message);
  }

  public void installBuiltInApp(String appName, String fileName, String adInfo, String appInfo, int adType, boolean isInner)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "installBuiltInApp, sService:" + serviceMessenger + ", packageName:" + appName);
    dumpConnections();
    if (!StorageUtil.isStorageAvailable())
    {
      Toast.makeText(this.context, DownloadMessages.sdCardUnavailableText, Toast.LENGTH_SHORT).show();
    } else {
	    Message message = createMessage(0, 4);
	    Bundle data = message.getData();
	    data.putString("build_in_app_name", appName);
	    data.putBoolean("show_notification", false);
	    data.putBoolean("isInner", isInner);
	    data.putString("filename", fileName);
	    data.putString("adinfo", adInfo);
	    data.putString("appInfo", appInfo);
	    data.putInt("adType", adType);
	    message.setData(data);
	    this.messageQueue.enqueue(message);
    }
  }

  public void refreshService()
  {
    if (!StorageUtil.isStorageAvailable())
    {
      Message message = Message.obtain(null, 3);
      this.handler.sendMessage(message);
    } else {
	    dumpConnections();
	    Message message = createMessage(0, 7);
	    this.messageQueue.enqueue(message);
    }
  }

  public void unregisterConnection(Object connection)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "unInitialize, object:" + connection + ", sConnectionMap.size:" + this.connections.size() + ", sService:" + serviceMessenger);
    dumpConnections();
    if (!this.connections.remove(connection))
      PBLog.w("CoCoAdSDK-JalvaTiaClient", "Try to remove an unknown object");
    else if ((serviceMessenger != null) && (this.connections.isEmpty()))
    {
      PBLog.d("CoCoAdSDK-JalvaTiaClient", "No app need service, unbindService");
      this.context.unregisterReceiver(this.serviceStateReceiver);
      stopDispatcher();
      this.context.unbindService(this.serviceConnection);
      this.context = null;
      serviceMessenger = null;
      instance = null;
    }
  }

  public void requestDownload(String url, String adInfo)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", new StringBuilder("requestDownload, sService:").append(serviceMessenger).append(", url:").append(url == null ? "null" : url).append(", adInfo:").append(adInfo == null ? "null" : adInfo).toString());
    dumpConnections();
    if ((url == null) || (adInfo == null))
    {
      sendStateReport(url, adInfo, 2201);
    } else {
      if (!StorageUtil.isStorageAvailable())
      {
        Toast.makeText(this.context, DownloadMessages.sdCardUnavailableText, Toast.LENGTH_SHORT).show();
        sendStateReport(url, adInfo, 2205);
      } else {
	      Message message = createMessage(0, 1);
	      Bundle data = message.getData();
	      data.putString("url", url);
	      data.putString("adInfo", adInfo);
	      message.setData(data);
	      this.messageQueue.enqueue(message);
	      sendStateReport(url, adInfo, 2305);
      }
    }
  }

  public void getPreDownloadReadyAds()
  {
	  PBLog.d("CoCoAdSDK-JalvaTiaClient", "getPreDownloadReadyAds");
	  if (StorageUtil.isStorageAvailable())
	  {
	    dumpConnections();
	    Message message = createMessage(0, 6);
	    this.messageQueue.enqueue(message);
	  }
  }

  public void submitReport(String url, String subType)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "submitReport, sService:" + serviceMessenger + ", url:" + url + ", subType:" + subType);
    dumpConnections();
    if ((url != null) && (subType != null))
    {
      Message message = createMessage(0, 2);
      Bundle data = message.getData();
      data.putString("url", url);
      data.putString("sub_type", subType);
      message.setData(data);
      this.messageQueue.enqueue(message);
    }
  }

  public ArrayList<DownloadedAppInfo> getAppList()
  {
    return this.appList;
  }

  public void requestPreDownloadList(String pid, String appVersion)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "getPreDownloadList");
    if (StorageUtil.isStorageAvailable())
    {
      dumpConnections();
      Message message = createMessage(0, 5);
      Bundle data = message.getData();
      data.putString("pid", pid);
      data.putString("appv", appVersion);
      message.setData(data);
      this.messageQueue.enqueue(message);
    }
  }

  public ArrayList<String> getPackageList()
  {
    return this.packageList;
  }
}
