/*
 * Classifies the current connection, logs errors and exceptions, and shows the mobile-data warning
 * dialog. getNetworkType is the shared entry point: isMobileNetwork and isConnected here, and the
 * matching checks in NetworkUtils, all decide from its result. Errors go to the Android log under
 * a fixed tag and exceptions to standard error output.
 */
package cn.dm.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class OfferWallUtils {
    private static final boolean DEBUG = true;
    private static boolean loggingEnabled;
    /**
     * Tag attached to each logError entry.
     */
    private static String TAG = "DOfferWall";
    private String label = null;

    public OfferWallUtils() {
    }

    public OfferWallUtils(String label) {
    }

    /**
     * Decides in order: active network availability, then Wi-Fi state, then mobile subtype; a null
     * context returns null.
     */
    public static NetworkType getNetworkType(Context context) {
        if (context == null)
            return null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkType networkType;
        if ((activeNetworkInfo == null) || (!activeNetworkInfo.isAvailable()))
            networkType = NetworkType.NETWORN_NONE;
        else {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A Wi-Fi entry that exists but is connecting or disconnected does not count, so the
            // check moves on to the mobile entry.
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkType = NetworkType.NETWORN_WIFI;
            } else {
                NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Without a mobile entry there is nothing left to classify, so the result is
                // NETWORN_NONE even though an active network was found.
                if (mobileNetworkInfo == null) {
                    networkType = NetworkType.NETWORN_NONE;
                } else {
                    // GPRS, EDGE, CDMA and 1xRTT give TWO_G; UMTS, EVDO 0/A, HSDPA, HSUPA and HSPA
                    // give THREE_G; unknown and every unlisted subtype give AVAILABLE.
                    switch (mobileNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            networkType = NetworkType.AVAILABLE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:// GPRS
                        case TelephonyManager.NETWORK_TYPE_EDGE:// EDGE
                        case TelephonyManager.NETWORK_TYPE_CDMA:// cdma
                        case TelephonyManager.NETWORK_TYPE_1xRTT:// 1xRTT
                            networkType = NetworkType.TWO_G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:// 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:// HSDPA
                        case TelephonyManager.NETWORK_TYPE_HSUPA:// HSUPA
                        case TelephonyManager.NETWORK_TYPE_HSPA:// HSPA
                            networkType = NetworkType.THREE_G;
                            break;
                        default:
                            networkType = NetworkType.AVAILABLE;
                    }
                }
            }
        }
        return networkType;
    }

    private static void initialize() {
    }

    public static void logError(String message) {
        // Written at error level under TAG each time, whatever the loggingEnabled flag holds.
        Log.e(TAG, message);

    }

    public static void logException(Throwable throwable) {
        // Printed to standard error rather than through Log, so the output carries no TAG.
        throwable.printStackTrace();

    }

    public final void logDebug(String message) {
    }

    private void logTrace(String message) {
    }

    public final void logVerbose(String message) {

    }

    public final void logInfo(String message) {
    }

    public final void logWarn(String message) {
    }

    public static boolean isMobileNetwork(Context context) {
        // Mobile means any type other than Wi-Fi and none, so AVAILABLE and the null from a null
        // context both return true.
        if ((getNetworkType(context) != NetworkType.NETWORN_WIFI)
                && (getNetworkType(context) != NetworkType.NETWORN_NONE))
            return true;

        return false;
    }

    private static boolean isConnected(Context context) {
        // Connected unless the type is NETWORN_NONE; null from a null context counts as connected.
        if (getNetworkType(context) == NetworkType.NETWORN_NONE)
            return false;

        return true;
    }

    public static void showNetworkWarning(Context context, DialogInterface.OnClickListener onConfirmListener) {
        // The dialog is built and shown at once, so this must run on the UI thread with a context
        // able to host a dialog; confirm runs the caller's listener and cancel only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("当前的网络状态为 2G/3G,会产生网络流量,是否继续下载?");
        builder.setTitle("网络提示");
        builder.setPositiveButton("确认", onConfirmListener);
        builder.setNegativeButton("取消", new DismissClickListener());
        builder.create().show();

    }
}
