package cn.aldavel.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolchainTest {
	@Test
	public void appName() {
		assertEquals("鱼阅", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
