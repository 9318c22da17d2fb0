package cn.dm.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class OfferWallUtils {
    private static final boolean DEBUG = true;
    private static boolean loggingEnabled;
    private static String TAG = "DOfferWall";
    private String label = null;

    public OfferWallUtils() {
    }

    public OfferWallUtils(String label) {
    }

    public static NetworkType getNetworkType(Context paramContext) {
        if (paramContext == null)
            return null;

        ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo localNetworkInfo1 = localConnectivityManager.getActiveNetworkInfo();
        NetworkType localNetworkType;
        if ((localNetworkInfo1 == null) || (!localNetworkInfo1.isAvailable()))
            localNetworkType = NetworkType.NETWORN_NONE;
        else {
            NetworkInfo localNetworkInfo2 = localConnectivityManager.getNetworkInfo(1);
            if (localNetworkInfo2 != null && localNetworkInfo2.getState() == NetworkInfo.State.CONNECTED) {
                localNetworkType = NetworkType.NETWORN_WIFI;
            } else {
                NetworkInfo localNetworkInfo3 = localConnectivityManager.getNetworkInfo(0);
                if (localNetworkInfo3 == null) {
                    localNetworkType = NetworkType.NETWORN_NONE;
                } else {
                    switch (localNetworkInfo3.getSubtype()) {
                        case 0:
                            localNetworkType = NetworkType.AVAILABLE;
                            break;
                        case 1:// GPRS
                        case 2:// EDGE
                        case 4:// cdma
                        case 7:// 1xRTT
                            localNetworkType = NetworkType.TWO_G;
                            break;
                        case 3:// 3G
                        case 5:
                        case 6:
                        case 8:// HSDPA
                        case 9:// HSUPA
                        case 10:// HSPA
                            localNetworkType = NetworkType.THREE_G;
                            break;
                        default:
                            localNetworkType = NetworkType.AVAILABLE;
                    }
                }
            }
        }
        return localNetworkType;
    }

    private static void initialize() {
    }

    public static void logError(String paramString) {
        Log.e("DOfferWall", paramString);

    }

    public static void logException(Throwable paramThrowable) {
        paramThrowable.printStackTrace();

    }

    public final void logDebug(String paramString) {
    }

    private void logTrace(String paramString) {
    }

    public final void logVerbose(String paramString) {

    }

    public final void logInfo(String paramString) {
    }

    public final void logWarn(String paramString) {
    }

    public static boolean isMobileNetwork(Context paramContext) {
        if ((getNetworkType(paramContext) != NetworkType.NETWORN_WIFI)
                && (getNetworkType(paramContext) != NetworkType.NETWORN_NONE))
            return true;

        return false;
    }

    private static boolean isConnected(Context paramContext) {
        if (getNetworkType(paramContext) == NetworkType.NETWORN_NONE)
            return false;

        return true;
    }

    public static void showNetworkWarning(Context paramContext, DialogInterface.OnClickListener paramOnClickListener) {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramContext);
        localBuilder.setMessage("当前的网络状态为 2G/3G,会产生网络流量,是否继续下载?");
        localBuilder.setTitle("网络提示");
        localBuilder.setPositiveButton("确认", paramOnClickListener);
        localBuilder.setNegativeButton("取消", new DismissClickListener());
        AlertDialog localAlertDialog = localBuilder.create();
        localAlertDialog.show();

    }
}
