package com.jalvatia.engine;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.util.PBLog;

class MessageDispatcher
  implements Runnable
{
  final JalvaTiaClient client;

  MessageDispatcher(JalvaTiaClient client)
  {
    this.client = client;
  }

  @Override
  public void run()
  {
	  while (!Thread.interrupted())
	  {
		  try
		  {
			  Message msg = this.client.messageQueue.waitForNext();
			  this.client.dumpQueue();
			  if (msg == null)
			  {
				  PBLog.d("CoCoAdSDK-JalvaTiaClient", "msg is null");
				  continue;
			  }
			  Messenger messenger = JalvaTiaClient.serviceMessenger;
			  if (messenger != null)
			  {
				  PBLog.d("CoCoAdSDK-JalvaTiaClient", "Send msg:" + msg.what);
				  messenger.send(msg);
				  if (msg.what == 1)
				  {
					  Bundle data = msg.getData();
					  String url = data.getString("url");
					  String adInfo = data.getString("adInfo");
					  this.client.sendStateReport(url, adInfo, 2306);
				  }
				  // Wait until the service answers before removing the message and sending the next one.
				  PBLog.d("CoCoAdSDK-JalvaTiaClient", "mLock.acquire()");
				  this.client.responseLock.acquire();
				  PBLog.d("CoCoAdSDK-JalvaTiaClient", "Service respond received.");
				  this.client.messageQueue.remove(msg);
				  continue;
			  }
			  if (msg.what == 1)
			  {
				  Bundle data = msg.getData();
				  String url = data.getString("url");
				  String adInfo = data.getString("adInfo");
				  this.client.sendStateReport(url, adInfo, 2206);
			  }
		  }
		  catch (RemoteException remoteException)
		  {
			  this.client.bindJalvaTiaService(false);
		  }
		  catch (InterruptedException interruptedException)
		  {
			  PBLog.d("CoCoAdSDK-JalvaTiaClient", "Interrupt exception received");
		  }
		  break;
	  }
  }
}
