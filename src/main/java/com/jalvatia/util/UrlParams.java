/*
 * Splits query strings into keys and values, one key=value item or a whole &-joined string.
 */
package com.jalvatia.util;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class UrlParams {
	/**
	 * Splits at the first = only: "a=b=c" gives ("a","b=c"), "a" gives ("a",""), and null or empty
	 * gives ("","").
	 */
	public static Pair<String, String> parsePair(String param) {
		Pair<String, String> result = new Pair<String, String>("", "");

		if(!TextUtils.isEmpty(param)) {
			String[] pairs = param.split("=", 2);
			String k = "";
			String v = "";
			if(pairs.length == 2) {
				k = pairs[0];
				v = pairs[1];
			} else if(pairs.length == 1) {
				k = pairs[0];
				v = "";
			}
			result = new Pair<String, String>(k, v);
		}
		return result;
	}
	
	public static Map<String, String> parseParams(String searchString) {
		Map<String, String> map = new HashMap<String, String>();
		
		// searchString must not be null; "a=1&b" maps a to "1" and b to "", and a repeated key
		// keeps its last value.
		String[] pairs = searchString.split("&");
		for (String pair : pairs) {
			map.put(pair.replaceFirst("([^=]*)=?(.*)", "$1"), pair.replaceFirst("([^=]*)=?(.*)", "$2"));
		}
		return map;
	}
}
