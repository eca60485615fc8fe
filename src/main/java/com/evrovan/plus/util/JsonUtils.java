/*
 * Wraps one shared Gson instance; fromJson passes its Class on to fromJsonType as a Type. Null or
 * empty input returns null before Gson is reached, and parse exceptions are logged and also give
 * null.
 */
package com.evrovan.plus.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson封装。解析空串或格式错误的内容时返回null
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getCanonicalName();
    private static final Gson gson = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJsonType(json, clazz);
    }

    /**
     * Taking a Type lets callers parse generic shapes such as Response<AuthInfo> through a Gson
     * TypeToken's type.
     */
    public static <T> T fromJsonType(String json, Type type) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.error(TAG, "bad json: " + e.getMessage());
            return null;
        }
    }
}
