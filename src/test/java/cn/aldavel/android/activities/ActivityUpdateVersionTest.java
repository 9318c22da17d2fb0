package cn.aldavel.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.aldavel.android.R;
import cn.aldavel.android.Wait;
import cn.aldavel.android.services.ServiceUpdateVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityUpdateVersionTest {

	/**
	 * The intent carries 1.0.2140 but the screen must show 1.0.2150, so the displayed version
	 * comes from StubServer's answer and not from the extra.
	 */
	@Test
	public void showsTheNewVersionAndStartsItsDownload() throws Exception {
		StubServer.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUpdateVersion.class).putExtra("version", "1.0.2140");
		ActivityUpdateVersion activity = Robolectric.buildActivity(ActivityUpdateVersion.class, intent).setup().get();
		TextView version = (TextView) activity.findViewById(R.id.tv_new_version);
		// The version arrives asynchronously, so the text is polled instead of read once.
		Wait.until("new version", () -> "版本号:1.0.2150".equals(version.getText().toString()));

		// Clicking update must pass the new version and an apk address to ServiceUpdateVersion,
		// and then close the activity.
		activity.findViewById(R.id.btn_update).performClick();
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(ServiceUpdateVersion.class.getName(), service.getComponent().getClassName());
		assertEquals("1.0.2150", service.getStringExtra("newVersion"));
		assertTrue(service.getStringExtra("downLoadFileName").startsWith("http://api.aldavel.cn/apk/"));
		assertTrue(activity.isFinishing());
	}
}
