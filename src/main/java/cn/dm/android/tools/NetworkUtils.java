/*
 * Classifies the device's connection as none, Wi-Fi, 2G, 3G or otherwise available, and shows a
 * confirm/cancel dialog about mobile data use. getNetworkType checks the active network first,
 * then the Wi-Fi entry, then the mobile entry's subtype. The mobile and connectivity checks read
 * OfferWallUtils.getNetworkType, which uses the same mapping as this class's copy.
 */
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
    public static NetworkType getNetworkType(Context context)
    {

        // A null context yields null rather than a NetworkType, so comparisons against the enum
        // constants must allow for it.
        if (context == null)
            return null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkType networkType;
        // No active network, or one reported unavailable, gives NETWORN_NONE before any per-type
        // lookup.
        if ((activeNetworkInfo == null) || (!activeNetworkInfo.isAvailable()))
            networkType = NetworkType.NETWORN_NONE;
        else
        {
            NetworkInfo wifiNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi counts only when its entry exists and is CONNECTED; a null entry falls through
            // to the mobile check.
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                networkType = NetworkType.NETWORN_WIFI;
            }
            else
            {
                NetworkInfo mobileNetworkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (mobileNetworkInfo == null)
                {
                    networkType = NetworkType.NETWORN_NONE;
                }
                else
                {
                    // Only the mobile subtype is read here, not whether that link is connected.
                    // Example: an LTE subtype matches no case and lands in default as AVAILABLE,
                    // the same result as an unknown subtype.
                    switch (mobileNetworkInfo.getSubtype())
                    {
                        // 未知
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            networkType = NetworkType.AVAILABLE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS: // GPRS
                        case TelephonyManager.NETWORK_TYPE_EDGE: // EDGE
                        case TelephonyManager.NETWORK_TYPE_CDMA: // cdma
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // 1xRTT
                            networkType = NetworkType.TWO_G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // HSDPA
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // HSUPA
                        case TelephonyManager.NETWORK_TYPE_HSPA: // HSPA
                            networkType = NetworkType.THREE_G;
                            break;
                        default:
                            networkType = NetworkType.AVAILABLE;
                            break;
                    }
                }
            }
        }
        return networkType;
    }

    /**
     * 是否是移动网络
     */
    public static boolean isMobileNetwork(Context context)
    {
        // Any type other than Wi-Fi or none counts as mobile, including AVAILABLE; a null context
        // gives null, which equals neither constant, so the result is then true.
        if ((OfferWallUtils.getNetworkType(context) != NetworkType.NETWORN_WIFI)
                && (OfferWallUtils.getNetworkType(context) != NetworkType.NETWORN_NONE))
        {
            return true;
        }
        return false;
    }

    private static boolean isConnected(Context context)
    {
        // Only NETWORN_NONE means disconnected; null from a null context reports connected.
        if (OfferWallUtils.getNetworkType(context) == NetworkType.NETWORN_NONE)
            return false;

        return true;
    }

    public static void showNetworkWarning(Context context,
            DialogInterface.OnClickListener onConfirmListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("当前的网络状态为 2G/3G,会产生网络流量,是否继续下载?");
        builder.setTitle("网络提示");
        // Confirm runs the caller's listener; cancel closes the dialog through
        // DismissClickListener and does nothing more.
        builder.setPositiveButton("确认", onConfirmListener);
        builder.setNegativeButton("取消", new DismissClickListener());
        builder.create().show();
    }
}
