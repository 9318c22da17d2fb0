/*
 * Shows the category detail web page for the book_id passed in the intent and lets that page drive
 * native actions. It exposes a JavaScript object named "bridge" whose methods each post a Runnable
 * to mHandler, so views and the DAO are used on the main thread. giveBookData stores the book for
 * a logged-in user and sets isReadyBookData, and startReading waits for that flag. addBookToShelf
 * updates the shelf and broadcasts a change. When a book detail URL finishes loading, the page is
 * told through showBookToShelf whether that book is already on the shelf. Links to other hosts
 * open in the system browser.
 */
package cn.aldavel.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.BookBean;
import cn.aldavel.android.dao.BookBeanDao;
import cn.aldavel.android.utils.OffersWallUtils;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类别详情页面
 */
public class ActivityBookCategory extends BaseActivity implements OnClickListener {
	private ImageView iv_back;
	private RelativeLayout rl_load;
	private TextView tv_progress;
	private WebView wv_category;
	private WebSettings settings;
	/**
	 * A value of -1 means no id, and then init loads nothing. onPageFinished later overwrites it
	 * with the id parsed from a book detail URL.
	 */
	private int book_id = -1;
	private String url = "";
	private TextView tv_title;
	private Intent intent;
	private Context context;
	private BookBeanDao bookDao;
	private SharedPreferences sp;
	private String user_id;
	/**
	 * This is set only after giveBookData has saved a book row for a logged-in user. Until then,
	 * startReading calls are ignored.
	 */
	private boolean isReadyBookData = false;
	private String[] urlParts;

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.webview_category);
		context = this;
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		bookDao = new BookBeanDao(context);
		// When no id is stored, "tempUserId" is the fallback. Every bridge method that writes to
		// the DAO or opens the offers wall compares against it and does nothing for that value, as
		// does the shelf check in onPageFinished.
		user_id = sp.getString("user_id", "tempUserId");
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		wv_category = (WebView) findViewById(R.id.wv_category);
		rl_load = (RelativeLayout) findViewById(R.id.rl_load);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
	}

	@Override
	protected void setListener() {
		super.setListener();
		iv_back.setOnClickListener(this);
	}
	
	/**
	 * This is an empty handler created with the activity on the main thread. Bridge methods are
	 * called by WebView off the UI thread, so they post their work here.
	 */
	private Handler mHandler = new Handler(){
		
	};

	@Override
	protected void init() {
		super.init();
		// Unboxing the Integer extra means a caller must always supply book_id, because a missing
		// extra is null and throws here.
		book_id = (Integer) getIntent().getSerializableExtra("book_id");
		if (book_id != -1) {
			url = "http://api.bookstore.example/category/detail/?id="+book_id;
			initWebView(wv_category, url);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	private void initWebView(final WebView webview, String url) {
		settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The page reaches these methods as window.bridge.
		webview.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void fillTitle(final String title){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						tv_title.setText(title);
					}
				});
			}
			@JavascriptInterface
			public void giveBookData(final String json){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							BookBean book = new BookBean();
							// The page must send a JSON object with a "book" member whose numeric
							// fields arrive as text and are parsed here. cate_id and full are
							// skipped when their text is "null". A bad field aborts the whole save
							// and is only logged, so isReadyBookData stays false.
							JSONObject obj = new JSONObject(json).getJSONObject("book");
							book.setBook_id(Integer.parseInt(obj.getString("id")));
							if (!obj.getString("cate_id").equals("null")) {
								book.setCate_id(Integer.parseInt(obj.getString("cate_id")));
							}
							book.setCate_name(obj.getString("cate_name"));
							book.setAuthor_id(Integer.parseInt(obj.getString("author_id")));
							book.setAuthor_name(obj.getString("author_name"));
							book.setTitle(obj.getString("title"));
							book.setCover(obj.getString("aldavel_cover"));
							book.setIntro(obj.getString("intro"));
							if (obj.getString("full") != null && !obj.getString("full").equals("null")) {
								book.setFull(Integer.parseInt(obj.getString("full")));
							}
							book.setPush_time(obj.getString("push_time"));
							book.setSize(Integer.parseInt(obj.getString("size")));
							book.setSource(obj.getString("from"));
							book.setChapter_count(Integer.parseInt(obj.getString("chapters")));
							if (!user_id.equals("tempUserId")) {
								book.setUser_id(user_id);
								bookDao.savaBookByUser(book);
								isReadyBookData = true;
							}
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
							Log.e("json_exception", e.getMessage());
						}
					}
				});
			}
			@JavascriptInterface
			public void addBookToShelf(final String bid){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (!user_id.equals("tempUserId")) {
							// Sets state 1 for this book and user. It then broadcasts the book
							// database change and calls the page's hideBookToShelf function.
							bookDao.updateBookReadState(Integer.parseInt(bid), user_id, 1);
							Toast.makeText(context, "加入书架成功", Toast.LENGTH_SHORT).show();
							intent = new Intent("cn.aldavel.android.bookdbchange.action");
							sendBroadcast(intent);
							wv_category.loadUrl("javascript:hideBookToShelf()");
						}
					}
				});
			}
			@JavascriptInterface
			public void openShowOffers(){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (!user_id.equals("tempUserId")) {
							OffersWallUtils.startOffersWall(context, user_id, true);
						}
					}
				});
			}
			@JavascriptInterface
			public void startReading(final String bid){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Opens the reader with is_read set to true, but only after giveBookData
						// has saved the book.
						if (isReadyBookData) {
							intent = new Intent(context,ActivityReadBook.class);
							intent.putExtra("book_id", Integer.parseInt(bid));
							intent.putExtra("is_read", true);
							startActivity(intent);
						}
					}
				});
			}
		}, "bridge");
		//响应回退键
		webview.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key is consumed only on key-down, and only when WebView history exists.
				// Otherwise false is returned, so the activity handles back normally.
				boolean goBack = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN){
		            if(keyCode == KeyEvent.KEYCODE_BACK){
		                if(webview.canGoBack()){
		                	webview.goBack();
		                	goBack = true;
		                }
		            }      
		        }
				return goBack;
			}
		});
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!"api.bookstore.example".equals(Uri.parse(url).getHost())) { // 外站链接交给系统浏览器打开，不在带js接口的网页里载入
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}

			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                rl_load.setVisibility(View.VISIBLE);
            }
 
            @Override
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	rl_load.setVisibility(View.GONE);
            	if (url.contains("http://api.bookstore.example/book/detail/?id=")) {
            		tv_title.setText("书籍详情");
            		// The id is the text after the last '='. For example, "...detail/?id=42"
            		// splits into [".../?id", "42"], which gives 42, so these URLs must end in a
            		// numeric id.
            		urlParts = url.split("=");
            		book_id = Integer.parseInt(urlParts[urlParts.length-1]);
            		if (!user_id.equals("tempUserId")&&book_id!=-1) {
            			// The boolean from isBookAtShelf is pasted into the script call, for
            			// example javascript:showBookToShelf(true).
            			wv_category.loadUrl("javascript:showBookToShelf("+bookDao.isBookAtShelf(user_id,book_id)+")");
            		}
            	}
            }
             
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                rl_load.setVisibility(View.GONE);
            }
		});
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Shows the load percentage, from 0 to 100, in the loading overlay that
                // onPageStarted shows and onPageFinished or onReceivedError hides.
                tv_progress.setText(newProgress+"%");
            }
		});
		webview.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Behaves like the back key: it steps back through page history first, and closes the
			// screen only when there is none.
			if (wv_category.canGoBack()) {
				wv_category.goBack();
			}else {
				finish();
			}
			break;
		default:
			break;
		}
	}
}
