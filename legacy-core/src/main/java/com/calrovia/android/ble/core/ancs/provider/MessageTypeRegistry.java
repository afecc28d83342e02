/*
 * Keeps an in-memory set of MessageType records, loaded from a JSON array stored under one
 * DeviceInfoCache key and written back entry by entry on every change. init must run first,
 * because until then every lookup returns null and every setter does nothing. When the stored
 * array is missing or empty, init seeds one type per AppType entry. Registering an unknown package
 * adds a disabled type with the lowest free id from 12 up.
 */
package com.calrovia.android.ble.core.ancs.provider;

import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.ancs.app.AppType;
import com.calrovia.android.ble.core.ancs.model.MessageType;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTypeRegistry {

    /**
     * init replaces this set wholesale, registerMessageType adds to it, and the enable setters
     * change its elements in place before saving them.
     */
    private static Set<MessageType> messageTypes = new HashSet<>();
    private static boolean initialized = false;

    public static void init(){

        // A parse failure part way through keeps the entries read before it, so the defaults below
        // are seeded only when not even one entry parsed.
        messageTypes = loadMessageTypes();

        // 如果没有配置信息则使用默认的配置选项
        if (messageTypes == null || messageTypes.isEmpty()){
            messageTypes = new HashSet<>();
            Stream.of(AppType.values())
                .forEach(t -> {
                    final MessageType type = t.createMessageType();
                    messageTypes.add(type);
                    saveMessageType(type);
                });
        }

        initialized = true;
    }

    public static MessageType registerMessageType(String packageName){

        // Returns null instead of registering when called before init.
        if (TextUtils.isEmpty(packageName) || !initialized){
            return null;
        }

        MessageType type = queryMessageType(packageName);
        if (type == null){
            // New packages start disabled, and their flag reads true only after
            // setMessageTypeEnable turns it on.
            type = createMessageType(packageName);
            messageTypes.add(type);
            saveMessageType(type);
        }

        return type;
    }

    public static MessageType queryMessageType(String packageName){

        if (TextUtils.isEmpty(packageName) || !initialized){
            return null;
        }

        // Package names compare case-insensitively, so a type stored for com.Example matches
        // com.example.
        MessageType type = Stream.of(messageTypes)
                .filter(t -> packageName.equalsIgnoreCase(t.getPackageName()))
                .findFirst()
                .orElse(null);

        return type;
    }

    public static MessageType queryMessageType(int id){
        if (!initialized){
            return null;
        }

        MessageType type = Stream.of(messageTypes)
                .filter(t -> id == t.getAppId())
                .findFirst()
                .orElse(null);

        return type;
    }

    public static void setMessageTypeEnable(int appId, boolean enable){

        if (!initialized){
            return;
        }

        MessageType type = queryMessageType(appId);
        // Saves only when the flag actually changes, so repeated calls with the same value write
        // nothing.
        if (type != null && type.isEnable() != enable){
            type.setEnable(enable);
            saveMessageType(type);
        }
    }

    public static void setMessageTypeEnable(String packageName, boolean enable){

        if (!initialized){
            return;
        }

        MessageType type = queryMessageType(packageName);
        if (type != null && type.isEnable() != enable){
            type.setEnable(enable);
            saveMessageType(type);
        }
    }

    private static MessageType createMessageType(String packageName){

        MessageType type = new MessageType();
        type.setAppId(nextAppId());
        type.setPackageName(packageName);
        type.setEnable(false);

        return type;
    }

    /**
     * Returns an empty set when nothing is stored, which makes init fall back to the defaults.
     */
    private static Set<MessageType> loadMessageTypes(){

        String messageTypeJson = DeviceInfoCache.getString("message_types");
        if (TextUtils.isEmpty(messageTypeJson)){
            return Collections.emptySet();
        }

        Set<MessageType> types = new HashSet<>();

        try {
            JSONArray values = new JSONArray(messageTypeJson);
            for (int i=0;i<values.length();i++){
                JSONObject object = values.getJSONObject(i);
                MessageType type = MessageType.parseFromJsonObject(object);
                types.add(type);
            }
        }catch (Exception e){
            Logger.e(e, "parse json fail");
        }

        return types;

    }

    private static void saveMessageType(MessageType msgType) {

        if (msgType == null) {
            return;
        }
        // Reads the stored array fresh on each call, defaulting to an empty array, so every save
        // rewrites the whole list.
        String messageTypeJson = DeviceInfoCache.getString("message_types", "[]");

        try {

            boolean found = false;
            JSONArray array = new JSONArray(messageTypeJson);
            for (int i=0;i<array.length();i++){
                JSONObject object = array.getJSONObject(i);
                MessageType type = MessageType.parseFromJsonObject(object);
                // Matching uses MessageType.equals, every matching slot is overwritten with the
                // new JSON, and the type is appended only when nothing matched.
                if (type.equals(msgType)){
                    array.put(i, msgType.toJsonObject());

                    found = true;
                }
            }

            if (!found){
                array.put(msgType.toJsonObject());
            }

            DeviceInfoCache.putString("message_types", array.toString());

        }catch (Exception e){
            Logger.e("parse json fail");
        }
    }

    private static int nextAppId(){

        // Scans candidate ids upward from 12 and takes the first one no loaded type uses. With 12
        // and 13 taken it returns 14, and with no free id it returns -1.
        int id = Stream.range(12, 65532)
                .filter(v -> Stream.of(messageTypes)
                        .filter(t -> v == t.getAppId())
                        .findFirst()
                        .orElse(null) == null)
                .findFirst()
                .orElse(-1);

        return id;

    }
}
