/*
 * Runs the feedback screen, which shows the user's past feedback with any replies and sends new
 * feedback. init restores unsent drafts from the "book_setting" preferences and builds a device
 * mark from the MAC address. When online, it fetches replies over HTTP, replaces the locally
 * stored rows for user_id, and then redraws the list from FeedBackDao; when offline, it shows the
 * stored rows directly. Submitting validates the two fields, POSTs them, stores a local copy on
 * success and closes the screen. onStop writes the drafts back. The isSubmitting flag and the
 * single progress dialog pd are state shared by the request callbacks.
 */
package cn.aldavel.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.aldavel.android.R;
import cn.aldavel.android.adapter.FeedBackAdapter;
import cn.aldavel.android.base.BaseActivity;
import cn.aldavel.android.bean.FeedBack;
import cn.aldavel.android.dao.FeedBackDao;
import cn.aldavel.android.utils.CommonUtils;
import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;
import cn.aldavel.android.utils.NetworkUtils;
import cn.aldavel.android.view.CustomProgressDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the focus and click listener for its own views, so each of its callbacks switches on the
 * view id.
 */
public class ActivityFeedBack extends BaseActivity implements View.OnFocusChangeListener,
		View.OnClickListener {
	private EditText et_content, et_contact;
	private Button btn_submit;
	private ListView lv_feed_back;
	private ImageView iv_back;

	/**
	 * Filled in init from preferences; the sentinel defaults "tempUserName" and "tempPwd" decide
	 * which identity parameters every request sends.
	 */
	private String user_id, content, contact, mac, md5Mac, md5MacSub, pwd,
			username;
	private Context context;
	private HttpUtils httpUtils;

	private ArrayList<FeedBack> list;
	private FeedBackDao feedDao;
	private FeedBackAdapter fbAdapter;
	private SharedPreferences sp;
	private SharedPreferences.Editor edit;
	private String preComment, preQqMail;
	private CustomProgressDialog pd;
	/**
	 * Set true only once a POST is actually sent, and reset on every outcome, so further taps on
	 * submit are ignored while a request is in flight.
	 */
	private boolean isSubmitting = false;

	@Override
	protected void loadViewLayout() {
		super.loadViewLayout();
		setContentView(R.layout.activity_feed_back);
		context = this;
		sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		// xUtils client with a 5000 ms connection timeout; a slow server ends in onFailure.
		httpUtils = new HttpUtils(5000);

		feedDao = new FeedBackDao(context);

		list = new ArrayList<FeedBack>();
		// The adapter holds this same list instance, and getFeedBackData refills it in place, so
		// the field must never be reassigned.
		fbAdapter = new FeedBackAdapter(context, list);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		et_content = (EditText) findViewById(R.id.et_content);
		et_contact = (EditText) findViewById(R.id.et_contact);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		lv_feed_back = (ListView) findViewById(R.id.lv_feed_back);
		iv_back = (ImageView) findViewById(R.id.iv_back);

	}

	@Override
	protected void init() {
		super.init();

		mac = CommonUtils.getMacAddress(context);
		md5Mac = MD5Utils.getMD5Str(mac);
		// device mark: MD5 of the last six characters of the MAC's MD5
		md5MacSub = MD5Utils.getMD5Str(md5Mac.substring(md5Mac.length() - 6,
				md5Mac.length()));

		// Missing keys fall back to sentinels rather than null, so the equals checks in
		// loadReplyData and commitTransation cannot throw.
		user_id = sp.getString("user_id", "tempUserId");
		pwd = sp.getString("password", "tempPwd");
		username = sp.getString("username", "tempUserName");

		preComment = sp.getString("commit_comment", "");
		lv_feed_back.setAdapter(fbAdapter);
		// An empty saved draft shows the hint; otherwise the text stored by onStop is put back.
		if (preComment.equals("")) {
			et_content.setHint("  小鱼 , 我有话对你说...");
		} else {
			et_content.setText(preComment);
		}

		preQqMail = sp.getString("commit_qq_mail", "");
		if (preQqMail.equals("")) {
			et_contact.setHint("联系方式(QQ/手机号/邮箱)");
		} else {
			et_contact.setText(preQqMail);
		}

		// The progress dialog opened here is closed by getFeedBackData, which every outcome of
		// loadReplyData reaches.
		if (NetworkUtils.isNetworkConnected(context)) {
			showProgress("请稍候...");
			loadReplyData();
		} else {
			getFeedBackData();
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

	@Override
	protected void setListener() {
		super.setListener();
		et_content.setOnFocusChangeListener(this);
		et_contact.setOnFocusChangeListener(this);
		btn_submit.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	/**
	 * Builds a GET query that identifies the user by DES-encoded, URL-encoded username and
	 * password only when both differ from their sentinels; otherwise it uses the MAC and device
	 * mark. The JSON array in the reply becomes the local cache for user_id.
	 */
	private void loadReplyData() {
		try {
			String url = "";
			if (!username.equals("tempUserName") && !pwd.equals("tempPwd")) {
				url = "http://api.bookapp.example/feedback/replyMsg/?" + "username="
						+ URLEncoder.encode(DES.encode("CHANGEME", username)) + "&password="
						+ URLEncoder.encode(DES.encode("CHANGEME", pwd));
			} else {
				url = "http://api.bookapp.example/feedback/replyMsg/?" + "mark_addr="
						+ URLEncoder.encode(DES.encode("CHANGEME", mac)) + "&encry_mark="
						+ URLEncoder.encode(DES.encode("CHANGEME", md5MacSub));
			}
			
			
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							try {
								JSONArray array = new JSONArray(
										responseInfo.result);
								// The cached rows are cleared only after the body parses as an
								// array, so an unparsable reply leaves the old cache in place.
								feedDao.deleteById(user_id);
								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									String content = object
											.getString("content");
									String reply_content = object
											.getString("reply_content");
									String created_time = object
											.getString("created_time");
									String reply_time = object
											.getString("reply_time");

									FeedBack feedBack = new FeedBack();
									feedBack.setUser_id(user_id);
									feedBack.setContent(content);
									// Server times are in seconds and stored in milliseconds, e.g.
									// 1700 becomes 1700000.
									feedBack.setCommit_time(Long
											.parseLong(created_time) * 1000);
									
									// "0", "" and "null" all mean there is no reply yet, and each
									// is stored as the literal "null", the same marker a freshly
									// submitted entry gets.
									if (reply_content == null || reply_content.equals("0") || reply_content.equals("") || reply_content.equals("null")) {
										feedBack.setReply("null");
									} else {
										feedBack.setReply(reply_content);
									}

									// Without a reply time, the current time is stored so that the
									// field is never empty.
									if (reply_time == null
											|| reply_time.equals("0") || reply_time.equals("") || reply_time.equals("null")) {
										feedBack.setReply_time(System
												.currentTimeMillis());
									} else {
										feedBack.setReply_time(Long
												.parseLong(reply_time)
												* 1000);
									}
									feedDao.saveFeedData(feedBack);
								}
								getFeedBackData();
							} catch (JSONException e) {
								e.printStackTrace();
								hideProgress();
								getFeedBackData();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// On a network failure the previously cached rows are shown, and the
							// progress dialog is closed there.
							getFeedBackData();
						}
					});

		} catch (Exception e) {

		}
	}

	/**
	 * Common end point of every loading path: it reloads the shared list from the DAO, redraws it
	 * and closes the progress dialog.
	 */
	private void getFeedBackData() {
		list.clear();
		list.addAll(feedDao.queryFeedBack(user_id));
		fbAdapter.notifyDataSetChanged();
		hideProgress();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Trimmed text is saved, so a field holding only spaces is stored as "" and comes back as
		// the hint next time.
		if (et_content.getText().toString().trim().length() != 0) {
			commitDataToShare("commit_comment", et_content.getText().toString()
					.trim());
		} else {
			commitDataToShare("commit_comment", "");
		}

		if (et_contact.getText().toString().trim().length() != 0) {
			commitDataToShare("commit_qq_mail", et_contact.getText().toString()
					.trim());
		} else {
			commitDataToShare("commit_qq_mail", "");
		}
	}

	/**
	 * commit writes synchronously, so the draft is on disk before the activity stops.
	 */
	private void commitDataToShare(String key, String value) {
		edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * The hint is hidden while a field has focus and shown again when focus leaves it.
	 */
	@Override
	public void onFocusChange(View v, boolean focus) {
		switch (v.getId()) {
		case R.id.et_content:
			if (focus) {
				et_content.setHint("");
			} else {
				et_content.setHint("  小鱼 , 我有话要说...");
			}

			break;

		case R.id.et_contact:
			if (focus) {
				et_contact.setHint("");
			} else {
				et_contact.setHint("联系方式(QQ/手机号/邮箱)");
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_submit:
			commitTransation();
			break;
		default:
			break;
		}

	}

	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order: content is not empty, contact is not empty, then contact matches one of
	 * three patterns. These are an e-mail address, an 11-digit mobile number starting 13x, 15x
	 * (not 154) or 18x (180, 185 to 189), or a QQ number starting 1 to 9 with at least five
	 * digits, e.g. 12345. Only then, and only when online, is the POST sent.
	 */
	private void commitTransation() {
		if (!isSubmitting) {
			content = et_content.getText().toString().trim();
			contact = et_contact.getText().toString().trim();
			if (content.length() == 0) {
				showToast("您还没填写反馈内容噢。");
				isSubmitting = false;
			} else if (contact.length() == 0) {
				showToast("请留下您的联系方式。");
				isSubmitting = false;
			} else if (CommonUtils
					.isMatch(
							"^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$",
							contact)
					|| CommonUtils.isMatch(
							"^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$",
							contact)
					|| CommonUtils.isMatch("[1-9][0-9]{4,}", contact)) {
				// contact is an e-mail address, a mobile number or a QQ number

				if (NetworkUtils.isNetworkConnected(context)) {
					isSubmitting = true;
					showProgress("正在提交,请稍候...");
					// Seconds are sent as created_time; the same value times 1000 is stored
					// locally. It is final so the callback can read it.
					final long time = System.currentTimeMillis() / 1000;

					try {
						String url = "";

						if (!username.equals("tempUserName")
								&& !pwd.equals("tempPwd")) {
							url = "http://api.bookapp.example/feedback/add/?" + "username="
									+ URLEncoder.encode(DES.encode("CHANGEME", username)) + "&password="
									+ URLEncoder.encode(DES.encode("CHANGEME", pwd));
						}  else {
							url = "http://api.bookapp.example/feedback/add/?" + "mark_addr="
									+ URLEncoder.encode(DES.encode("CHANGEME", mac))
									+ "&encry_mark="
									+ URLEncoder.encode(DES.encode("CHANGEME", md5MacSub));
						}

						RequestParams params = new RequestParams();
						params.addBodyParameter("content", content);
						params.addBodyParameter("contcats", contact);
						params.addBodyParameter("created_time", time + "");

						httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
								new RequestCallBack<String>() {

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {

										try {
											JSONObject object = new JSONObject(
													responseInfo.result);
											String status = object
													.getString("status");
											String msg = object
													.getString("msg");
											// Status 1 stores the entry as unanswered and closes
											// the screen; status 0 shows the server message and
											// keeps the input for another try.
											if (Integer.parseInt(status) == 1) {
												FeedBack feedBack = new FeedBack();
												feedBack.setUser_id(user_id);
												feedBack.setContent(content);
												feedBack.setCommit_time(time * 1000);
												feedBack.setReply("null");
												feedBack.setReply_time(System
														.currentTimeMillis());
												feedDao.saveFeedData(feedBack);

												// The fields are cleared before finish so that
												// onStop saves empty drafts rather than the text
												// just sent.
												et_content.setText("");
												et_contact.setText("");
												hideProgress();
												showToast(msg);
												finish();
											} else if (Integer.parseInt(status) == 0) {
												hideProgress();
												showToast(msg);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											hideProgress();
											showToast(" 提交失败!");
										}
										isSubmitting = false;
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										// Exception code 0 is reported as a timeout; any other
										// code is shown appended to the failure message.
										if (error.getExceptionCode() == 0) {
											showToast("提交超时,请重试!");
										} else {
											showToast(msg
													+ error.getExceptionCode());
										}
										hideProgress();
										isSubmitting = false;
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						isSubmitting = false;
					}
				} else {
					showToast("网络连接失败");
					isSubmitting = false;
				}
			} else {
				showToast("您的联系方式无效,请重新输入。");
				isSubmitting = false;
			}
		}
	}

	/**
	 * Any dialog already showing is dismissed first, so at most one progress dialog exists at a
	 * time.
	 */
	private void showProgress(String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		pd = new CustomProgressDialog(context, message);
		pd.setCancelable(true);
		pd.show();
	}

	/**
	 * Does nothing when no dialog is showing, so loading paths may call it more than once.
	 */
	private void hideProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
	}
}
