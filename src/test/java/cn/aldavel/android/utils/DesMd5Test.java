package cn.aldavel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesMd5Test {

	/**
	 * Inputs of 12 and 11 bytes pad to 16 bytes, which is two DES blocks, so each result is 24
	 * Base64 characters ending in "==".
	 */
	@Test
	public void desMatchesTheServerAlgorithm() throws Exception {
		// openssl enc -des-ecb -K <密钥前 8 字节> -base64
		assertEquals("V5x1nvzhND7yBiqmyK9oZw==", DES.encode("CHANGEME", "020000000000"));
		assertEquals("DqFff2kQkX4OYHel/BGS1Z==", DES.encode("DES_KEY_PLACEHOLDER", "13800138000"));
	}

	@Test
	public void md5IsLowerCaseHex() {
		// The result is always 32 lowercase hex characters, even for empty input.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.getMD5Str(""));
		assertEquals("aaca0f5eb4d2d98a6ce6dffa99f8254b", MD5Utils.getMD5Str("avatar"));
	}

	@Test
	public void macAddressIsUsableForRegistration() {
		String mac = CommonUtils.getMacAddress(RuntimeEnvironment.getApplication());
		// 12 characters with no separators, and not all zeros.
		assertEquals(12, mac.length());
		assertNotEquals("000000000000", mac);
	}
}
