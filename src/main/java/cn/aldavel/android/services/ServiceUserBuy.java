package cn.aldavel.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.aldavel.android.bean.UserBuy;
import cn.aldavel.android.dao.UserBuyDao;
import cn.aldavel.android.utils.DES;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户购买信息离线数据服务：注册或切换账号后启动，从服务器取回用户买过的章节和自动购买设置，存到本地
 */
public class ServiceUserBuy extends Service {

	private UserBuyDao buyDao;
	private HttpUtils httpUtils;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		buyDao = new UserBuyDao(this);
		httpUtils = new HttpUtils(10000);
		SharedPreferences sp = getSharedPreferences("book_setting", MODE_PRIVATE);
		String username = sp.getString("username", "tempUserName");
		String pwd = sp.getString("password", "tempPwd");
		if (username.equals("tempUserName") || pwd.equals("tempPwd")) { // 还没有用户
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		try {
			String url = "http://api.bookstore.example/" + "buybook/userBuy/"
					+ "?username=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", username))
					+ "&password=" + URLEncoder.encode(DES.encode("DES_KEY_PLACEHOLDER", pwd));
			httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						// [{uid,bid,cids,autobuy}]，每本书一条
						JSONArray array = new JSONArray(response.result);
						for (int i = 0; i < array.length(); i++) {
							JSONObject js = array.getJSONObject(i);
							UserBuy buy = new UserBuy();
							buy.setUser_id(js.getString("uid"));
							buy.setBook_id(Integer.parseInt(js.getString("bid")));
							buy.setPay_detail(js.getString("cids"));
							buy.setAuto_buy(Integer.parseInt(js.getString("autobuy")));
							buyDao.addBuyData(buy);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					stopSelf(startId);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					stopSelf(startId);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
