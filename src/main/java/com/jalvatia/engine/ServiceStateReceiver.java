package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatia.util.PBLog;

class ServiceStateReceiver extends BroadcastReceiver
{
  final JalvaTiaClient client;

  ServiceStateReceiver(JalvaTiaClient client)
  {
    this.client = client;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    PBLog.d("CoCoAdSDK-JalvaTiaClient", "action:" + action);
    if (action.equals(ServiceConstants.actionServiceReadyToStop))
    {
      this.client.stopDispatcher();
      if (JalvaTiaClient.serviceMessenger != null)
      {
        this.client.context.unbindService(this.client.serviceConnection);
        JalvaTiaClient.serviceMessenger = null;
      }
      if (this.client.restartRequested)
      {
        PBLog.d("CoCoAdSDK-JalvaTiaClient", "Going to restart my service");
        new Thread(new ServiceRestarter(this)).start();
      }
    }
    else if (action.equals(ServiceConstants.actionServiceRestartComplete))
    {
      if (!this.client.restartRequested){
    	  this.client.bindJalvaTiaService(false);
      } else {
        this.client.restartRequested = false;
      }
    }
  }
}
