/*
 * Shows two book ranking lists inside a WebView that loads a bundled HTML page, and fills the page
 * by calling its JavaScript functions checkdBtn (which selects a tab) and controlFill (which
 * receives the list JSON). The page calls back into Java through the object registered as
 * "bridge". Those methods post their work to mHandler, so it runs on the thread that owns the
 * views. Each list's JSON is cached in the "book_setting" preferences, together with a start
 * timestamp and a lifetime taken from the server. When the current time minus the start exceeds
 * the lifetime and the device is online, getBookRankData fetches again; otherwise the stored JSON
 * is replayed into the page.
 */
package cn.aldavel.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.activities.ActivityBookDetail;
import cn.aldavel.android.utils.NetworkUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 榜单Fragment
 */
public class FragmentRank extends Fragment {

    /**
     * The two lists the page can show: BOOK_BOOM is drawn with checkdBtn(0) and fetched with
     * type=1, while BOOK_MOOD uses checkdBtn(1) and the ranking URL with no type parameter.
     */
    public enum BookType {
        BOOK_BOOM, BOOK_MOOD
    }

    private View mView;

    private Context mContext;
    private WebView wv_rank;
    private LinearLayout ll_load;
    private WebSettings settings;

    private SharedPreferences.Editor edit;
    private HttpUtils httpUtils;
    private SharedPreferences sp;

    /**
     * Stays -1 until a detail link has been parsed in shouldOverrideUrlLoading.
     */
    private int book_id = -1;
    private String[] urlParts;
    private Intent intent;

    boolean isFrist = true;

    /**
     * The list treated as currently shown. Both tab handlers skip all work when their own list is
     * already set here, so a tap on the boom tab right after the first page load does nothing.
     */
    private BookType type = BookType.BOOK_BOOM;

    /**
     * Copies of the stored cache start and lifetime, refreshed before each freshness check. The
     * check subtracts the start from System.currentTimeMillis(), so both values are treated as
     * milliseconds. For example, start 1000000, lifetime 60000 and now 1070000 give 70000 > 60000,
     * which counts as stale. When nothing is stored, both read as 0 and the cache is always stale.
     */
    private long boomcycle;
    private long boomtime;
    private long moodcycle;
    private long moodtime;

