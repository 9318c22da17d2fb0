package com.jalvatia.v4.security;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 请求签名（参数 bt）：参数按名排序拼成 k=v&k=v，加上签名 key 后取 MD5
 */
public class Signer {
	private static final String signKey = "YOUR_SIGN_KEY";

	public static String sign(Bundle bundle) {
		String[] keys = bundle.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			Object value = bundle.get(key);
			sb.append(key).append("=").append(value == null ? "" : value).append("&");
		}
		sb.append(signKey);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
