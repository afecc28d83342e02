/*
 * Collects SMS, app-notification and call-state messages from two providers and passes them to one
 * consumer. A single shared instance holds one SmsProvider and one CallProvider, keyed by class.
 * subscribe and unsubscribe pass through to both providers. Queries for stored app messages go to
 * the SmsProvider. Type registration and enable switches go to the static MessageRegistry.
 */
package com.calrovia.android.ble.device.band.ancs;

import android.content.Context;

import com.calrovia.android.ble.device.band.ancs.provider.CallProvider;
import com.calrovia.android.ble.device.band.ancs.provider.MessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.MessageRegistry;
import com.calrovia.android.ble.device.band.ancs.provider.SmsProvider;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;
import com.calrovia.android.ble.device.band.ancs.model.Packet;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class AncsManager {

    private static AncsManager instance;

    private Map<Class<? extends MessageProvider>, MessageProvider> providers = new HashMap<>();

    /**
     * Created lazily on the first call and then reused; the constructor is private, so this is the
     * only way to reach the provider map.
     */
    public static AncsManager getInstance() {
        if (instance == null) {
            instance = new AncsManager();
        }
        return instance;
    }

    private AncsManager() {
        providers.put(SmsProvider.class, new SmsProvider());
        providers.put(CallProvider.class, new CallProvider());
    }

    /**
     * Every provider receives the same consumer. An exception from one provider is swallowed, so
     * the remaining providers still subscribe. The raw provider type lets a Packet consumer reach
     * providers typed on narrower packet classes.
     */
    public void subscribe(Context context, Consumer<Packet> consumer) {
        for(MessageProvider provider : providers.values()) {
            try {
                provider.subscribe(context, consumer);
            }catch (Exception e) {

            }
        }
    }

    public void unsubscribe() {
        for(MessageProvider provider : providers.values()) {
            provider.unsubscribe();
        }
    }

    /**
     * Both queries read the SmsProvider's stored messages, so they find nothing until that
     * provider has published something.
     */
    public AppMessage queryAppMessage(int id){
        return ((SmsProvider) AncsManager.getInstance().findProvider(SmsProvider.class)).getAppMessage(id);
    }

    public AppMessage queryNextAppMessage(int id){
        return ((SmsProvider) AncsManager.getInstance().findProvider(SmsProvider.class)).getNextAppMessage(id);
    }

    /**
     * 注册一个消息类型
     * @param packageName 注册的消息对应的包名
     * @return app id, 用于唯一标识一个消息类型
     */
    public int registerMessageType(String packageName) {
        // -1 is returned when the registry gives null, which happens for an empty package name or
        // before the registry's initialization finishes.
        MessageType type = MessageRegistry.registerMessageType(packageName);
        if(type != null) return type.getAppId();
        else return -1;
    }

    /**
     * 设置app消息的发送与否
     */
    public void setAppMessageEnable(int appId, boolean enable) {
        MessageRegistry.setEnable(appId, enable);
    }

    /**
     * Unchecked cast to the caller's type. Returns null for any class other than SmsProvider or
     * CallProvider, the only keys put in the constructor.
     */
    public <T extends MessageProvider> T findProvider(Class<? extends MessageProvider> clazz) {
        return (T)providers.get(clazz);
    }

}
