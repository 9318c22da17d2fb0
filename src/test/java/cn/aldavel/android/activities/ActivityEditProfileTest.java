package cn.aldavel.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.utils.MD5Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditProfileTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The avatar is saved to external storage, which needs a mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", 0).edit().putString("user_id", "1002")
				.putString("username", "13800000002").putString("password", "654321").commit();
	}

	@Test
	public void avatarPickedAndCroppedIsUploadedToMemberFace() throws Exception {
		ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.wv_common);
		// The profile page is loaded with login parameters appended.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://api.bookreader.example/member/basic/?username="));

		// 头像页的“从相册选择”：相册 → 裁剪 130×130 → 上传
		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		java.lang.reflect.Method selectImage = bridge.getClass().getMethod("selectImage");
		selectImage.setAccessible(true);
		selectImage.invoke(bridge);
		Wait.until("gallery", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// Taking the request also removes it, so the next take returns the crop request.
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Any content URI works as the picked image. The crop request comes next.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is asked for 130 pixels wide, matching the 130×130 bitmap returned below.
		assertEquals(130, crop.getIntExtra("outputX", 0));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888)));

		Wait.until("uploaded", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The saved file is named by the MD5 of "avatar", with a .jpg suffix.
		File saved = new File(Environment.getExternalStorageDirectory(), "aldavel/userIcon/" + MD5Utils.getMD5Str("avatar") + ".jpg");
		// Reads back from the stub what was uploaded for user 1002. It must match the saved file
		// byte for byte.
		InputStream avatar = new URL("http://api.bookreader.example/member/avatar/?uid=1002").openStream();
		assertArrayEquals(Files.readAllBytes(saved.toPath()), avatar.readAllBytes());
	}

	@Test
	public void linkToAnotherHostGetsNoCredentials() throws Exception {
		ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.wv_common);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String basic = shadowOf(webView).getLastLoadedUrl();
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/help"));
		// The external link is handed to ACTION_VIEW. The WebView keeps the page it had.
		assertEquals(basic, shadowOf(webView).getLastLoadedUrl()); // 不带登录参数、不在带桥的网页里载入外站
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.example.com/help"), view.getData());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://api.bookreader.example/member/qq"));
		// A link on the app's own host is loaded in place with username added.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://api.bookreader.example/member/qq/?username="));
	}

	@Test
	public void birthdayChosenTwiceIsSentBothTimes() throws Exception {
		ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.wv_common);
		Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
		java.lang.reflect.Method setBirthday = bridge.getClass().getMethod("setBirthday");
		setBirthday.setAccessible(true);
		// DatePicker months count from 0, so 4 is May and is sent as "05". 5 is sent as "06".
		int[][] dates = { { 1990, 4, 12 }, { 1991, 5, 13 } };
		String[] sent = { "javascript:setBirthday('1990-05-12')", "javascript:setBirthday('1991-06-13')" };
		// The second pass checks that a second pick is sent too, not only the first.
		for (int i = 0; i < dates.length; i++) {
			setBirthday.invoke(bridge);
			Wait.until("date dialog", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
			dialog.updateDate(dates[i][0], dates[i][1], dates[i][2]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Wait.until("dialog closed", () -> !dialog.isShowing());
			assertEquals(sent[i], shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void pageStartedTwiceLeavesNoTimerRunning() throws Exception {
		ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.wv_common);
		Wait.pageStartedTwiceLeavesNoTimer(webView, shadowOf(webView).getLastLoadedUrl());
	}
}
