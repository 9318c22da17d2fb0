package cn.aldavel.android;

import android.content.Context;

import cn.aldavel.android.utils.DES;
import cn.aldavel.android.utils.MD5Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 测试辅助：书城服务器替身上的用户 {user_id, username, password}（须先 StubServer.start()）
 */
public final class BookUser {

	private BookUser() {
	}

	/** 像 ActivityWelcome 那样以一台新设备注册，得到一个只属于本测试的新用户 */
	public static String[] register() throws Exception {
		// The mask keeps the low 48 bits and %012x pads them to exactly 12 hex digits. Each call
		// gives a new device, so a new user.
		String mac = String.format("%012x", System.nanoTime() & 0xffffffffffffL);
		String md5Mac = MD5Utils.getMD5Str(mac);
		JSONObject user = get("http://api.bookapp.example/member/getUser/?channel=test&mark_addr=" + des(mac) + "&encry_mark="
				+ des(MD5Utils.getMD5Str(md5Mac.substring(26))));
		return new String[] { user.getString("id"), user.getString("mobile"), user.getString("password") };
	}

	/** 像 ActivityWelcome 那样把用户存进 book_setting */
	public static void login(Context context, String[] user) {
		// commit() writes synchronously, so an activity started next reads the user.
		context.getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().putString("user_id", user[0])
				.putString("username", user[1]).putString("password", user[2]).commit();
	}

	/** 服务器上的余额 */
	public static int balance(String[] user) throws Exception {
		return get("http://api.bookapp.example/member/center/?username=" + des(user[1]) + "&password=" + des(user[2]))
				.getJSONObject("user").getInt("balance");
	}

	private static String des(String text) throws Exception {
		return URLEncoder.encode(DES.encode("CHANGEME", text), "UTF-8");
	}

	private static JSONObject get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The delimiter \A makes next() return the whole body. An empty body throws
			// NoSuchElementException.
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}
}
