/*
 * Receives system notifications and turns the ones whose app is registered and enabled into
 * AppMessage objects for the band. makeMessage looks up a message type by package name and then by
 * notification group, and fills the message from the title and text extras. Each built message is
 * handed to a MessageProvider held in a static field, so nothing is published until setProvider
 * has been called.
 */
package com.calrovia.android.ble.core.application.service;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.calrovia.android.ble.core.ancs.app.AppType;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.model.MessageType;
import com.calrovia.android.ble.core.ancs.provider.MessageProvider;
import com.calrovia.android.ble.core.ancs.provider.MessageTypeRegistry;
import com.calrovia.android.ble.core.log.Logger;

public class DefaultNotificationListenerService extends NotificationListenerService {

    /**
     * Shared by every instance of the service; while it is null, posted notifications are built
     * and logged but dropped.
     */
    private static MessageProvider provider;

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Logger.i("notification remove:"+sbn);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.i("notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Logger.i("notification listener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if(sbn ==null)return;
        AppMessage message = makeMessage(sbn);

        Logger.i("app message:"+message);
        // Publishes only when a registered, enabled type produced a message and that message
        // carries a type.
        if(message!=null&&null!=message.getMessageType()){
            if(provider!=null){
                provider.publish(message);
            }
        }

    }
    /**
     * Returns null when neither the package name nor the group maps to a type, or when the matched
     * type is disabled.
     */
    private AppMessage makeMessage(StatusBarNotification sbn ){

        //通过包名获取推送标记
        MessageType messageType = MessageTypeRegistry.queryMessageType(sbn.getPackageName());
        if(messageType==null){
            //通过推送的group获取标记
            messageType = MessageTypeRegistry.queryMessageType(sbn.getNotification().getGroup());
        }
        AppMessage appMessage = null;
        if(messageType!=null&&messageType.isEnable()){
            //推送消息的额外参数
            Bundle extras = sbn.getNotification().extras;
            //手环已经匹配消息类型
            AppType appType = AppType.isDefaultMessageType(messageType.getAppId());
            // Types the band already knows are built by their AppType, and anything else becomes a
            // plain AppMessage with the registry type; both paths start the unread count at 0.
            if(appType!=null){
                appMessage = appType.createAppMessage(extraText(extras, "android.title"),extraText(extras, "android.text"),0);
            }else{
                //自定义消息类型;
                appMessage = new AppMessage();
                appMessage.setMessageType(messageType);
                appMessage.setTitle(extraText(extras, "android.title"));
                appMessage.setContent(extraText(extras, "android.text"));
                appMessage.setUnreadCount(0);
            }
        }
        return appMessage;
    }
    /**
     * Returns null when the extra is absent, and converts styled text to a plain String.
     */
    private static String extraText(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }
    public static void setProvider(MessageProvider provider) {
        DefaultNotificationListenerService.provider = provider;
    }
}
