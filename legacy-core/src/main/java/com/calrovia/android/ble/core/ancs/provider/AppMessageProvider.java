/*
 * Turns incoming SMS into AppMessage objects, hands each one to a single consumer, and keeps the
 * recent ones by id for lookup. subscribe hands this provider to the notification listener
 * service. It also sets up two SMS sources, an SMS_RECEIVED broadcast receiver and a content
 * observer on the SMS store, and both end in publish, which caches and then forwards. The
 * broadcast path builds a message from the intent's PDUs, while the observer path re-reads the
 * changed row and filters it. unsubscribe detaches the receiver and observer and drops the
 * consumer, but the cache is kept.
 */
package com.calrovia.android.ble.core.ancs.provider;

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

import com.calrovia.android.ble.core.ancs.enums.DefaultAppMessageFactory;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.utils.PatternUtil;
import com.calrovia.android.ble.core.application.service.DefaultNotificationListenerService;

import io.reactivex.functions.Consumer;

public class AppMessageProvider implements ANCSMessageProvider<AppMessage> {

    private Context appContext;
    private Consumer<AppMessage> receiver;
    /**
     * Keyed by message id; SparseArray keeps its keys in ascending order, which the eviction in
     * addAppMessageToCache relies on.
     */
    private SparseArray<AppMessage> cache = new SparseArray<>();
    private static final int MAX_CACHE = 300;

    public AppMessageProvider() {
        MessageTypeRegistry.init();
    }

    @Override
    public void subscribe(Context context, Consumer<AppMessage> receiver) {
        this.receiver = receiver;
        // The application context is stored rather than the caller's, and unsubscribe uses this
        // same context to undo the registrations made below.
        this.appContext = context.getApplicationContext();
        DefaultNotificationListenerService.setProvider(this);
        registerNotificationListenerService(appContext);
        IntentFilter intentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        appContext.registerReceiver(smsBroadcastReceiver, intentFilter);
        // The observer is built only once and reused on later subscribe calls.
        if (smsObserver == null) {
            smsObserver = new SmsObserver(appContext);
        }
        // notifyForDescendants is true, so changes to single-message URIs under the SMS content
        // URI reach onChange with that URI.
        appContext.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
    }

    @Override
    public void unsubscribe() {
        // appContext is only set by subscribe, so an unsubscribe before any subscribe does
        // nothing.
        if (appContext == null) {
            return;
        }
        // With the receiver cleared, publish stops forwarding but still caches non-null messages.
        receiver = null;
        appContext.unregisterReceiver(smsBroadcastReceiver);
        appContext.getContentResolver().unregisterContentObserver(smsObserver);
    }

