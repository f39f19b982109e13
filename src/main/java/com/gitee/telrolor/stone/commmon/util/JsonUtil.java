package com.gitee.telrolor.stone.commmon.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

// Written here in place of the maker's stone library, which is not fetched: only what gatewayWeb calls.
public class JsonUtil {
	/**
	 * Gson instances are thread-safe, so one shared instance serves every caller.
	 */
	private static final Gson GSON = new Gson();

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	/**
	 * Under default Gson, JSON numbers come back as Double, so read them through Number.
	 */
	public static Map<String, Object> json2Map(String json) {
		return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
	}
}
