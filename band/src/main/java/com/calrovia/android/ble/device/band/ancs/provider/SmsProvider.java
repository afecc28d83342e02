/*
 * Gathers incoming SMS and app notifications as AppMessage objects for one consumer. subscribe
 * connects three sources: DefaultNotificationListenerService, given this provider; an SMS_RECEIVED
 * broadcast receiver; and, when READ_SMS is granted, a content observer on the SMS table. Each
 * source calls publish, which stores the message by id and delivers only some messages at once.
 * The rest wait until getNextAppMessage walks the stored ids one by one. unsubscribe clears the
 * consumer and detaches the receiver and observer.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.SparseArray;

import com.calrovia.android.ble.core.util.PermissionUtils;
import com.calrovia.android.ble.device.band.ancs.type.AppType;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.ancs.telephony.SmsUriChecker;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;

import io.reactivex.functions.Consumer;

/**
 * 短信消息及app来消息提供者
 */
public class SmsProvider implements MessageProvider<AppMessage> {

    private Context context;
    private Consumer<AppMessage> consumer;
    private SmsReceiver receiver;
    private SmsObserver observer;
    /**
     * Keyed by AppMessage id. A message whose id is already present replaces the old one and
     * leaves the size unchanged.
     */
    private SparseArray<AppMessage> messages = new SparseArray<>();

    public SmsProvider() {
        // Created once here, so subscribe and unsubscribe register and unregister the same
        // receiver instance.
        receiver = new SmsReceiver();
    }

    @Override
    public void subscribe(Context context, Consumer<AppMessage> consumer) {
        this.consumer = consumer;
        // The application context is kept, so the registrations are not tied to the lifetime of
        // the caller's context.
        this.context = context.getApplicationContext();

        // 监听app notification
        DefaultNotificationListenerService.setProvider(this);
        refreshReceiverState(this.context);

        //监听短信
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The permission argument limits delivery to broadcasters that hold BROADCAST_SMS.
        this.context.registerReceiver(receiver, filter, Manifest.permission.BROADCAST_SMS, null);
        // The observer is reused across subscriptions, which keeps its duplicate-check fields.
        if (observer == null) {
            observer = new SmsObserver(this.context);
        }
        try {
            // Without READ_SMS the observer is not registered, and SMS arrive only through the
            // receiver; a failed registration is ignored.
            if (PermissionUtils.checkPermission(context, Manifest.permission.READ_SMS))
                this.context.getContentResolver().
                        registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
        } catch (Exception e) {}
    }

