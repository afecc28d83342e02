/*
 * Keeps every known message type and a per-app enable flag, backed by two JSON arrays in
 * preferences. The static initializer seeds the set with all AppType constants, adds the stored
 * types and loads the switches, then sets ready. Registering an unknown package creates a type
 * with the lowest free app id, adds it to the set and appends it to the stored array. Setting a
 * switch updates the in-memory array and appends an entry to the stored switch list.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.type.AppType;
import com.calrovia.android.ble.device.band.ancs.model.AppMessageType;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息类型注册表
 */
public class MessageRegistry {

    /**
     * Holds the built-in constants plus every type loaded or registered at runtime; each lookup
     * scans it linearly.
     */
    private static Set<MessageType> registeredTypes = new HashSet<>();
    /**
     * Enable flags per app id. An id that was never set reads as disabled.
     */
    private static SparseBooleanArray switches;
    /**
     * False until the static initializer finishes; the register and query methods return null
     * while it is false.
     */
    private static boolean ready = false;

    static {
        Stream.of(AppType.values()).forEach(type -> registeredTypes.add(type));
        registeredTypes.addAll(loadTypes());
        switches = loadSwitches();
        ready = true;
    }

    /**
     * 注册一个消息类型, 用来接收第三方Provider提供的消息
     */
    public static MessageType registerMessageType(String packageName) {

        if(TextUtils.isEmpty(packageName) || !ready)
            return null;
        // 判断是否已注册过
        MessageType type = queryMessageType(packageName);
        // Only an unknown package gets a new type. Registering the same package again, in any
        // letter case, returns the existing type with its original id.
        if(type == null) {
            type = createType(packageName);
            registeredTypes.add(type);
            saveType(type);
        }
        return type;
    }

    /**
     * 根据包名找到对应的消息类型
     */
    public static MessageType queryMessageType(String packageName) {
        if(TextUtils.isEmpty(packageName) || !ready)
            return null;
        // SMS has a null package name, and equalsIgnoreCase(null) is false, so SMS is never
        // matched here.
        return Stream.of(registeredTypes)
                .filter(type -> packageName.equalsIgnoreCase(type.getPackageName()))
                .findFirst().orElse(null);
    }

    /**
     * 根据appId找到对应的消息类型
     */
    public static MessageType queryMessageType(int appId) {
        if(!ready) return null;
        return Stream.of(registeredTypes)
                .filter(type -> appId == type.getAppId())
                .findFirst().orElse(null);
    }


    // ==================== 消息的switch管理 ==================

    public static void setEnable(int appId, boolean enable) {
        // The in-memory flag changes at once, while the stored list only gains one more entry;
        // loadSwitches shows how repeated entries resolve.
        switches.put(appId, enable);
        saveSwitch(appId, enable);
    }

    public static boolean isEnable(int appId) {
        return switches.get(appId, false);
    }

    
    // ================= 私有方法 ==============
    private static MessageType createType(String packageName) {
        AppMessageType type = new AppMessageType();
        type.setAppId(nextFreeAppId());
        type.setPackageName(packageName);
        return type;
    }

    private static Set<MessageType> loadTypes() {
        String json = PreferenceUtils.getString("message_types");
        // With nothing stored, an immutable empty set is returned; the initializer's addAll only
        // reads it.
        if(TextUtils.isEmpty(json))
            return Collections.emptySet();
        Set<MessageType> set = new HashSet<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                AppMessageType type = new AppMessageType();
                // A missing appId reads as 0, the same id AppType.SMS reports.
                type.setAppId(object.optInt("appId"));
                type.setPackageName(object.optString("packageName"));
                set.add(type);
            }
        }catch (Exception e) {
            // On a parse error, the types read before the failing entry are still returned.
            Log.e(EventType.NOR, "parse json fail:" + e.getMessage());
        }
        return set;
    }

    private static void saveType(MessageType type) {
        if(type == null) return;
        // Appends to the stored array rather than rewriting it, so the preference keeps every
        // registered type in registration order.
        String json = PreferenceUtils.getString("message_types", "[]");
        JSONArray array = null;
        try {
            array = new JSONArray(json);
            JSONObject object = new JSONObject();
            object.put("appId", type.getAppId());
            object.put("packageName", type.getPackageName());
            array.put(object);
            PreferenceUtils.putString("message_types", array.toString());
        } catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail");
        }
    }

    private static int nextFreeAppId() {
        // Scans upward from 12, past the built-in ids 0 to 11, and stops before 0xFFFC, so the
        // three highest AppType ids are never handed out. Returns the first id that no registered
        // type uses, or -1 if all are taken. Example: with the built-ins plus stored ids 12 and
        // 14, the result is 13.
        return Stream.range(12, 0xFFFC)
                .filter(num -> Stream.of(registeredTypes)
                        .filter(type -> num == type.getAppId())
                        .findFirst().orElse(null) == null)
                .findFirst().orElse(-1);
    }

    private static SparseBooleanArray loadSwitches() {
        String json = PreferenceUtils.getString("message_switches");
        if(TextUtils.isEmpty(json)) return new SparseBooleanArray();
        SparseBooleanArray array = new SparseBooleanArray();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // saveSwitch appends, so an id can appear several times, and put overwrites, so
                // the last saved value wins. Example: [{12,true},{12,false}] loads as id 12
                // disabled.
                array.put(object.optInt("appId"), object.optBoolean("enable"));
            }
        }catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail:" + e.getMessage());
        }
        return array;
    }

    private static void saveSwitch(int appId, boolean enable) {
        String json = PreferenceUtils.getString("message_switches", "[]");
        JSONArray array = null;
        try {
            array = new JSONArray(json);
            JSONObject object = new JSONObject();
            object.put("appId", appId);
            object.put("enable", enable);
            array.put(object);
            PreferenceUtils.putString("message_switches", array.toString());
        } catch (Exception e) {
            Log.e(EventType.NOR, "parse json fail");
        }
    }


}
