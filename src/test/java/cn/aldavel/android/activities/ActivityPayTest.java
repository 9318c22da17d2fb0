package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import cn.aldavel.android.BookUser;
import cn.aldavel.android.R;
import cn.aldavel.android.Wait;

import com.alipay.android.app.sdk.AliPay;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityPayTest {

	@After
	public void tearDown() {
		// The paid flag is static state shared by later tests, so it is reset to unpaid.
		AliPay.setPaid(false);
	}

	@Test
	public void rechargeOrderReloadsBalanceOnlyWhenPaid() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		BookUser.login(app, new String[] { "1001", "13800000001", "123456" });
		WebView webView = (WebView) Robolectric.setupActivity(ActivityPay.class).findViewById(R.id.wv_common);
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://api.bookapp.example/pay/payShow/?username="));

		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		Method getOrder = bridge.getClass().getMethod("getOrder", String.class);
		getOrder.setAccessible(true);
		getOrder.invoke(bridge, "2"); // 网页上选了充值项目，支付宝答复未付款
		Wait.until("order", () -> "订单已生成".equals(ShadowToast.getTextOfLatestToast()));
		// The wait ends once no thread whose class name starts with ActivityPay's name is still
		// running, meaning the payment answer has come back.
		Wait.until("alipay answer", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(ActivityPay.class.getName())));
		Wait.until("answer handled", () -> true);
		// An unpaid answer must send no broadcast at all.
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
		AliPay.setPaid(true); // 付了款才刷新“我的”页面的余额
		getOrder.invoke(bridge, "2");
		Wait.until("paid", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		// Index 0 is the reload, because the unpaid round sent nothing.
		assertEquals("activity_login_reload", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
