/*
 * Turns incoming SMS into AppMessage objects from two sources: a broadcast receiver that reads raw
 * PDUs and a content observer that reads the SMS store. It also accepts messages published by the
 * notification listener service it registers itself with. Every non-null message goes through
 * dispatch, which caches it by id and hands only some of them to the subscriber's consumer, and
 * the cache is read back through getAppMessage and getNextAppMessage. Nothing reaches a consumer
 * before subscribe, and unsubscribe does nothing until subscribe has run.
 */
package com.calrovia.android.ble.core.ancs.provider;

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
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.SparseArray;

import com.calrovia.android.ble.core.ancs.app.AppType;
import com.calrovia.android.ble.core.ancs.util.SmsUriUtils;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.application.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.core.util.PermissionUtils;

import io.reactivex.functions.Consumer;

public class SmsProvider implements MessageProvider<AppMessage> {

    private Context context;
    private SmsReceiver receiver;
    private SmsObserver observer;
    private Consumer<AppMessage> consumer;
    /**
     * Keyed by AppMessage id, and entries leave only through getNextAppMessage.
     */
    private SparseArray<AppMessage> messageCache = new SparseArray<>();

    public SmsProvider(){

        receiver = new SmsReceiver();

        // createAppMessage looks its type up in the registry, so building this provider is what
        // makes the registry ready for messages.
        MessageTypeRegistry.init();
    }

    @Override
    public void subscribe(Context context, Consumer<AppMessage> consumer) {
        this.consumer = consumer;
        this.context = context.getApplicationContext();

        DefaultNotificationListenerService.setProvider(this);

        enableReceiver(this.context);

        // 订阅短信回调
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Only senders holding BROADCAST_SMS can deliver to this receiver.
        this.context.registerReceiver(receiver, filter, Manifest.permission.BROADCAST_SMS, null);

        // The observer is created once and reused by later subscribe calls, so its duplicate
        // filter state carries over between them.
        if (observer == null){
            observer = new SmsObserver(this.context);

        }
        try{
            // Without READ_SMS the observer is not registered, which leaves the receiver and the
            // listener service as the only sources, and any failure here is swallowed.
            if (PermissionUtils.checkPermission(context, Manifest.permission.READ_SMS)){
                this.context.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer);
            }
        }catch (Exception e){}
    }

    @Override
    public void unsubscribe() {

        // Returns at once if subscribe never ran, since there is no context to unregister from.
        if (context == null) return;

        consumer = null;

        // Android throws when unregistering a receiver that is not registered, and that exception
        // is ignored here.
        try {
            context.unregisterReceiver(receiver);
            context.getContentResolver().unregisterContentObserver(this.observer);
        }catch (Exception e){
            //ignore
        }
    }

    @Override
    public void publish(AppMessage appMessage) {

        if (appMessage != null){
            dispatch(appMessage);
        }
    }

    private void enableReceiver(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context.getPackageName(), DefaultNotificationListenerService.class.getName());
            // The listener service component is disabled and then re-enabled, both without killing
            // the app, and failures only print a stack trace.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void dispatch(AppMessage message){
        messageCache.put(message.getId(), message);
        // The consumer is called only when the cache holds exactly one message or more than 30.
        // For example, the first message is delivered, the second to thirtieth are only cached,
        // and from the thirty-first on each is delivered. A message whose id is already cached
        // replaces that entry without changing the size.
        if (messageCache.size() == 1 || messageCache.size() > 30){
            try {
                if (consumer != null) {
                    consumer.accept(message);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public AppMessage getAppMessage(int id){
        return messageCache.get(id);
    }


    /**
     * Drops the given id and looks only at id + 1, so a gap in ids yields null.
     */
    public AppMessage getNextAppMessage(int id){
        messageCache.remove(id);
        return messageCache.get(id + 1);
    }

    public class SmsReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            AppMessage appMessage = parseSms(intent);

            // 发布通知
            SmsProvider.this.publish(appMessage);

        }

        /**
         * Bodies from the first sender's PDUs are joined in order, under that sender's address.
         */
        private AppMessage parseSms(Intent intent){

            AppMessage appMessage = null;
            String from = null;
            String content = "";

            Object[] pdus = (Object[]) intent.getExtras().get("pdus");

            // The message is rebuilt from the text so far on each pass, and only the last build is
            // returned. With no PDUs the result stays null, which publish ignores.
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);

                String phone = sms.getOriginatingAddress();
                if (from != null) {
                    if (from.equals(phone)) {
                        content = content + sms.getMessageBody();
                    }
                } else {
                    from = phone;
                    content = sms.getMessageBody();
                }

                appMessage = AppType.SMS.createAppMessage(from, content, 0);
            }

            return appMessage;
        }


    }

    public class SmsObserver extends ContentObserver {

        private Context context;
        public boolean isEnableSmsObserver = false;
        private String lastBody = "";
        private String lastAddress = "";
        private long lastDate = 0;


        public SmsObserver(Context context) {
            // A Handler created this way binds to the looper of the thread that builds the
            // observer, so onChange runs on that thread.
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            AppMessage appMessage = null;

            appMessage = makeMessage(context, uri);

            if (appMessage != null) {

                // 发布通知
                SmsProvider.this.publish(appMessage);
            }
        }

        public AppMessage makeMessage(Context context, Uri uri) {

            AppMessage appMessage = null;

            // The URI must pass the SmsUriUtils format check, otherwise no message is built.
            if (!SmsUriUtils.checkSmsUriFormat(uri)) {
                return appMessage;
            }

            Cursor cursor = null;
            try {

                ContentResolver contentResolver = context.getContentResolver();

                cursor = contentResolver.query(uri, new String[]{"type", "body", "address", "person", "date", "read"}, null, null, "date DESC");
                if (null == cursor) {
                    return appMessage;
                } else if (cursor.getCount() > 1) {
                    cursor.close();
                    return appMessage;
                } else if (cursor.getCount() <= 0) {
                    cursor.close();
                    return appMessage;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return appMessage;
                }
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String person = cursor.getString(cursor.getColumnIndex("person"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int read = cursor.getInt(cursor.getColumnIndex("read"));

                // Type 1 with read 0 selects an unread received message, so sent, draft or
                // already-read rows give null.
                if (1 == type  && 0 == read) {

                    // A row with the same body, address and date as the last accepted one is
                    // treated as a repeat change for the same SMS and skipped.
                    if (lastBody != null && lastBody.equals(body) && lastAddress != null && lastAddress.equals(address) && lastDate == date) {
                        String message = "filter the same sms from >>" + address;
                        cursor.close();
                        return appMessage;
                    }

                    lastBody = body;
                    lastAddress = address;
                    lastDate = date;
                    // The unread count comes from a separate query over the whole SMS store, not
                    // from this row.
                    int unReadCount = countUnreadSms(context);
                    isEnableSmsObserver = true;

                    appMessage = AppType.SMS.createAppMessage(address, body, unReadCount);

                    cursor.close();

                    return appMessage;
                }


                cursor.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
            }
            return appMessage;
        }

    }


    private int countUnreadSms(Context context) {
        // Starts at 1, so when the query returns null the result still counts the new message as
        // one unread.
        int unReadCount = 1;

        Cursor unReadCursor = context.getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and read = 0", null, null);
        if (unReadCursor != null) {
            unReadCount = unReadCursor.getCount();
            unReadCursor.close();
        }

        return unReadCount;
    }

}
