package com.calrovia.android.ble.device.band.ancs;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.device.band.ancs.provider.SmsProvider;
import com.calrovia.android.ble.device.band.ancs.service.DefaultNotificationListenerService;
import com.calrovia.android.ble.device.band.ancs.type.AppType;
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
    private static final String CALLER = "13800000000";
    private static final String STRANGER = "10086";

    private final SdkSession sdk = new SdkSession();
    private GattPeer band;

    @Before
    public void bandManifest() {
        installManifest("003_band/src/main/AndroidManifest.xml");
    }

    @After
    public void release() {
        sdk.release();
        if (band != null) {
            band.close();
        }
        smsCache().clear();
    }

    @Test
    public void notificationOfAnEnabledAppReachesTheBand() {
        connectBand();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName listener = new ComponentName(app, DefaultNotificationListenerService.class);
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        assertEquals(listener.getClassName(), declared.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declared.serviceInfo.permission);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(listener));

        AncsManager.getInstance().setAppMessageEnable(AppType.WECHAT.getAppId(), true);
        post("com.tencent.mm", "家人群", "[3条]妈妈: 晚上回家吃饭吗");

        String message = awaitMessage(0);
        assertEquals(appMessage(1, 3, messageId(message), "妈妈"), message);
    }

    // ---------------------------------------------------------------- the band stand-in

    /** The band with its ANCS service, bound as an app binds it; returns once the SDK subscribed to FCC7. */
    private void connectBand() {
        UUID protocol = GattPeer.uuid16(0xA500);
        UUID ancs = GattPeer.uuid16(0xFCC0);
        band = new GattPeer(MAC, "Band")
                .advertise(protocol)
                .manufacturerData(0x0001, (byte) 0x05)
                .characteristic(protocol, GattPeer.uuid16(0xA502), PROPERTY_WRITE)
                .characteristic(protocol, GattPeer.uuid16(0xA503), PROPERTY_NOTIFY)
                .characteristic(protocol, GattPeer.uuid16(0xA501), PROPERTY_INDICATE)
                .characteristic(ancs, ANCS_WRITE, PROPERTY_WRITE)
                .characteristic(ancs, ANCS_NOTIFY, PROPERTY_NOTIFY)
                .characteristic(ancs, GattPeer.uuid16(0xFCC8), PROPERTY_READ, new byte[]{0, 0, 0, 0, 0, 0, 1, 0x0F, 0x3C})
                .deviceInformation("B405", "1.0", "V60")
                .start();
        sdk.start().bind(band);
        band.await("subscriptions", () -> {
            Peripheral peripheral = sdk.manager.getPeripheral(MAC);
            return peripheral.getBluetoothGattAttributes() != null
                    && peripheral.getBluetoothGattAttributes().getWaitForEnables().isEmpty();
        });
    }

    /** The band sends one ANCS frame: index 1, the length after it, the data (whose third byte is the command). */
    private void bandSends(int... data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = 1;
        frame[1] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[2 + i] = (byte) data[i];
        }
        band.notify(ANCS_NOTIFY, frame);
    }

    /** What the SDK wrote on FCC6, put back together, as hex. */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        ByteArrayOutputStream message = null;
        int length = 0;
        for (GattPeer.Write write : band.writes()) {
            if (!write.uuid.equals(ANCS_WRITE)) {
                continue;
            }
            byte[] frame = write.value;
            boolean first = frame[0] == 1;
            if (first) {
                message = new ByteArrayOutputStream();
                length = frame[1] & 0xFF;
            }
            assertTrue("frame without a first frame: " + GattPeer.hex(frame), message != null);
            message.write(frame, first ? 2 : 1, frame.length - (first ? 2 : 1));
            if (message.size() >= length) {
                messages.add(GattPeer.hex(message.toByteArray()));
                message = null;
            }
        }
        return messages;
    }

    private String awaitMessage(int index) {
        band.await("ANCS message " + index, () -> messages().size() > index);
        return messages().get(index);
    }

    // ---------------------------------------------------------------- what the band expects

    /** {@code 04 00 appId(2) unread msgId(4) titleLength(2) title sum(2)}. */
    private static String appMessage(int appId, int unread, String messageId, String title) {
        byte[] bytes = title.getBytes(StandardCharsets.UTF_8);
        return summed(String.format("0400%04X%02X", appId, unread) + messageId + String.format("%04X", bytes.length)
                + GattPeer.hex(bytes));
    }

    /** The message id of an AppMessage as the band got it (hex). */
    private static String messageId(String appMessage) {
        return appMessage.substring(10, 18);
    }

    /** Appends the 16-bit sum of the bytes. */
    private static String summed(String hex) {
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return hex + String.format("%04X", sum & 0xFFFF);
    }

    // ---------------------------------------------------------------- the phone's side

    /** The system hands the listener a notification of the given app. */
    private static void post(String packageName, String title, String text) {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle(title)
                .setContentText(text)
                .build();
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
        AndroidManifest manifest = new AndroidManifest(Paths.get(path), null, null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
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
                filterData.getActions().forEach(filter::addAction);
                packageManager.addIntentFilterForService(new ComponentName(app.getPackageName(), info.name), filter);
            }
        }
    }

    /** SmsProvider's message cache: AncsManager is a process-wide singleton that outlives a test. */
    @SuppressWarnings("unchecked")
    private static SparseArray<Object> smsCache() {
        try {
            Field messages = SmsProvider.class.getDeclaredField("messages");
            messages.setAccessible(true);
            return (SparseArray<Object>) messages.get(AncsManager.getInstance().findProvider(SmsProvider.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
