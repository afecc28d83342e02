/*
 * Lazily builds one shared manager that holds an SMS provider and a call provider keyed by their
 * classes, and passes subscribe and unsubscribe on to every provider. Message lookups go to the
 * SMS provider's cache. Type registration and enable flags go straight to MessageTypeRegistry,
 * which the SMS provider's constructor initializes when the manager is first built.
 */
package com.calrovia.android.ble.core.ancs;

import android.content.Context;

import com.calrovia.android.ble.core.ancs.model.AncsNotification;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.model.MessageType;
import com.calrovia.android.ble.core.ancs.provider.CallProvider;
import com.calrovia.android.ble.core.ancs.provider.MessageProvider;
import com.calrovia.android.ble.core.ancs.provider.MessageTypeRegistry;
import com.calrovia.android.ble.core.ancs.provider.SmsProvider;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class AncsManager {

    private static AncsManager instance;

    /**
     * Keyed by the exact provider class, so findProvider matches only SmsProvider.class or
     * CallProvider.class and never a supertype.
     */
    private Map<Class<? extends MessageProvider>, MessageProvider> providers = new HashMap<>();


    public static AncsManager getInstance(){
        if (instance == null){
            instance = new AncsManager();
        }

        return instance;
    }

    private AncsManager(){
        providers.put(SmsProvider.class, new SmsProvider());
        providers.put(CallProvider.class, new CallProvider());
    }

    /**
     * A provider that throws while subscribing is skipped, so the remaining providers still
     * receive the consumer.
     */
    public void subscribe(Context context, Consumer<AncsNotification> consumer){

        for (MessageProvider provider: providers.values()){
            try {
                provider.subscribe(context, consumer);
            }catch (Exception e){
                continue;
            }
        }

    }

    public void unsubscribe(){

        for (MessageProvider provider: providers.values()){
            provider.unsubscribe();
        }

    }

    public AppMessage queryAppMessage(int id){

        return ((SmsProvider) getInstance().findProvider(SmsProvider.class)).getAppMessage(id);
    }

    public AppMessage queryNextAppMessage(int id){

        return ((SmsProvider) getInstance().findProvider(SmsProvider.class)).getNextAppMessage(id);
    }

    /**
     * Returns the existing or newly assigned app id for the package, or -1 when the registry gives
     * null, as it does for an empty name or before init has run.
     */
    public int registerMessageType(String packageName){
        MessageType type = MessageTypeRegistry.registerMessageType(packageName);
        if (type != null){
            return type.getAppId();
        }

        return -1;
    }

    public void setAppMessageEnable(int appId, boolean enable){
        MessageTypeRegistry.setMessageTypeEnable(appId, enable);
    }

    public <T extends MessageProvider> T findProvider(Class<? extends MessageProvider> cls){
        return (T) providers.get(cls);
    }
}
