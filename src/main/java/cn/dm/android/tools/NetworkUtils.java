package cn.dm.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils
{

    /**
     * 获取当前网络状态类型， Wifi, 3G, 2G
     */
    public static NetworkType getNetworkType(Context paramContext)
    {

        if (paramContext == null)
            return null;

        ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo localNetworkInfo1 = localConnectivityManager.getActiveNetworkInfo();
        NetworkType localNetworkType;
        if ((localNetworkInfo1 == null) || (!localNetworkInfo1.isAvailable()))
            localNetworkType = NetworkType.NETWORN_NONE;
        else
        {
            NetworkInfo localNetworkInfo2 = localConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (localNetworkInfo2 != null && localNetworkInfo2.getState() == NetworkInfo.State.CONNECTED)
            {
                localNetworkType = NetworkType.NETWORN_WIFI;
            }
            else
            {
                NetworkInfo localNetworkInfo3 = localConnectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (localNetworkInfo3 == null)
                {
                    localNetworkType = NetworkType.NETWORN_NONE;
                }
                else
                {
                    switch (localNetworkInfo3.getSubtype())
                    {
                        // 未知
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            localNetworkType = NetworkType.AVAILABLE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS: // GPRS
                        case TelephonyManager.NETWORK_TYPE_EDGE: // EDGE
                        case TelephonyManager.NETWORK_TYPE_CDMA: // cdma
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // 1xRTT
                            localNetworkType = NetworkType.TWO_G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // HSDPA
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // HSUPA
                        case 0x0a: // HSPA
                            localNetworkType = NetworkType.THREE_G;
                            break;
                        default:
                            localNetworkType = NetworkType.AVAILABLE;
                            break;
                    }
                }
            }
        }
        return localNetworkType;
    }

    /**
     * 是否是移动网络
     */
    public static boolean isMobileNetwork(Context paramContext)
    {
        if ((OfferWallUtils.getNetworkType(paramContext) != NetworkType.NETWORN_WIFI)
                && (OfferWallUtils.getNetworkType(paramContext) != NetworkType.NETWORN_NONE))
        {
            return true;
        }
        return false;
    }

    private static boolean isConnected(Context paramContext)
    {
        if (OfferWallUtils.getNetworkType(paramContext) == NetworkType.NETWORN_NONE)
            return false;

        return true;
    }

    public static void showNetworkWarning(Context paramContext,
            DialogInterface.OnClickListener paramOnClickListener)
    {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramContext);
        localBuilder.setMessage("当前的网络状态为 2G/3G,会产生网络流量,是否继续下载?");
        localBuilder.setTitle("网络提示");
        localBuilder.setPositiveButton("确认", paramOnClickListener);
        localBuilder.setNegativeButton("取消", new DismissClickListener());
        AlertDialog localAlertDialog = localBuilder.create();
        localAlertDialog.show();
    }
}
