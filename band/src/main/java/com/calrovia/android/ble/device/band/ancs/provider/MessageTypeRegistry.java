/*
 * Keeps the process-wide set of notification message types, each pairing an app id with a package
 * name, plus an on/off switch per app id. Both are mirrored into preferences as JSON arrays under
 * "message_types" and "message_switches". The static initializer seeds the set with the
 * DefaultMessageType constants and the cached custom types, then loads the switches. Lookups and
 * registration return null until it has finished. Registering an unknown package assigns the
 * lowest free app id and appends the new entry to the cache.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.device.band.ancs.enums.DefaultMessageType;
import com.calrovia.android.ble.device.band.ancs.model.CustomMessageType;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTypeRegistry {
    private static Set<MessageType> messageTypes = new HashSet<>();
    private static SparseBooleanArray messageSwitches;
    private static boolean init = false;

    static {
        Stream.of(DefaultMessageType.values()).forEach(defaultMessageType -> messageTypes.add(defaultMessageType));
        messageTypes.addAll(loadMessageTypes());
        messageSwitches = loadSwitches();
        // Set last, so the guards in the public methods pass only once both caches have been
        // loaded.
        init = true;
    }

    /**
     * @description: 注册消息类型
     */
    public static MessageType registerMessageType(String packageName) {
        // Returns null for an empty package name or before initialisation, so callers must handle
        // a null type.
        if (TextUtils.isEmpty(packageName) || !init) {
            return null;
        }
        // The lookup ignores case, so registering "Com.Foo" after "com.foo" returns the existing
        // type instead of adding a second one.
        MessageType result = queryMessageType(packageName);
        if (result == null) {
            result = createMessageType(packageName);
            messageTypes.add(result);
            // The in-memory add above keeps makeAppId from handing out the same id again in this
            // run. Appending to the persisted array brings the type and its id back on the next
            // class load.
            updateMessageType(result);
        }
        return result;
    }

    /**
     * @description: 查询消息类型
     */
    public static MessageType queryMessageType(String packageName) {
        if (TextUtils.isEmpty(packageName) || !init) {
            return null;
        }
        // HashSet iteration order is unspecified, so if two entries share a package name ignoring
        // case, which one is returned is not fixed.
        MessageType messageType = Stream.of(messageTypes)
                .filter(value -> packageName.equalsIgnoreCase(value.getPackageName()))
                .findFirst().orElse(null);
        return messageType;
    }

    /**
     * @description: 查询消息类型
     */
    public static MessageType queryMessageType(int appId) {
        if (!init) {
            return null;
        }
        MessageType messageType = Stream.of(messageTypes)
                .filter(value -> appId == value.getAppId())
                .findFirst().orElse(null);
        return messageType;
    }

    /**
     * @description: 设置通知开关
     */
    public static void setEnable(int appId, boolean enable) {
        // Unlike the lookups, this is not guarded by init. The in-memory value takes effect at
        // once, and updateSwitch then persists it.
        messageSwitches.put(appId, enable);
        updateSwitch(appId, enable);
    }

    /**
     * @description: 查询通知开关
     */
    public static boolean isEnable(int appId) {
        // App ids that were never switched, including unknown ones, read as disabled.
        return messageSwitches.get(appId, false);
    }

    /**
     * @description: 创建消息类型
     */
    private static MessageType createMessageType(String packageName) {
        CustomMessageType messageType = new CustomMessageType();
        // makeAppId yields -1 when no id in its range is free, and that value is stored as is.
        messageType.setAppId(makeAppId());
        messageType.setPackageName(packageName);
        return messageType;
    }


    /**
     * @description: 加载缓存消息
     */
    private static Set<MessageType> loadMessageTypes() {
        String cache = PreferenceUtils.getString("message_types");
        if (TextUtils.isEmpty(cache)) {
            // With no cache an immutable empty set is returned; the initializer only reads it
            // through addAll.
            return Collections.emptySet();
        }
        Set<MessageType> messageTypes = new HashSet<>();
        try {
            JSONArray jsonArray = new JSONArray(cache);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CustomMessageType customMessageType = new CustomMessageType();
                // A missing key gives appId 0 through optInt rather than an error.
                customMessageType.setAppId(jsonObject.optInt("appId"));
                customMessageType.setPackageName(jsonObject.optString("packageName"));
                messageTypes.add(customMessageType);
            }
        } catch (Exception e) {
            // On a parse error the entries read before the failure are still returned.
            Log.e(EventType.NOR, "parse json fail:" + e.getMessage());
        }
        return messageTypes;
    }

    /**
     * @description: 更新缓存消息类型
     */
    private static void updateMessageType(MessageType messageType) {
        if (messageType == null) {
            return;
        }
        // Defaults to an empty array so the first registration starts a fresh list. Each call
        // re-reads and rewrites the whole array.
        String cache = PreferenceUtils.getString("message_types", "[]");
        try {
            JSONArray jsonArray = new JSONArray(cache);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", messageType.getAppId());
            jsonObject.put("packageName", messageType.getPackageName());
            jsonArray.put(jsonObject);
            PreferenceUtils.putString("message_types", jsonArray.toString());
        } catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail");
        }
    }


    /**
     * @description: 生成app序号
     */
    private static int makeAppId() {
        // Scans ids from 12 up to but not including 0xFFFC and returns the first one not used by
        // any registered type, default or custom. For example, with 12 and 13 taken it returns 14,
        // and with every id taken it returns -1. Each candidate rescans the whole set.
        int appId = Stream.range(12, 0xFFFC)
                .filter(value -> Stream.of(messageTypes).filter(messageType -> value == messageType.getAppId()).findFirst().orElse(null) == null)
                .findFirst().orElse(-1);
        return appId;
    }

    /**
     * @description: 加载缓存的message开关
     */
    private static SparseBooleanArray loadSwitches() {
        String cache = PreferenceUtils.getString("message_switches");
        if (TextUtils.isEmpty(cache)) {
            return new SparseBooleanArray();
        }
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        try {
            JSONArray jsonArray = new JSONArray(cache);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A later entry for the same appId overwrites an earlier one in the
                // SparseBooleanArray, so the last stored value wins.
                sparseBooleanArray.put(jsonObject.optInt("appId"), jsonObject.optBoolean("enable"));
            }
        } catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail:" + e.getMessage());
        }
        return sparseBooleanArray;
    }


    /**
     * @description: 更新缓存的message开关
     */
    private static void updateSwitch(int appId, boolean enable) {
        // Appends rather than replaces, so the array grows with every toggle; loadSwitches
        // resolves the duplicates by keeping the last value per appId.
        String cache = PreferenceUtils.getString("message_switches", "[]");
        try {
            JSONArray jsonArray = new JSONArray(cache);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", appId);
            jsonObject.put("enable", enable);
            jsonArray.put(jsonObject);
            PreferenceUtils.putString("message_switches", jsonArray.toString());
        } catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail");
        }
    }
}
