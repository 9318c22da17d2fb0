package com.jalvatia.engine;

import com.jalvatia.v4.callback.ServiceCallback;

class JalvaTiaServiceCallback
  implements ServiceCallback
{
  final JalvaTiaService service;

  JalvaTiaServiceCallback(JalvaTiaService service)
  {
    this.service = service;
  }

  @Override
  public void onCallback()
  {
    this.service.handleCallback();
  }
}
