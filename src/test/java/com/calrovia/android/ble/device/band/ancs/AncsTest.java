package com.calrovia.android.ble.device.band.ancs;

import static com.calrovia.android.ble.device.band.BandStandIn.hexBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.device.band.BandStandIn;
import com.calrovia.android.ble.device.band.ancs.provider.SmsProvider;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.ancs.type.AppType;
import com.calrovia.android.ble.device.band.model.config.Call;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.manifest.ServiceData;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The band's ANCS part, run from the phone's side: notifications, SMS and calls that Robolectric
 * hands to the SDK reach a connected band on FCC0/FCC6 (frames {@code index, length, data}, then
 * {@code index, data}); the band's requests come back on FCC7.
 */
@RunWith(RobolectricTestRunner.class)
public class AncsTest {
    private static final String MAC = "C0:FF:EE:00:00:A5";
    private static final UUID ANCS_WRITE = GattPeer.uuid16(0xFCC6);
    private static final UUID ANCS_NOTIFY = GattPeer.uuid16(0xFCC7);
    /**
     * Eleven digits, an odd count, so receiveSms pads it with F; STRANGER is odd in length too.
     */
    private static final String CALLER = "13800000000";
    private static final String STRANGER = "10086";

    private final SdkSession sdk = new SdkSession();
    private GattPeer band;

    @Before
    public void bandManifest() {
        // Runs before each test so the notification listener and its permission resolve through
        // the package manager. The path is relative, so it resolves against the test's working
        // directory.
        installManifest("band/src/main/AndroidManifest.xml");
    }

    @After
    public void release() {
        sdk.release();
        if (band != null) {
            band.close();
        }
        // Empties the SMS cache held by the singleton so that each test starts with no cached
        // messages.
        smsCache().clear();
    }

    @Test
    public void notificationOfAnEnabledAppReachesTheBand() {
        connectBand();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName listener = new ComponentName(app, DefaultNotificationListenerService.class);
        // Resolving by the listener interface only works because installManifest copied the
        // service's intent filter actions.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        assertEquals(listener.getClassName(), declared.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declared.serviceInfo.permission);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(listener));

        AncsManager.getInstance().setAppMessageEnable(AppType.WECHAT.getAppId(), true);
        // The expected frame below has app id 1, unread 3 from the "[3条]" prefix, and title "妈妈"
        // (the sender before the colon) rather than the group name.
        post("com.tencent.mm", "家人群", "[3条]妈妈: 晚上回家吃饭吗");

        // The message id is assigned by the SDK, so the expected frame reuses the id the band
        // actually received.
        String message = awaitMessage(0);
        assertEquals(appMessage(1, 3, messageId(message), "妈妈"), message);
    }

    @Test
    public void smsReachesTheBandWithTheContactName() {
        // Registered before the SMS arrives so the PhoneLookup query answers with "张三"; the title
        // then carries the name, not the number.
        contact(CALLER, "张三");
        connectBand();
        receiveSms(CALLER, "明天见");

        String message = awaitMessage(0);
        assertEquals(appMessage(AppType.SMS.getAppId(), 0, messageId(message), "张三"), message);
    }

