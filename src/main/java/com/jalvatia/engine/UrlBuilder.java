/*
 * Builds the query URLs the engine sends to its ad service and queues report requests for sending.
 * Download-state reports and click-tracking reports become strings or a BundleUrlBuilder. A signed
 * device-information query is used to fetch the pre-download list. Prepared requests go to a
 * single-thread executor, so reports are sent one at a time, off the caller's thread.
 */
package com.jalvatia.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatia.util.EnvironmentInfo;
import com.jalvatia.util.UrlParams;
import com.jalvatia.v4.params.BundleUrlBuilder;
import com.jalvatia.v4.params.RequestBase;
import com.jalvatia.v4.security.Signer;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlBuilder {
    /**
     * One worker thread, so queued reports run in submission order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Values other than the download URI are appended as they are, without URL encoding.
     */
    static String buildRequestUrl(DownloadRequest request, int state, int errorCode) {
        StringBuilder req = new StringBuilder();
        req.append("http://service.adnetwork.example/core/url?");
        req.append(request.getAdInfo());
        req.append("&");
        req.append(ParamKeyConstants.keyApk);
        req.append("=");
        req.append(request.getFileName());
        req.append("&");
        req.append(ParamKeyConstants.keyPackage);
        req.append("=");
        req.append(request.getPkgName());
        req.append("&");
        req.append(ParamKeyConstants.keyUrl);
        req.append("=");
        req.append(Uri.encode(request.getUri().toString()));
        req.append("&");
        req.append(ParamKeyConstants.keyEvent);
        req.append("=");
        req.append(state);
        // Version fields are sent only with the finish event; a missing PackageInfo still sends
        // the 'unknown' and -1 defaults.
        if (state == StateCodeConstants.stateCodeFinish) {
            String versionName = "unknown";
            int versionCode = -1;
            PackageInfo packageInfo = request.getPackageInfo();
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
            req.append("&");
            req.append(ParamKeyConstants.keyVersionName);
            req.append("=");
            req.append(versionName);
            req.append("&");
            req.append(ParamKeyConstants.keyVersionCode);
            req.append("=");
            req.append(versionCode);
        }

        // An errorCode of -1 means no error, so the error key is omitted.
        if (errorCode != -1) {
            req.append("&");
            req.append(ParamKeyConstants.keyError);
            req.append("=");
            req.append(errorCode);
        }

        return req.toString();
    }

    /**
     * Puts device and app fields into a Bundle, adds the common parameters, signs the bundle and
     * stores the signature under 'bt'. Every key is then serialized as key=value. Returns an empty
     * string when EnvironmentInfo is unavailable.
     */
    public static String buildCommonUrl(String pid, String version) {
        EnvironmentInfo info = EnvironmentInfo.getInstance();
        String commonUrl = "";
        if (info != null) {
            Bundle bundle = new Bundle();
            bundle.putString("adtype", String.valueOf(7));
            bundle.putString("evt", String.valueOf(1));
            bundle.putString("pid", pid);
            bundle.putString("appv", version);
            bundle.putString("model", info.getModel());
            bundle.putString("brand", info.getManufacturer());
            bundle.putString("jb", "0");
            // Screen and cell fields are added only when the arrays have exactly 2 and 5 entries;
            // otherwise those keys are absent.
            String[] srWH = info.getScreenSizes();
            if (srWH != null && srWH.length == 2) {
                bundle.putString("srw", srWH[0]);
                bundle.putString("srh", srWH[1]);
            }
            String[] cell = info.getCellInfo();
            if (cell != null && cell.length == 5) {
                bundle.putString("cell", cell[0]);
                bundle.putString("mcc", cell[1]);
                bundle.putString("mnc", cell[2]);
                bundle.putString("lac", cell[3]);
                bundle.putString("mt", cell[4]);
            }
            bundle.putString("den", "" + info.getDensityDpi());
            bundle.putString("lang", info.getLanguage());
            bundle.putString("cc", info.getCountry());
            bundle.putString("ua", info.getChannel());
            bundle.putString("err", "0");
            bundle.putString("errs", "");
            RequestBase.commonParams(bundle);
            // The signature is computed before 'bt' is added, so it covers every other parameter
            // but not itself.
            String sign = Signer.sign(bundle);
            bundle.putString("bt", sign);
            // Bundle key order is not fixed, so parameter order in the URL can vary; non-empty
            // values are URL-encoded, while empty or null ones become 'key='.
            Set<String> keys = bundle.keySet();
            StringBuilder rb = new StringBuilder();
            Iterator<?> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = bundle.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    rb.append("&").append(key).append("=").append(URLEncoder.encode(value));
                } else {
                    rb.append("&").append(key).append("=").append("");
                }
            }
            String params = rb.toString();
            if (!TextUtils.isEmpty(params)) {
                // The leading '&' becomes '?'. Example: '&pid=7&appv=2' turns into
                // '?pid=7&appv=2'.
                params = params.replaceFirst("&", "?");
                return "http://service.adnetwork.example/core/url" + params;
            }
            // Reached only with no parameters, giving the bare service URL.
            return "http://service.adnetwork.example/core/url" + params;
        }
        return commonUrl;
    }

    public static String buildTrackingUrl(String clicktrackingUrl, String extra, int eventType, int errorCode) {
        String packageName = null;
        // A null URL is treated as empty, so the url value is left blank.
        if (clicktrackingUrl == null) {
            clicktrackingUrl = "";
        }
        int index = clicktrackingUrl.indexOf("#");
        if (index != -1) {
            // the part after '#' carries extra parameters such as the package name
            String baseUrl = clicktrackingUrl.substring(0, clicktrackingUrl.indexOf("#"));
            Uri uri = Uri.parse(clicktrackingUrl);
            String query = uri.getFragment();
            clicktrackingUrl = baseUrl;
            if (!TextUtils.isEmpty(query)) {
                Map<String, String> params = UrlParams.parseParams(query);
                packageName = params.get("pkg");
            }
        }
        StringBuilder req = new StringBuilder();
        req.append("http://service.adnetwork.example/core/url?");
        // extra is inserted right after '?'; when it is empty the query starts with '?&'.
        if (!TextUtils.isEmpty(extra)) {
            req.append(extra);
        }
        req.append("&");
        req.append(ParamKeyConstants.keyApk);
        req.append("=");
        req.append("");
        req.append("&");
        req.append(ParamKeyConstants.keyPackage);
        req.append("=");
        if (!TextUtils.isEmpty(packageName)) {
            req.append(packageName);
        }
        req.append("&");
        req.append(ParamKeyConstants.keyUrl);
        req.append("=");
        if (!TextUtils.isEmpty(clicktrackingUrl)) {
            req.append(Uri.encode(clicktrackingUrl));
        }
        req.append("&");
        req.append(ParamKeyConstants.keyEvent);
        req.append("=");
        req.append(eventType);

        if (errorCode != -1) {
            req.append("&");
            req.append(ParamKeyConstants.keyError);
            req.append("=");
            req.append(errorCode);
        }
        return req.toString();
    }

    /**
     * Recreates the executor if it is null, then queues a ReportRunnable; the call returns before
     * the request is sent.
     */
    public static void execute(BundleUrlBuilder request, Context context) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        executor.execute(new ReportRunnable(request, context));
    }

    /**
     * Applies the same '#' handling as buildTrackingUrl but stores the values in a
     * BundleUrlBuilder's extras, with extra passed to its constructor. The url value is not
     * encoded here, and a missing package becomes an empty string.
     */
    public static BundleUrlBuilder createRequest(String clicktrackingUrl, String extra, int eventType, int errorCode) {
        String packageName = null;
        if (clicktrackingUrl == null) {
            clicktrackingUrl = "";
        }
        int index = clicktrackingUrl.indexOf("#");
        if (index != -1) {
            String baseUrl = clicktrackingUrl.substring(0, clicktrackingUrl.indexOf("#"));
            Uri uri = Uri.parse(clicktrackingUrl);
            String query = uri.getFragment();
            clicktrackingUrl = baseUrl;
            if (!TextUtils.isEmpty(query)) {
                Map<String, String> params = UrlParams.parseParams(query);
                packageName = params.get("pkg");
            }
        }

        BundleUrlBuilder request = new BundleUrlBuilder(extra);
        Bundle params = new Bundle();
        params.putString(ParamKeyConstants.keyApk, "" );
        params.putString(ParamKeyConstants.keyPackage, (packageName == null ? "" : packageName));
        params.putString(ParamKeyConstants.keyUrl, clicktrackingUrl );
        params.putString(ParamKeyConstants.keyEvent, String.valueOf(eventType));
        // As in the string builders, -1 leaves the error key out.
        if (errorCode != -1) {
            params.putString(ParamKeyConstants.keyError, String.valueOf(errorCode));
        }
        request.setExtras(params);
        return request;
    }
}
