/*
 * Gathers app notifications and incoming SMS into a cache keyed by message id and forwards
 * selected ones to a single consumer. subscribe stores the consumer, hands this provider to the
 * notification listener service and re-enables that service. It also registers an SMS broadcast
 * receiver and, when READ_SMS is granted, an SMS content observer; both inner classes build
 * messages and call publish. publish caches each non-null message and passes it on only when it is
 * the first entry or the cache holds more than 30. The consumer walks the rest with getAppMessage
 * and getNextAppMessage, which evicts entries as it advances.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.Manifest.permission;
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

import com.calrovia.android.ble.core.utils.PermissionUtil;
import com.calrovia.android.ble.device.band.ancs.enums.DefaultMessageType;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.ancs.utils.PatternUtil;

import io.reactivex.functions.Consumer;

public class AppMessageProvider implements ANCSMessageProvider<AppMessage> {
    /**
     * Keyed by AppMessage id; a message whose id is already present replaces the earlier one.
     */
    private SparseArray<AppMessage> cache = new SparseArray<>();
    private static final int MAX_CACHE = 300;
    private Context appContext;
    private SmsBroadcastReceiver smsBroadcastReceiver = new SmsBroadcastReceiver();
    private SmsObserver smsObserver;
    private Consumer<AppMessage> receiver;

    public AppMessageProvider() {
    }

    @Override
    public void subscribe(Context context, Consumer<AppMessage> receiver) {
        // Set before any registration so that a message arriving during setup already reaches the
        // consumer.
        this.receiver = receiver;
        appContext = context.getApplicationContext();

        DefaultNotificationListenerService.setProvider(this);
        registerNotificationListenerService(appContext);

        // sms

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Only broadcasts from senders holding BROADCAST_SMS are delivered to this receiver.
        appContext.registerReceiver(smsBroadcastReceiver, intentFilter, permission.BROADCAST_SMS, null);
        if (smsObserver == null) {
            smsObserver = new SmsObserver(appContext);
        }
        try {
            // Without READ_SMS the observer is created but not registered, which leaves only the
            // broadcast path; registration errors are swallowed.
            if (PermissionUtil.checkPermission(context, permission.READ_SMS)) {
                appContext.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
            }
        } catch (Exception ex) {

        }

    }

    @Override
    public void unsubscribe() {
        // If subscribe never ran, nothing was registered and there is nothing to undo.
        if (appContext == null) {
            return;
        }
        // Cleared first, so any later publish calls only fill the cache.
        receiver = null;
        try {
            appContext.unregisterReceiver(smsBroadcastReceiver);

            appContext.getContentResolver().unregisterContentObserver(smsObserver);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void publish(AppMessage message) {
        if (message != null) {
            addAppMessageToCache(message);
        }
    }


    private void registerNotificationListenerService(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName serviceComponentName = new ComponentName(context.getPackageName(), DefaultNotificationListenerService.class.getName());
            // Disabling and then re-enabling the listener component makes the system drop and
            // rebind it; DONT_KILL_APP keeps the process running during the change.
            pm.setComponentEnabledSetting(serviceComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(serviceComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addAppMessageToCache(AppMessage appMessage) {

        cache.put(appMessage.getId(), appMessage);

        // Forwards only when this insert left exactly one entry or more than 30. Starting from an
        // empty cache, id 5 is forwarded, then id 6 (size 2) waits in the cache for
        // getNextAppMessage. Exceptions from the consumer are printed, not rethrown.
        if (cache.size() == 1 || cache.size() > 30) {
            if (receiver != null) {
                try {
                    receiver.accept(appMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public AppMessage getAppMessage(int id) {
        return cache.get(id);
    }

    /**
     * Evicts the current entry and returns the one at the next id, or null when that id is absent.
     * With ids 5 and 6 cached, getNextAppMessage(5) leaves only 6 and returns it.
     */
    public AppMessage getNextAppMessage(int currentId) {
        cache.remove(currentId);
        return cache.get(currentId + 1);
    }

    public class SmsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage appMessage = makeMessage(intent);
            publish(appMessage);
        }

        /**
         * Joins multi-part SMS PDUs: the first part sets the sender and body, and later parts from
         * the same sender are appended to the body. The message is rebuilt after each part with
         * that part's sender and the text so far, using an unread count of 0, so the last build is
         * returned. An empty PDU array returns null, which publish ignores.
         */
        private AppMessage makeMessage(Intent intent) {
            AppMessage message = null;
            Object[] pduses = (Object[]) intent.getExtras().get("pdus");
            String content = "";
            String mobile = null;
            String mobileTmp = null;
            for (Object pdus : pduses) {
                byte[] pdusmessage = (byte[]) pdus;
                SmsMessage sms = SmsMessage.createFromPdu(pdusmessage);
                mobileTmp = sms.getOriginatingAddress();
                if (mobile != null) {
                    if (mobile.equals(mobileTmp))
                        content += sms.getMessageBody();
                } else {
                    mobile = mobileTmp;
                    content = sms.getMessageBody();
                }
                message = DefaultMessageType.SMS.createAppMessage(mobileTmp, content, 0);
            }
            return message;
        }
    }

    public class SmsObserver extends ContentObserver {
        private static final String TAG = "SCO";

        private Context context;

        private String lastMessage = "";
        private String lastNumber = "";
        /**
         * Sender, body and date of the last forwarded SMS, compared so that the same row reported
         * again by a later change is skipped.
         */
        private long lastDate = 0;

        public boolean isEnableSmsObserver = false;

        //构造函数

        public SmsObserver(Context context) {
            // A Handler made here binds to the constructing thread's looper, so onChange runs on
            // that thread.
            super(new Handler());
            this.context = context;
        }

        //当监听到信息改变的时候调用该方法

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            AppMessage message = makeMessage(context, uri);
            publish(message);
        }

        public AppMessage makeMessage(Context context, Uri uri) {

            String msg = null;
            if (!PatternUtil.checkSmsUriFormat(uri)) {
                return null;
            }
            try {
                ContentResolver cr = context.getContentResolver();
                Cursor cur = null;

                final String[] projection = new String[]{"type", "body", "address", "person", "date", "read"};
                cur = cr.query(uri, projection, null, null, "date DESC");
                if (null == cur) {
                    return null;
                }
                // A query that returns several rows is not treated as one new message and yields
                // null.
                if (cur.getCount() > 1) {
                    cur.close();
                    return null;
                }
                if (cur.getCount() > 0 && cur.moveToFirst()) {

                    String number = cur.getString(cur.getColumnIndex("address"));//手机号

                    cur.getString(cur.getColumnIndex("person"));//联系人

                    String body = cur.getString(cur.getColumnIndex("body"));

                    int type = cur.getInt(cur.getColumnIndex("type"));

                    long date = cur.getLong(cur.getColumnIndex("date"));
                    int read = cur.getInt(cur.getColumnIndex("read"));
                    // Type 1 is the inbox message type and read 0 marks a message unread, so sent
                    // or already read rows are ignored.
                    if (type == 1 && read == 0) {
                        if (null != lastMessage && lastMessage.equals(body) && null != lastNumber && lastNumber.equals(number) && lastDate == date) {
                            msg = "filter the same sms from >>" + number;
                            cur.close();
                            return null;
                        } else {
                            lastMessage = body;
                            lastNumber = number;
                            lastDate = date;

                            // The unread count is attached to the outgoing message, and the cursor
                            // is closed on each return path.
                            int newMessageCount = getNewSmsCount(context);
                            isEnableSmsObserver = true;
                            cur.close();
                            return DefaultMessageType.SMS.createAppMessage(number, body, newMessageCount);
                        }
                    }
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private int getNewSmsCount(Context context) {
            int result = 1;
            // Counts unread inbox rows across the whole SMS provider; if the query returns null,
            // the count defaults to 1 for the message just seen.
            Cursor csr = context.getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and read = 0", null, null);
            if (csr != null) {
                result = csr.getCount();
                csr.close();
            }
            return result;
        }

    }

}