    @Test
    public void newUnreadSmsRowSeenByTheObserverReachesTheBand() {
        // The SMS observer path reads the SMS provider, which needs READ_SMS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        connectBand();
        Uri row = Uri.parse("content://sms/inbox/7");
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(Arrays.asList("type", "body", "address", "person", "date", "read"));
        inbox.setResults(new Object[][]{{1, "余额不足", STRANGER, null, 1700000000000L, 0}});
        RoboCursor unread = new RoboCursor();
        // Two rows here give an unread count of 2 in the expected frame; "person" is null, so the
        // title is the bare number.
        unread.setResults(new Object[][]{{7}, {8}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(row, inbox);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Uri.parse("content://sms"), unread);
        // Signals a change on the inbox row; the SDK's observer then queries the two cursors set
        // above.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(row, null);

        String message = awaitMessage(0);
        assertEquals(appMessage(AppType.SMS.getAppId(), 2, messageId(message), STRANGER), message);
    }

    @Test
    public void incomingCallGoesToTheBandWhichAnswersOrRejectsIt() {
        connectBand();
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The ringing frame is 01 00 followed by the number's ASCII digits, with summed appending
        // the 16-bit byte sum.
        String ringing = summed("0100" + GattPeer.hex(CALLER.getBytes(StandardCharsets.UTF_8)));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        assertEquals(ringing, awaitMessage(0));
        // A0 01 01 00, then A2 as the one-byte sum A0+01+01+00. The test then moves the call
        // off-hook, as for an answered call.
        bandSends("A0010100A2");
        assertEquals("C0010100C2", awaitMessage(1));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Sent once the call leaves ringing. The IDLE on the next line adds no frame, which the
        // final count of 6 confirms.
        assertEquals("01020003", awaitMessage(2));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        assertEquals(ringing, awaitMessage(3));
        // Differs only in the third byte (02, sum A3). The call then goes straight to IDLE, as for
        // a rejected call, and the SDK again answers C0010100C2 and then 01020003.
        bandSends("A0010200A3");
        assertEquals("C0010100C2", awaitMessage(4));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals("01020003", awaitMessage(5));
        // Waits until the band has no traffic left so that the count below cannot miss a late
        // frame.
        band.awaitIdle();
        assertEquals(6, messages().size());
    }

    @Test
    public void afterReleaseAndANewInitACallRingsTheBandOnce() {
        connectBand();
        // The old session is released and a new one is connected to the same band. A single frame
        // shows that the released session no longer reacts to the call.
        sdk.release();
        BandStandIn.connect(new SdkSession(), band);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        awaitMessage(0);
        band.awaitIdle();
        assertEquals(1, messages().size());
    }

    @Test
    public void bandGetsTitleAndContentThenTheNextCachedMessage() {
        contact(CALLER, "张三");
        connectBand();
        receiveSms(CALLER, "明天见");
        receiveSms(STRANGER, "余额不足");
        String id = messageId(awaitMessage(0));

        // A request for message id with attributes 02 and 03, each followed by a two-byte field.
        // The reply carries each attribute's real UTF-8 length: 0006 for "张三" (two 3-byte
        // characters) and 0009 for "明天见".
        bandSends("A100" + id + "020020" + "030064" + "0000");
        String title = GattPeer.hex("张三".getBytes(StandardCharsets.UTF_8));
        String content = GattPeer.hex("明天见".getBytes(StandardCharsets.UTF_8));
        // The reply's trailing 00 sits outside the 16-bit sum.
        assertEquals(summed("C104" + id + "0101" + "020006" + title + "030009" + content) + "00", awaitMessage(1));
        String next = awaitMessage(2);
        // After the reply, the next cached SMS is offered with the following id, formatted as
        // eight hex digits.
        assertEquals(String.format("%08X", Integer.parseInt(id, 16) + 1), messageId(next));
        assertEquals(appMessage(AppType.SMS.getAppId(), 0, messageId(next), STRANGER), next);
    }

    @Test
    public void aMessageReachesTheBandAfterItRaisedTheMtu() {
        connectBand();
        // This AppMessage is 24 bytes, or 26 with the frame's index and length. A default 23-byte
        // ATT MTU leaves only 20 bytes per write, so the single FCC6 write checked below shows
        // that the raised MTU is used.
        sdk.manager.getPeripheral(MAC).onMtuChanged(null, 100, BluetoothGatt.GATT_SUCCESS);
        receiveSms(CALLER, "明天见");

        String message = awaitMessage(0);
        assertEquals(appMessage(AppType.SMS.getAppId(), 0, messageId(message), CALLER), message);
        assertEquals(1, band.writes().stream().filter(write -> write.uuid.equals(ANCS_WRITE)).count());
    }

    @Test
    public void styledNotificationTextReachesTheBand() {
        connectBand();
        int appId = AncsManager.getInstance().registerMessageType("org.example.chat");
        AncsManager.getInstance().setAppMessageEnable(appId, true);
        SpannableString title = new SpannableString("Ann");
        // The bold span must not leak into the bytes: the title arrives as the plain UTF-8 "Ann".
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        post("org.example.chat", title, "hi");

        String message = awaitMessage(0);
        assertEquals(appMessage(appId, 0, messageId(message), "Ann"), message);
    }

    @Test
    public void onlyASoleCachedMessageOrOneBeyondThirtyIsSent() {
        connectBand();
        for (int i = 1; i <= 32; i++) {
            receiveSms(STRANGER, "第" + i + "条");
        }
        // Waits for three messages, then for silence, so the count proves that no fourth one
        // follows.
        band.await("three messages", () -> messages().size() >= 3);
        band.awaitIdle();
        List<String> messages = messages();
        assertEquals(3, messages.size());
        int first = Integer.parseInt(messageId(messages.get(0)), 16);
        // Only the first SMS, sent when it was the sole cached message, and those past thirty are
        // sent: ids first, first+30 and first+31.
        assertEquals(String.format("%08X", first + 30), messageId(messages.get(1)));
        assertEquals(String.format("%08X", first + 31), messageId(messages.get(2)));
    }

    @Test
    public void anAppIsSentOnlyWhileRegisteredAndEnabled() {
        connectBand();
        // Four posts cover a disabled app, an unregistered app, a registered but disabled app and
        // finally an enabled one; only the last may produce a frame.
        AncsManager.getInstance().setAppMessageEnable(AppType.WECHAT.getAppId(), false);
        post("com.tencent.mm", "妈妈", "晚上回家吃饭吗");
        post("org.example.chat", "Ann", "hi");
        int appId = AncsManager.getInstance().registerMessageType("org.example.chat");
        post("org.example.chat", "Ann", "hi again");
        AncsManager.getInstance().setAppMessageEnable(appId, true);
        post("org.example.chat", "Ann", "still there?");

        String message = awaitMessage(0);
        assertEquals(appMessage(appId, 0, messageId(message), "Ann"), message);
        band.awaitIdle();
        assertEquals(1, messages().size());
    }

    @Test
    public void aCustomAppEnabledByItsCallSettingReachesTheBand() {
        connectBand();
        Call custom = new Call();
        custom.setReminderType(Call.ReminderType.CUSTOM);
        custom.setAppPackageName("org.example.mail");
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        // Statuses arrive asynchronously, so a thread-safe list collects them and the wait below
        // blocks until the band has answered the setting.
        BleDeviceManager.getDefaultManager().updateConfig(MAC, custom, statuses::add);
        band.await("setting result", () -> !statuses.isEmpty());
        post("org.example.mail", "Bob", "lunch?");

        String message = awaitMessage(0);
        // The expected app id is read from the Call object after the update returned, so the test
        // follows whatever id the setting carries.
        assertEquals(appMessage(custom.getAppId(), 0, messageId(message), "Bob"), message);
    }

    @Test
    public void failedDeliveryIsResentAtMostThreeTimes() {
        connectBand();
        receiveSms(STRANGER, "余额不足");
        String message = awaitMessage(0);
        String id = messageId(message);

        // The band reports on the message once with 01, then four times with 00. Only three
        // resends follow, so the list holds four identical copies.
        bandSends(summed("0400" + id + "01"));
        for (int i = 0; i < 4; i++) {
            bandSends("0400" + id + "000000");
        }
        band.await("resends", () -> messages().size() >= 4);
        band.awaitIdle();
        assertEquals(Arrays.asList(message, message, message, message), messages());
    }

    // ---------------------------------------------------------------- the band stand-in

    /** The band stand-in, bound and connected as an app binds it (behind the licence check). */
    private void connectBand() {
        band = BandStandIn.band(MAC, 0x05).start();
        BandStandIn.connect(sdk, band);
    }

    /** The band sends one ANCS frame on FCC7: index 1, the length of the data, the data (command first). */
    private void bandSends(String data) {
        // Wraps data as a single first frame: index 01, then the data length in bytes as one byte.
        // For example, "A0010100A2" goes out as "0105A0010100A2". Data longer than 255 bytes does
        // not fit this length byte.
        band.notify(ANCS_NOTIFY, hexBytes(String.format("01%02X", data.length() / 2) + data));
    }

    /** What the SDK wrote on FCC6, put back together, as hex. */
    private List<String> messages() {
        // Rescans every write each time it is called, so repeated calls from awaitMessage always
        // rebuild the same list.
        List<String> messages = new ArrayList<>();
        ByteArrayOutputStream message = null;
        int length = 0;
        for (GattPeer.Write write : band.writes()) {
            if (!write.uuid.equals(ANCS_WRITE)) {
                continue;
            }
            byte[] frame = write.value;
            // A first byte of 1 starts a message, and its second byte gives the data length. Any
            // other first byte is a continuation whose data starts after the 1-byte index.
            boolean first = frame[0] == 1;
            if (first) {
                message = new ByteArrayOutputStream();
                length = frame[1] & 0xFF;
            }
            // A continuation frame with no open message fails the test instead of being silently
            // dropped.
            assertTrue("frame without a first frame: " + GattPeer.hex(frame), message != null);
            message.write(frame, first ? 2 : 1, frame.length - (first ? 2 : 1));
            // The message closes as soon as the declared length is reached; the next frame must
            // then start a new one.
            if (message.size() >= length) {
                messages.add(GattPeer.hex(message.toByteArray()));
                message = null;
            }
        }
        return messages;
    }

    private String awaitMessage(int index) {
        // Polls until the index-th message exists; index counts from 0 in write order.
        band.await("ANCS message " + index, () -> messages().size() > index);
        return messages().get(index);
    }

    // ---------------------------------------------------------------- what the band expects

    /** {@code 04 00 appId(2) unread msgId(4) titleLength(2) title sum(2)}. */
    private static String appMessage(int appId, int unread, String messageId, String title) {
        // Multi-byte fields are written big-endian in hex. The title length counts UTF-8 bytes, so
        // "张三" gives 0006 and not 0002.
        byte[] bytes = title.getBytes(StandardCharsets.UTF_8);
        return summed(String.format("0400%04X%02X", appId, unread) + messageId + String.format("%04X", bytes.length)
                + GattPeer.hex(bytes));
    }

    /** The message id of an AppMessage as the band got it (hex). */
    private static String messageId(String appMessage) {
        // Hex characters 10 to 17 are bytes 5 to 8: after 04 00 (2 bytes), the app id (2) and the
        // unread count (1) comes the 4-byte id.
        return appMessage.substring(10, 18);
    }

    /** Appends the 16-bit sum of the bytes. */
    private static String summed(String hex) {
        // Adds every byte and keeps the low 16 bits as four hex digits; for example,
        // summed("0400") is "04000004".
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return hex + String.format("%04X", sum & 0xFFFF);
    }

    // ---------------------------------------------------------------- the phone's side

    /** The contacts provider knows the number under this name (the PhoneLookup query answers it). */
    private static void contact(String number, String name) {
        // The cursor answers only the PhoneLookup filter URI for exactly this encoded number;
        // other numbers find no contact.
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        contact.setResults(new Object[][]{{1L, name}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), contact);
    }

    /**
     * The system's SMS_RECEIVED broadcast (its sender holds BROADCAST_SMS) with one SMS-DELIVER PDU:
     * no SMSC, national number, UCS-2 text.
     */
    private static void receiveSms(String from, String body) {
        StringBuilder digits = new StringBuilder();
        // Swaps each digit pair into semi-octets, padding an odd count with F: "10086" becomes
        // "10086F" and then "0180F6".
        String padded = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            digits.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // Fields in order: SMSC length 00, first octet 04, address length in digits, address type
        // 81, the swapped digits, PID 00, DCS 08 for UCS-2, seven timestamp octets, then the user
        // data length. For UCS-2 that length counts bytes, so "明天见" gives 06.
        byte[] pdu = hexBytes(String.format("0004%02X81", from.length()) + digits + "0008" + "52011121000000"
                + String.format("%02X", text.length) + GattPeer.hex(text));
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Serializable) new Object[]{pdu});
        // The broadcast's sender must hold BROADCAST_SMS for the SDK's receiver to get it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Runs the receiver now so that the SMS is handled before the method returns.
        ShadowLooper.idleMainLooper();
    }

    /** The system hands the listener a notification of the given app. */
    private static void post(String packageName, CharSequence title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // Each call sets up a fresh listener instance and calls onNotificationPosted directly, as
        // the system would; the fixed uid 10001 and id 1 are reused for every post.
        DefaultNotificationListenerService listener = Robolectric.setupService(DefaultNotificationListenerService.class);
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /**
     * Robolectric 4.18 builds the app's package from an APK, not from a manifest: without one, this
     * puts what the manifest declares (permissions, services with their intent filters) into the
     * package manager, read with Robolectric's own manifest parser.
     */
    private static void installManifest(String path) {
        // Parses the manifest with Robolectric's parser without resources; the two nulls are the
        // resource and assets directories.
        AndroidManifest manifest = new AndroidManifest(Paths.get(path), null, null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Replaces the requested permissions with those the manifest uses.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                manifest.getUsedPermissions().toArray(new String[0]);
        for (ServiceData service : manifest.getServices()) {
            ServiceInfo info = new ServiceInfo();
            info.packageName = app.getPackageName();
            info.name = service.getName();
            info.permission = service.getPermission();
            info.exported = service.isExported();
            packageManager.addOrUpdateService(info);
            for (IntentFilterData filterData : service.getIntentFilters()) {
                IntentFilter filter = new IntentFilter();
                // Only the actions are copied; categories and data of the manifest's filters are
                // not carried over.
                filterData.getActions().forEach(filter::addAction);
                packageManager.addIntentFilterForService(new ComponentName(app.getPackageName(), info.name), filter);
            }
        }
    }

    /** SmsProvider's message cache: AncsManager is a process-wide singleton that outlives a test. */
    @SuppressWarnings("unchecked")
    private static SparseArray<Object> smsCache() {
        try {
            // Reads the private "messages" field on the provider instance held by AncsManager, so
            // every test clears the cache that the singleton really uses.
            Field messages = SmsProvider.class.getDeclaredField("messages");
            messages.setAccessible(true);
            return (SparseArray<Object>) messages.get(AncsManager.getInstance().findProvider(SmsProvider.class));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test here rather than leaving stale messages
            // behind.
            throw new IllegalStateException(e);
        }
    }
}
