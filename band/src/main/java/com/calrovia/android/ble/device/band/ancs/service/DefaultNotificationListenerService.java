/*
 * Receives posted status-bar notifications from Android, maps each one to an AppMessage through
 * MessageRegistry, and hands the messages of enabled types to one static MessageProvider.
 * onNotificationPosted calls makeMessage, which looks up a MessageType first by package name and
 * then by the notification's group, and reads the title and text from the extras bundle.
 * setProvider has to run before notifications arrive; until then, or while the provider is null,
 * messages are built and logged but dropped. The removal, connect and disconnect callbacks only
 * log.
 */
package com.calrovia.android.ble.device.band.ancs.service;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.provider.MessageProvider;
import com.calrovia.android.ble.device.band.ancs.provider.MessageRegistry;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.model.MessageType;

public class DefaultNotificationListenerService extends NotificationListenerService {
    /**
     * Static, so setProvider can reach it without a reference to the service instance the system
     * creates, and every instance shares it.
     */
    private static MessageProvider provider;

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.i(EventType.NOR, "notification remove:"+sbn);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(EventType.NOR, "notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.i(EventType.NOR, "notification listener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (sbn==null){
            return;
        }
        final AppMessage appMessage = makeMessage(sbn);
        Log.i(EventType.APP, "app message:" + appMessage);
        // makeMessage returns null when no enabled type matched, so unmatched notifications stop
        // here after being logged.
        if (appMessage != null && null != appMessage.getMessageType()) {
            if (provider != null)
                provider.publish(appMessage);
        }
    }


    private AppMessage makeMessage(StatusBarNotification sbn){
        // The package name is tried first and the group key only as a fallback, so a registered
        // package wins over a registered group.
        MessageType mt= MessageRegistry.queryMessageType(sbn.getPackageName());
        if (mt==null){
            // 尝试找出命中的消息类型
            mt= MessageRegistry.queryMessageType(sbn.getNotification().getGroup());
        }
        AppMessage msg=null;
        // A type that is found but disabled yields null, just as no match does.
        if (mt!=null &&mt.isEnable()){
            Notification notify = sbn.getNotification();
            Bundle b = notify.extras;
            CharSequence title = b.getCharSequence(Notification.EXTRA_TITLE);
            String titleText= title != null ? title.toString() : null;
            CharSequence body = b.getCharSequence(Notification.EXTRA_TEXT);
            String bodyText= body != null ? body.toString() : null;
            msg= mt.createAppMessage(titleText,bodyText,0);
        }
         return msg;
    }

    public static void setProvider(MessageProvider provider) {
        DefaultNotificationListenerService.provider = provider;
    }

}
