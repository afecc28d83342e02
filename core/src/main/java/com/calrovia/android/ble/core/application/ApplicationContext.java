package com.calrovia.android.ble.core.application;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application context and the parameters given to the manager's init ("appId", "userId",
 * "ctei", "log").
 */
public class ApplicationContext {

    public static Context context;

    private static final Map<String, Object> params = new ConcurrentHashMap<>();

    public static void putParams(String key, Object value) {
        params.put(key, value);
    }

    public static Object getParams(String key) {
        return params.get(key);
    }
}
