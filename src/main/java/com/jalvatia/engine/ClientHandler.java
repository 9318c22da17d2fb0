package com.jalvatia.engine;

import android.os.Handler;
import android.os.Message;

import com.jalvatia.util.PBLog;

class ClientHandler extends Handler
{
  final JalvaTiaClient client;

  ClientHandler(JalvaTiaClient client)
  {
    this.client = client;
  }

  @Override
  public void handleMessage(Message message)
  {
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "Respond from Service:" + message.what);
    switch (message.what)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 2000:
      PBLog.d("CoCoAdSDK-JalvaTiaClient", "mLock.release()");
      this.client.responseLock.release();
      break;
    case 100:
      PBLog.d("CoCoAdSDK-JalvaTiaClient", "mLock.release()");
      this.client.responseLock.release();
      this.client.onAppListReceived(message);
      break;
    case 101:
      this.client.onPreDownloadListReceived(message);
      break;
    case 102:
      this.client.onPackageListReceived(message);
      break;
    case 1000:
      this.client.restartRequested = true;
      break;
    default:
      break;
    }
  }
}