    @Override
    public void unsubscribe() {
        // Returns at once if subscribe never ran.
        if (context == null) return;
        // Cleared first, so any later publish still stores its message but delivers nothing.
        consumer = null;
        try {
            context.unregisterReceiver(receiver);
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {}
    }

    @Override
    public void publish(AppMessage message) {
        if(message != null) {
            dispatchMessage(message);
        }
    }

    /**
     * 重新启动NotificationListenerService
     */
    private void refreshReceiverState(Context context)
    {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context.getPackageName(), DefaultNotificationListenerService.class.getName());
            // Disabling and then enabling flips the component's state; DONT_KILL_APP keeps the app
            // process alive across both calls.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchMessage(AppMessage message) {
        messages.put(message.getId(), message);
        // Delivery happens only when this is the sole stored message or when more than 30 are
        // stored. Example: ids 5 and 6 arrive. Message 5 is delivered at size 1, while 6 is only
        // stored at size 2. Message 6 is then reached through getNextAppMessage(5), which removes
        // 5 and returns 6.
        if((messages.size() == 1 || messages.size() > 30) && consumer != null) {
            try{
                consumer.accept(message);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage msg = parseMessage(intent);
            publish(msg);
        }
        /**
         * 根据PDU格式来解析短信.
         */
        @SuppressWarnings("deprecation")
        private AppMessage parseMessage(Intent intent) {
            // A long SMS arrives as several PDUs. Bodies from the first sender's address are
            // concatenated in order, under that address.
            AppMessage message = null;
            Bundle bundle = intent.getExtras();
            // Each element is one raw PDU byte array. An empty array leaves the message null,
            // which publish ignores.
            Object[] pduObjs = (Object[]) bundle.get("pdus");
            String curAddr = null;
            String bodyText = "";
            for (Object pdus : pduObjs) {
                byte[] pdu = (byte[]) pdus;
                SmsMessage smsMessage = SmsMessage.createFromPdu(pdu);
                String address = smsMessage.getOriginatingAddress();
                if (curAddr != null) {
                    if (curAddr.equals(address)) {
                        bodyText = bodyText + smsMessage.getMessageBody();
                    }
                } else {
                    curAddr = address;
                    bodyText = smsMessage.getMessageBody();
                }
                // Rebuilt after every PDU, including skipped ones, so the returned message holds
                // the full concatenated body; the count passed on this path is 0.
                message = AppType.SMS.createAppMessage(curAddr, bodyText, 0);
            }
            return message;
        }
    }

    public class SmsObserver extends ContentObserver {

        private Context context;
        /**
         * Together with lastAddress and lastDate, this records the last message returned, so that
         * a repeated change notification for the same row is dropped.
         */
        private String lastBody = "";
        private String lastAddress = "";
        private long lastDate = 0;

        /**
         * Set true once the observer has produced a message.
         */
        public boolean isEnableSmsObserver = false;

        public SmsObserver(Context context) {
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppMessage msg = makeMessage(context, uri);
            publish(msg);
        }

        public AppMessage makeMessage(Context context, Uri uri) {
            Cursor cursor = null;
            // URIs that SmsUriChecker rejects are ignored before any query is made.
            if (!SmsUriChecker.checkSmsUriFormat(uri)) {
                return null;
            }
            try {
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri,
                        new String[]{"type", "body", "address", "person", "date", "read"},
                        null, null, "date" + " DESC");
                if (null == cursor) {
                    return null;
                }

                // Only a single-row result is turned into a message; a broader result yields null.
                if (cursor.getCount() > 1) {
                    cursor.close();
                    return null;
                }

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String name = cursor.getString(cursor.getColumnIndex("person"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    int read = cursor.getInt(cursor.getColumnIndex("read"));
                    // 收件箱，未读的短信.
                    if (type == 1 && read == 0) {
                        // A change with the same body, address and date as the last returned
                        // message yields null, so one stored SMS is published once even if
                        // onChange fires again.
                        if (null != lastBody && lastBody.equals(body)
                                && null != lastAddress && lastAddress.equals(address)
                                && lastDate == date) {
                            cursor.close();
                            return null;
                        }
                        lastBody = body;
                        lastAddress = address;
                        lastDate = date;
                        // Unlike the broadcast path, which passes 0, this path passes the inbox's
                        // unread total as the count.
                        int unreadCount = queryUnreadCount(context);
                        isEnableSmsObserver = true;
                        cursor.close();
                        return AppType.SMS.createAppMessage(address, body, unreadCount);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
            }
            return null;
        }

        /**
         * 未读短信总数
         */
        private int queryUnreadCount(Context context) {
            Cursor cursor = context.getContentResolver()
                    .query(Telephony.Sms.CONTENT_URI, null, "type = 1" + " and " + "read" + " = 0", null, null);
            // Falls back to 1 when the query returns no cursor.
            int unreadCount = 1;
            if (cursor != null) {
                unreadCount = cursor.getCount();
                cursor.close();
            }
            return unreadCount;
        }
    }

    /**
     * Looks the message up without removing it.
     */
    public AppMessage getAppMessage(int id) {
        return messages.get(id);
    }

    /**
     * Removes the given id and returns the message stored under id + 1, or null. Because ids are
     * walked one at a time, a gap in the ids ends the walk.
     */
    public AppMessage getNextAppMessage(int id) {
        messages.remove(id);
        return messages.get(id + 1);
    }

}