    /**
     * Last JSON text read from preferences. An empty string means no list of that kind has been
     * cached.
     */
    private String boomContent = "";
    private String moodContent = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept for toasts, preferences and intents, so none of these
        // hold a reference to the activity.
        mContext = activity.getApplicationContext();
        // The 3000 ms value is passed to the HTTP client as its timeout, so a slow request soon
        // falls through to onFailure and the cached list.
        httpUtils = new HttpUtils(3* 1000);
        // One preference file holds the content, start and lifetime keys for both lists.
        sp = mContext.getSharedPreferences("book_setting", Context.MODE_PRIVATE);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so analytics time spans open
        // and close together.
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.webview_rank_common, container, false);
        wv_rank = (WebView) mView.findViewById(R.id.wv_common);
        ll_load = (LinearLayout) mView.findViewById(R.id.ll_load);
		// The list data is not in this page; it is injected later from onPageFinished or the
		// bridge methods.
		this.initWebView(wv_rank, "file:///android_asset/version2/html/ranking_lst.htm");
		return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    private void initWebView(WebView webview, String url) {
        settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setAppCacheEnabled(true);

        settings.setDomStorageEnabled(true);

        // The cache mode is chosen once, from connectivity at setup time. Offline, the page itself
        // is served from the WebView cache when present.
        if (NetworkUtils.isNetworkConnected(mContext)) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }
        });

        // Page scripts reach these methods as bridge.name(). The WebView invokes them off the UI
        // thread, which is why each one only posts a Runnable to mHandler.
        webview.addJavascriptInterface(new Object() {
            public void popupMessage(final String msg) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            // 受新书部分
            public void saleTop() {
                // The switch happens only when another list is shown. A stale cache while online
                // starts a fetch; offline, the stored JSON is replayed or a toast is shown. In
                // both offline branches type becomes BOOK_BOOM, so repeated taps are ignored. A
                // fresh but empty cache leaves type unchanged.
                mHandler.post(new Runnable() {
                    public void run() {
                        MobclickAgent.onEvent(mContext, "book_city_boom_click");
                        if (type != BookType.BOOK_BOOM) {
                            boomtime = sp.getLong("wv_boom_content_cache_start", 0);
                            boomcycle = sp.getLong("wv_boom_content_lifetime", 0);


                            if (System.currentTimeMillis() - boomtime > boomcycle) {
                                if (NetworkUtils.isNetworkConnected(mContext)) {

                                    ll_load.setVisibility(View.VISIBLE);

                                    // The loading view stays visible until onSuccess or onFailure
                                    // in getBookRankData hides it.
                                    getBookRankData("http://api.novelhub.example/ranking/lst/?type=1", BookType.BOOK_BOOM);
                                } else {
                                    boomContent = sp.getString("wv_boom_content", "");
                                    if (!boomContent.equals("")) {
                                        wv_rank.loadUrl("javascript:checkdBtn(0)");
                                        // The stored text is placed directly into the script as
                                        // the call's argument, so it must be the JSON object text
                                        // saved by getBookRankData.
                                        wv_rank.loadUrl("javascript:controlFill(" + boomContent + ")");
                                        type = BookType.BOOK_BOOM;
                                    } else {
                                        Toast.makeText(mContext, "请检查网络后重试", Toast.LENGTH_SHORT).show();
                                        type = BookType.BOOK_BOOM;
                                    }
                                }
                            } else {
                                boomContent = sp.getString("wv_boom_content", "");
                                if (!boomContent.equals("")) {
                                    wv_rank.loadUrl("javascript:checkdBtn(0)");
                                    wv_rank.loadUrl("javascript:controlFill(" + boomContent + ")");
                                    type = BookType.BOOK_BOOM;
                                }
                            }
                        }
                    }
                });
            }

            // 情有独钟部分
            public void clickTop() {
                // Mirrors saleTop for the mood list, with its own preference keys, tab index 1 and
                // the URL without a type parameter.
                mHandler.post(new Runnable() {
                    public void run() {
                        MobclickAgent.onEvent(mContext, "book_city_mood_click");
                        if (type != BookType.BOOK_MOOD) {

                            moodtime = sp.getLong("wv_mood_content_cache_start", 0);
                            moodcycle = sp.getLong("wv_mood_content_lifetime", 0);

                            if (System.currentTimeMillis() - moodtime > moodcycle) {
                                if (NetworkUtils.isNetworkConnected(mContext)) {

                                    ll_load.setVisibility(View.VISIBLE);

                                    getBookRankData("http://api.novelhub.example/ranking/lst/", BookType.BOOK_MOOD);
                                } else {
                                    moodContent = sp.getString("wv_mood_content", "");
                                    if (!moodContent.equals("")) {
                                        wv_rank.loadUrl("javascript:checkdBtn(1)");
                                        wv_rank.loadUrl("javascript:controlFill(" + moodContent + ")");
                                        type = BookType.BOOK_MOOD;
                                    } else {

                                        Toast.makeText(mContext, "请检查网络后重试", Toast.LENGTH_SHORT).show();
                                        type = BookType.BOOK_MOOD;

                                    }

                                }
                            } else {
                                moodContent = sp.getString("wv_mood_content", "");
                                if (!moodContent.equals("")) {
                                    wv_rank.loadUrl("javascript:checkdBtn(1)");
                                    wv_rank.loadUrl("javascript:controlFill(" + moodContent + ")");
                                    type = BookType.BOOK_MOOD;
                                }
                            }
                        }
                    }
                });
            }

            // Lets the page hide the loading view once it has finished rendering the list data.
            public void loadFinish() {
                mHandler.post(new Runnable() {
                    public void run() {
                        // 把正在加载提示去掉
                        ll_load.setVisibility(View.GONE);
                    }
                });
            }
        }, "bridge");

        webview.setWebViewClient(new WebViewClient() {

            /*
             * 对所有跳转的Url进行解析
			 */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While offline, every navigation is cancelled with a toast, by returning true,
                // including links that are not detail links.
                if (NetworkUtils.isNetworkConnected(mContext)) {
                    if (url != null && url.contains("http://api.novelhub.example/book/detail/?id=")) {
                        // 图书详情页面
                        urlParts = url.split("=");
                        book_id = Integer.parseInt(urlParts[urlParts.length - 1]);
                        intent = new Intent(mContext, ActivityBookDetail.class);
                        intent.putExtra("book_id", book_id);
                        startActivity(intent);
                        return true;
                    } else {
                        // Returning false lets the WebView load any other URL itself.
                        return false;
                    }
                } else {
                    Toast.makeText(mContext, R.string.network_fail,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ll_load.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every page load and always fills the boom list, with the same
                // freshness test as saleTop but without calling checkdBtn and without checking
                // type. Offline with no cache, the page is left empty and no toast is shown.
                boomtime = sp.getLong("wv_boom_content_cache_start", 0);
                boomcycle = sp.getLong("wv_boom_content_lifetime", 0);

                if (System.currentTimeMillis() - boomtime > boomcycle) {
                    if (NetworkUtils.isNetworkConnected(mContext)) {

                        ll_load.setVisibility(View.VISIBLE);

                        getBookRankData("http://api.novelhub.example/ranking/lst/?type=1", BookType.BOOK_BOOM);
                    } else {
                        ll_load.setVisibility(View.GONE);
                        boomContent = sp.getString("wv_boom_content", "");
                        if (!boomContent.equals("")) {
                            wv_rank.loadUrl("javascript:controlFill(" + boomContent + ")");
                            type = BookType.BOOK_BOOM;
                        }
                    }
                } else {
                    ll_load.setVisibility(View.GONE);
                    boomContent = sp.getString("wv_boom_content", "");
                    if (!boomContent.equals("")) {
                        wv_rank.loadUrl("javascript:controlFill(" + boomContent + ")");
                        type = BookType.BOOK_BOOM;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Hides the loader so a failed load does not leave it spinning.
                ll_load.setVisibility(View.GONE);
            }

        });

        // Loading starts only after both clients and the bridge are installed, so the first page's
        // callbacks reach them.
        webview.loadUrl(url);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Sends an asynchronous GET request and routes the result by bookType: a success draws and
     * caches the new JSON, and a failure replays the cached JSON of the same kind.
     */
    private void getBookRankData(String requestUrl, final BookType bookType) {
        httpUtils.send(HttpRequest.HttpMethod.GET, requestUrl, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ll_load.setVisibility(View.GONE);
                if (bookType == BookType.BOOK_BOOM) {
                    try {
                        // The page is filled before the "cache" object is read. If that object or
                        // its fields are missing, the JSONException leaves the list drawn but not
                        // stored, and type is not updated.
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        wv_rank.loadUrl("javascript:checkdBtn(0)");
                        wv_rank.loadUrl("javascript:controlFill(" + jsonObject.toString() + ")");

                        JSONObject cache = jsonObject.getJSONObject("cache");
                        String timestamp = cache.getString("timestamp");
                        String lifetime = cache.getString("lifetime");

                        // Content, start and lifetime are written in one edit, so later freshness
                        // checks see a matching set; commit writes synchronously.
                        edit = sp.edit();
                        edit.putString("wv_boom_content", jsonObject.toString());
                        edit.putLong("wv_boom_content_cache_start", Long.parseLong(timestamp));
                        edit.putLong("wv_boom_content_lifetime", Long.parseLong(lifetime));
                        edit.commit();

                        type = BookType.BOOK_BOOM;
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                if (bookType == BookType.BOOK_MOOD) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        wv_rank.loadUrl("javascript:checkdBtn(1)");
                        wv_rank.loadUrl("javascript:controlFill(" + jsonObject.toString() + ")");

                        JSONObject cache = jsonObject.getJSONObject("cache");
                        String timestamp = cache.getString("timestamp");
                        String lifetime = cache.getString("lifetime");

                        edit = sp.edit();
                        edit.putString("wv_mood_content", jsonObject.toString());
                        edit.putLong("wv_mood_content_cache_start", Long.parseLong(timestamp));
                        edit.putLong("wv_mood_content_lifetime", Long.parseLong(lifetime));
                        edit.commit();

                        // type changes only after the list has been drawn and stored, so a parse
                        // failure lets the next tap try again.
                        type = BookType.BOOK_MOOD;
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure, the loader is hidden and the last cached list of that kind is shown
                // if one exists.
                ll_load.setVisibility(View.GONE);

                if (bookType == BookType.BOOK_BOOM) {
                    boomContent = sp.getString("wv_boom_content", "");
                    if (!boomContent.equals("")) {
                        wv_rank.loadUrl("javascript:checkdBtn(0)");
                        wv_rank.loadUrl("javascript:controlFill(" + boomContent + ")");
                    }
                    // type is set even when nothing was cached, so the tab counts as shown and
                    // further taps on it are ignored.
                    type = BookType.BOOK_BOOM;
                }
                if (bookType == BookType.BOOK_MOOD) {
                    moodContent = sp.getString("wv_mood_content", "");
                    if (!moodContent.equals("")) {
                        wv_rank.loadUrl("javascript:checkdBtn(1)");
                        wv_rank.loadUrl("javascript:controlFill(" + moodContent + ")");
                        type = BookType.BOOK_MOOD;
                    }
                    type = BookType.BOOK_MOOD;
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. The bridge only posts
     * Runnables to it, and handleMessage stays empty because no Message is ever sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
}
