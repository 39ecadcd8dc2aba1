/*
 * Turns a map of profile fields into JSON text and never throws. A null or empty map, or one that
 * cannot be converted, yields "{}".
 */
package me.melvolio.melvolioAndroid.module;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 把社交平台返回的用户资料（HashMap）转成JSON文本。
 */
public class JsonUtils {

	/**
	 * 嵌套的Map转成对象，List和数组转成数组；空的或转不了时返回"{}"，不抛出异常
	 */
	public String fromHashMap(HashMap<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return "{}";
		}
		// wrap returns null for a value it cannot convert, so that case also ends in "{}".
		Object json = JSONObject.wrap(map);
		String text = json == null ? null : json.toString();
		return text == null ? "{}" : text;
	}
}
