/*
 * Runnable posted by StatsReporter.sendAsync that hands one report string and its list name to the
 * JalvaTiaClient sender.
 */
package com.jalvatia.util;

import com.jalvatia.engine.JalvaTiaClient;

class LogSendTask implements Runnable
{
  final String logData;
  final StatsReporter reporter;
  final String listName;
  
  LogSendTask(StatsReporter reporter, String logData,String listName){
    this.reporter = reporter;
    this.logData = logData;
    this.listName = listName;
  }
  
  @Override
  public void run()
  {
    // The shared sender is created lazily on first use and kept on the reporter.
    if (reporter.sender == null)
      reporter.sender = JalvaTiaClient.getInstance(reporter.context, null);
    PBLog.d(StatsReporter.TAG, "sdk begin send log:"+logData);
    reporter.sender.submitReport(this.logData,listName);
  }
}