    @Override
    public void publish(AppMessage message) {
        // A null message is not cached but is still passed to the receiver; an exception from the
        // receiver is printed and swallowed so it does not escape into the broadcast or observer
        // callback.
        if (message != null) {
            addAppMessageToCache(message);
        }
        if (receiver != null) {
            try {
                receiver.accept(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerNotificationListenerService(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName serviceComponentName = new ComponentName(context.getPackageName(), DefaultNotificationListenerService.class.getName());
            // The component is set to disabled and then enabled again, each time with
            // DONT_KILL_APP so the change does not stop the app's process; any failure is printed
            // and ignored.
            pm.setComponentEnabledSetting(serviceComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(serviceComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * put replaces an entry with the same id. When the cache holds ids 10 to 309 (300 entries),
     * adding id 310 evicts id 10, while adding id 5 evicts id 5 itself because it is now the
     * lowest key.
     */
    private void addAppMessageToCache(AppMessage appMessage) {
        cache.put(appMessage.getId(), appMessage);
        if (cache.size() > MAX_CACHE) {
            // drop the entry with the lowest id to keep the cache bounded
            cache.removeAt(0);
        }
    }

    /**
     * Returns null for an id that was never published or has been evicted.
     */
    public AppMessage getAppMessage(int id) {
        return cache.get(id);
    }

    /**
     * Created together with the provider, so subscribe and unsubscribe register and unregister the
     * same instance.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver = new SmsBroadcastReceiver();

    public class SmsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            publish(makeMessage(intent));
        }

        /**
         * Reads the intent's "pdus" extra; the first PDU fixes the sender, and later PDUs are
         * appended only when they come from that same address. An empty array skips the loop and
         * returns null. The factory's third argument is 0 here, where the observer path passes the
         * unread count.
         */
        private AppMessage makeMessage(Intent intent) {
            AppMessage message = null;
            Object[] pduses = (Object[]) intent.getExtras().get("pdus");
            SmsMessage sms;
            String content = "";
            String mobile = null;
            String mobileTmp = null;
            for (Object pdus : pduses) {
                byte[] pdusmessage = (byte[]) pdus;
                sms = SmsMessage.createFromPdu(pdusmessage);
                mobileTmp = sms.getOriginatingAddress();
                if (mobile != null) {
                    if (mobile.equals(mobileTmp)) {
                        content += sms.getMessageBody();
                    }
                } else {
                    mobile = mobileTmp;
                    content = sms.getMessageBody();
                }
                // The message is rebuilt for every PDU, so the last one wins. Two PDUs from A with
                // "Hel" and "lo" give A with "Hello". If the last PDU came from B, the message
                // still carries A's address and A's text.
                message = DefaultAppMessageFactory.SMS.createAppMessage(mobile, content, 0);
            }
            return message;
        }
    }

    private SmsObserver smsObserver;

    public class SmsObserver extends ContentObserver {
        private static final String TAG = "SCO";
        private Context context;

        /**
         * Body, number and date of the last message this observer returned; a later change with
         * all three equal is dropped, so repeated notifications for one row are published once.
         */
        private String lastMessage = "";
        private String lastNumber = "";
        private long lastDate = 0L;

        public boolean isEnableSmsObserver = false;

        public SmsObserver(Context context) {
            // Handler() binds to the Looper of the constructing thread, so subscribe must run on a
            // thread that has one, and onChange is delivered there.
            super(new Handler());
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // publish is called with null whenever makeMessage filters the change out.
            publish(makeMessage(context, uri));
        }

        public AppMessage makeMessage(Context context, Uri uri) {
            String msg = null;
            // 读取收件箱中指定id的短信
            if (!PatternUtil.checkSmsUriFormat(uri)) {
                return null;
            }
            Cursor cur = null;
            try {
                ContentResolver cr = context.getContentResolver();
                String[] projection = new String[]{"type", "body", "address",
                        "person", "date", "read"};// 列名
                // A change only yields a message when the URI passes the format check, matches
                // exactly one row, and that row is an unread received SMS not equal to the last
                // one returned.
                cur = cr.query(uri, projection, null, null, "date DESC");

                if (null == cur) {
                    return null;
                }
                // More than one matching row means the URI did not name a single message, so
                // nothing is published.
                if (cur.getCount() > 1) { // 限制只能发送一条信息
                    cur.close();
                    return null;
                }
                if (cur.getCount() > 0 && cur.moveToFirst()) {
                    String number = cur.getString(cur.getColumnIndex("address"));// 手机号
                    cur.getString(cur.getColumnIndex("person"));// 联系人姓名列表
                    String body = cur.getString(cur.getColumnIndex("body"));
                    int type = cur.getInt(cur.getColumnIndex("type"));
                    long date = cur.getLong(cur.getColumnIndex("date"));
                    int read = cur.getInt(cur.getColumnIndex("read")); // 阅读状态

                    // Sent messages, or ones already read, fall through and return null.
                    if (type == 1 && read == 0) {// 1为接收状态
                        if (lastMessage != null && lastMessage.equals(body) && lastNumber != null && lastNumber.equals(number) && lastDate == date) {
                            msg = "filter the same sms from >>" + number;
                            cur.close();
                            return null;
                        }
                        lastMessage = body;
                        lastNumber = number;
                        lastDate = date;
                        // The unread inbox count is taken after the dedup fields are updated; the
                        // new message is included if it is still unread.
                        int newMsgCount = getNewSmsCount(context);
                        isEnableSmsObserver = true;
                        cur.close();
                        return DefaultAppMessageFactory.SMS.createAppMessage(number, body, newMsgCount);
                    }
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cur != null) {
                    cur.close();
                }
                return null;
            }
            return null;
        }

        private int getNewSmsCount(Context context) {
            // Defaults to 1 when the query returns no cursor; otherwise it counts rows with type 1
            // and read 0, so three unread received messages give 3.
            int result = 1;
            Cursor csr = context.getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and read = 0", null, null);
            if (csr != null) {
                result = csr.getCount();
                csr.close();
            }
            return result;
        }
    }

}
