package cn.aldavel.android;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 测试用：Robolectric 的 ActivityThread 没有系统 Context，ActivityGroup 的 LocalActivityManager.startActivity
 * 在 SdkSandboxActivityAuthority.isSdkSandboxActivityIntent 里空指针；主页面的标签页都不是 SDK 沙箱页面。
 * 在 robolectric.properties 的 shadows= 里登记。
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Returning false for every intent sends each tab start down the ordinary activity path
		// and skips the lookup that needs the system Context.
		return false;
	}
}
