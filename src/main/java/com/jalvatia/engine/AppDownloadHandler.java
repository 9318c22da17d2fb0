package com.jalvatia.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.jalvatia.util.PBLog;
import com.jalvatia.util.StorageUtil;
import com.jalvatia.v4.database.PreDownloadDao;
import com.jalvatia.download.text.DownloadMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class AppDownloadHandler extends Handler
{
  private final int bufferSize = 20480;
  private byte[] buffer = new byte[bufferSize];
  private int fileSize;
  private InputStream input;
  private RandomAccessFile output;
  private String appName;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder builder;
  private String fullPath;
  final JalvaTiaService service;
  private String packageName;
  private String adInfo;
  private String appInfo;
  private boolean showNotification;
  private int adType;
  private boolean isInner;

  AppDownloadHandler(JalvaTiaService service, Looper looper, String packageName, String appName, String adInfo, String appInfo, int adType, boolean isInner)
  {
    super(looper);
    this.service = service;
    this.appName = appName;
    this.isInner = isInner;
    this.adInfo = adInfo;
    this.appInfo = appInfo;
    this.adType = adType;
    this.notificationManager = ((NotificationManager)service.getSystemService("notification"));
    this.builder = new NotificationCompat.Builder(service);
    this.fullPath = (StorageUtil.getDownloadDir() + File.separator + appName);
    this.packageName = packageName;
  }

  private void setupProgressNotification()
  {
    this.builder.setContentTitle(this.appName);
    this.builder.setProgress(0, 0, true);
    this.builder.setContentText(DownloadMessages.downloadingText);
    this.builder.setSmallIcon(android.R.drawable.stat_sys_download);
    this.builder.setTicker(DownloadMessages.preparingText + " " + this.appName);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service, hashCode(), createFinishIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
    this.builder.setContentIntent(pendingIntent);
  }

  private void updateProgress(int progress)
  {
    this.builder.setProgress(100, progress, false);
  }

  private void installApk(String path)
  {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.service.startActivity(intent);
  }

  private Intent createFinishIntent()
  {
    Intent intent = new Intent(ServiceConstants.actionDownloadFinishPending);
    intent.putExtra("full_path", this.fullPath);
    intent.putExtra("pkg_name", this.packageName);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  private boolean isInsideDownloadDir()
  {
    try
    {
      String base = new File(String.valueOf(StorageUtil.getDownloadDir()) + File.separator).getCanonicalPath();
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      String target = new File(this.fullPath).getCanonicalPath();
      return target.startsWith(base) && target.length() > base.length();
    }
    catch (IOException ioException)
    {
      return false;
    }
  }

  private boolean isProgressDownFinished(String adInfo)
  {
    return new PreDownloadDao().isProgressDownFinished(adInfo);
  }

  private void setupFinishedNotification()
  {
    this.builder.setContentText(DownloadMessages.completeText);
    this.builder.setProgress(0, 0, false);
    this.builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.service, hashCode(), createFinishIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
    this.builder.setAutoCancel(true);
    this.builder.setContentIntent(pendingIntent);
  }

  private void saveInstallAdType()
  {
    new PreDownloadDao().setInstallAdType(this.adType, this.adInfo);
  }

  private void saveAppInfo()
  {
    new PreDownloadDao().updateAppInfo(this.adInfo, this.appInfo);
  }

  private void adDownlaod()
  {
    new PreDownloadDao().markProgressDown(this.adInfo);
  }

  @Override
  public void handleMessage(Message message)
  {
    switch (message.what)
    {
	    case 0:
	    	if (JalvaTiaService.isPackageInstalled(this.service, this.packageName))
	        {
	          Intent launchIntent = this.service.packageManager.getLaunchIntentForPackage(this.packageName);
	          if (launchIntent != null)
	            this.service.startActivity(launchIntent);
	          this.service.serviceHandler.sendEmptyMessage(1001);
	        }
	        else if (!isInsideDownloadDir())
	        {
	          PBLog.e("CoCoAdSDK-JalvaTiaService", "Invalid app name:" + this.appName);
	          this.service.serviceHandler.sendEmptyMessage(1001);
	        }
	        else if (new File(this.fullPath).exists())
	        {
	          if ((this.isInner) || (isProgressDownFinished(this.adInfo)))
	          {
	            installApk(this.fullPath);
	            this.service.serviceHandler.sendEmptyMessage(1001);
	          }
	          else
	          {
	            setupProgressNotification();
	            this.notificationManager.notify(0, this.builder.build());
	            sendEmptyMessage(3);
	          }
	        }
	        else
	        {
	          PBLog.d("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_START");
	          try
	          {
	            this.input = this.service.getAssets().open("random");
	            this.fileSize = this.input.available();
	          }
	          catch (IOException openException)
	          {
	            openException.printStackTrace();
	            if (this.input != null)
	              try
	              {
	                this.input.close();
	                this.input = null;
	              }
	              catch (IOException closeException) {
	                closeException.printStackTrace();
	                this.input = null;
	                this.service.serviceHandler.sendEmptyMessage(1001);
	                return;
	              }
	            this.service.serviceHandler.sendEmptyMessage(1001);
	            return;
	          }
	          try
	          {
	            this.output = new RandomAccessFile(this.fullPath, "rw");
	          }
	          catch (FileNotFoundException fileNotFoundException)
	          {
	            fileNotFoundException.printStackTrace();
	            this.output = null;
	            this.service.serviceHandler.sendEmptyMessage(1001);
	            return;
	          }
	          if (this.showNotification)
	          {
	            setupProgressNotification();
	            this.notificationManager.notify(0, this.builder.build());
	          }
	          sendEmptyMessage(1);
	        }
	        return;

	    case 1:
	    	  PBLog.d("CoCoAdSDK-JalvaTiaService", "MSG_BUILT_IN_APP_DOWNLOAD_ON_GOING");
	          int totalWritten = 0;
	          try
	          {
	            while (true)
	            {
	              int read = this.input.read(this.buffer, 0, this.bufferSize);
	              if (read == -1)
	                break;
	              this.output.write(this.buffer, 0, read);
	              totalWritten += read;
	              int percent = Math.round((float) totalWritten / this.fileSize * 100.0F);
	              PBLog.d("CoCoAdSDK-JalvaTiaService", "totalWriten:" + totalWritten + ", mFileSize:" + this.fileSize);
	              if (totalWritten == this.fileSize)
	              {
	                PBLog.d("CoCoAdSDK-JalvaTiaService", "Before send MSG_BUILT_IN_APP_DOWNLOAD_FINISH");
	                this.notificationManager.cancel(0);
	                if (this.showNotification)
	                {
	                  setupFinishedNotification();
	                  this.notificationManager.notify(0, this.builder.build());
	                }
	                installApk(this.fullPath);
	                this.service.serviceHandler.sendEmptyMessage(1001);
	              }
	              else
	              {
	                if (this.showNotification)
	                {
	                  updateProgress(percent);
	                  this.notificationManager.notify(0, this.builder.build());
	                  Thread.sleep(200L);
	                }
	              }
	            }
	          }
	          catch (IOException ioException)
	          {
	            PBLog.e("CoCoAdSDK-JalvaTiaService", "IOException:" + ioException.getMessage());
	            new File(this.fullPath).delete();
	          }
	          catch (InterruptedException interruptedException)
	          {
	            PBLog.e("CoCoAdSDK-JalvaTiaService", "InterruptedException:" + interruptedException.getMessage());
	            new File(this.fullPath).delete();
	          }
	          finally
	          {
	            try
	            {
	              if (this.input != null)
	              {
	                this.input.close();
	                this.input = null;
	              }
	              if (this.output != null)
	              {
	                this.output.close();
	                this.output = null;
	              }
	            }
	            catch (IOException closeException)
	            {
	              PBLog.e("CoCoAdSDK-JalvaTiaService", "IOException:" + closeException.getMessage());
	              this.input = null;
	              this.output = null;
	            }
	            this.service.serviceHandler.sendEmptyMessage(1001);
	          }
	          return;
	          
	    case 3:  
	    	PBLog.d("CoCoAdSDK-JalvaTiaService", "MSG_PRE_DOWNLOAD_AD_ON_GOING");
	          for (int s = 0; s < 100; s = s + 20)
	          {
	    	  	  try
	            {
			            Thread.sleep(1000L);
			          }
			          catch (InterruptedException interruptedException)
			          {
			          }
	              updateProgress(s+20);
	          }
	          setupFinishedNotification();
	          PBLog.d("CoCoAdSDK-JalvaTiaService", "finish predown notification progress.");
	          this.notificationManager.notify(0, this.builder.build());
	          adDownlaod();
	          saveInstallAdType();
	          saveAppInfo();
	          installApk(this.fullPath);
	          this.service.serviceHandler.sendEmptyMessage(1001);
    }
  }
}
