package com.jalvatia.engine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.jalvatia.util.PBLog;

class JalvaTiaServiceConnection
  implements ServiceConnection
{
  final JalvaTiaClient client;

  JalvaTiaServiceConnection(JalvaTiaClient client)
  {
    this.client = client;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "onServiceConnected, mReStartMyService:" + this.client.restartRequested);
    this.client.isBinding = false;
    JalvaTiaClient.serviceMessenger = new Messenger(binder);
    this.client.dispatchThread = new Thread(this.client.dispatcher, "ClientMsgDispatcher");
    this.client.dispatchThread.start();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "onServiceDisconnected, mReStartMyService:" + this.client.restartRequested);
    JalvaTiaClient.serviceMessenger = null;
    this.client.stopDispatcher();
    if (this.client.restartRequested)
      this.client.bindJalvaTiaService(false);
  }
}
