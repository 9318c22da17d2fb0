package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.aldavel.android.Wait;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** app 的网络请求都经过这个 xUtils 替代实现：经代理设置到本机替身服务，回调在主线程 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// One handler serves every path of xutils.test. It echoes the method, raw query and body.
		// /missing answers 404, and /slow waits 1 s first.
		StubServer.start().register(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			StubServer.send(exchange, path.equals("/missing") ? 404 : 200,
					exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
		}, "xutils.test");
	}

	private final String[] result = new String[1];
	private final boolean[] onMain = new boolean[1];
	/**
	 * One-element arrays let the anonymous callback store results. The code starts at -1, so a
	 * real 0 can be told apart.
	 */
	private final int[] code = { -1 };

	private RequestCallBack<String> callBack() {
		return new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				result[0] = responseInfo.result;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				code[0] = error.getExceptionCode();
			}
		};
	}

	@Test
	public void getAndPostAnswerOnTheMainThread() {
		new HttpUtils(5000).send(HttpMethod.GET, "http://xutils.test/member/getUser/?id=1", callBack());
		Wait.until("GET", () -> result[0] != null);
		// A GET has an empty body, so the echo ends with a space.
		assertEquals("GET id=1 ", result[0]);
		assertTrue(onMain[0]);

		// Cleared so that the wait sees only the POST's result.
		result[0] = null;
		RequestParams params = new RequestParams();
		params.addBodyParameter("content", "好书");
		params.addBodyParameter("contcats", "a@b.cn");
		new HttpUtils(5000).send(HttpMethod.POST, "http://xutils.test/feedback/add/?x=2", params, callBack());
		Wait.until("POST", () -> result[0] != null);
		// The query stays in the URL. The body is form-encoded UTF-8: 好书 becomes
		// %E5%A5%BD%E4%B9%A6 and @ becomes %40.
		assertEquals("POST x=2 content=%E5%A5%BD%E4%B9%A6&contcats=a%40b.cn", result[0]);
	}

	@Test
	public void httpErrorCarriesTheStatusAndTimeoutIsZero() {
		new HttpUtils(5000).send(HttpMethod.GET, "http://xutils.test/missing", callBack());
		Wait.until("404", () -> code[0] != -1);
		assertEquals(404, code[0]);
		assertTrue(onMain[0]);

		// Reset so that the wait sees only the timeout.
		code[0] = -1;
		// The 200 ms timeout is shorter than the 1 s delay on /slow. The failure carries code 0,
		// not an HTTP status.
		new HttpUtils(200).send(HttpMethod.GET, "http://xutils.test/slow", callBack());
		Wait.until("timeout", () -> code[0] != -1);
		assertEquals(0, code[0]);
	}
}
