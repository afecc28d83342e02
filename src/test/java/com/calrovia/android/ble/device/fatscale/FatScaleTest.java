/*
 * Robolectric tests that drive a simulated A6 scale through the SDK session and check the hex each
 * characteristic receives. startBind builds the GattPeer with the extra Wi-Fi characteristics. Its
 * write handler ACKs each A6 write and has A6Peer.answer reply to commands 0x0001 and 0x0003 with
 * scripted frames. Wi-Fi writes collect in wifiRequest until a whole request has arrived, and the
 * reply stored in wifiAnswers under its command is then notified in 20-byte chunks. A test may
 * replace init before calling bindScale, and release() releases the manager before closing the
 * peer.
 */
package com.calrovia.android.ble.device.fatscale;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static com.calrovia.android.ble.device.A6Peer.bytes;
import static com.calrovia.android.ble.device.A6Peer.frames;
import static com.calrovia.android.ble.device.A6Peer.join;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.device.A6Peer;
import com.calrovia.android.ble.device.fatscale.model.WeightMeasureData;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.stubs.GattPeer;
import com.calrovia.android.ble.stubs.SdkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fat scale (007, A6 protocol) through BleDeviceManager and FatScale against a GATT peer:
 * service A602, A6 frames on A624/A620 with ACKs on A622/A625, Wi-Fi PDUs on BBB0/BBB1.
 */
@RunWith(RobolectricTestRunner.class)
public class FatScaleTest {
    /**
     * Key for the server stub's device id and for every manager lookup; the unknown-device checks
     * use a different final byte.
     */
    private static final String MAC = "C0:FF:EE:00:07:01";
    private static final UUID SERVICE = GattPeer.uuid16(0xA602);
    private static final UUID WIFI_TX = GattPeer.uuid16(0xBBB0);
    private static final UUID WIFI_RX = GattPeer.uuid16(0xBBB1);
    /**
     * Its hex 112233445566 is what the expected config PDUs contain.
     */
    private static final byte[] BSSID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private final SdkSession sdk = new SdkSession();
    private final BleDeviceManager manager = sdk.manager;
    private final List<AbstractMeasureData> data = sdk.data;
    private final List<BindState> bindStates = sdk.bindStates;
    /**
     * Holds the scripted Wi-Fi replies, keyed by the request's first two bytes read little-endian.
     * The test body fills it and answerWifi reads it.
     */
    private final Map<Integer, byte[]> wifiAnswers = new ConcurrentHashMap<>();
    /**
     * Holds the chunks of the Wi-Fi request received so far; answerWifi clears it after each whole
     * request.
     */
    private byte[] wifiRequest = new byte[0];
    /** The scale's init request after the bind: flags 39, MTU 185. */
    private List<byte[]> init = frames(0x00, 0x09, 0x39, 0x00, 0xB9);
    /**
     * Stays null until startBind runs, which is why release() checks it.
     */
    private GattPeer scale;

    @Before
    public void startServer() {
        SdkServerStub.start();
        // Reset after start, so state from an earlier test, such as the service-down flag, does
        // not carry over.
        SdkServerStub.reset();
    }

    @After
    public void release() {
        // The manager is released before the peer closes, so teardown does not start from a link
        // dropped by the peer.
        manager.releaseResource();
        if (scale != null) {
            scale.close();
        }
    }

    @Test
    public void bindRegistersDeviceIdAuthsBindsAndAnswersInit() {
        bindScale();

        // The stub assigns this id when the bind registers the device, and the first A6 write must
        // carry it.
        String id = SdkServerStub.deviceIdOf(MAC);
        List<String> sent = scale.writesTo(A6Peer.WRITE);
        // The second byte of each write counts the bytes after it: in 100400030101, 04 covers 00
        // 03 01 01. Write 2 is command 0x0003, which draws the scripted init.
        assertEquals("10090001" + id + "01", sent.get(0));
        assertEquals("100B000801" + "010203040506" + "01" + "02", sent.get(1));
        assertEquals("100400030101", sent.get(2));
        // The init response contains the current time, so it is parsed instead of compared as a
        // string.
        assertInitResponse(sent.get(3));
        assertEquals("100448010101", sent.get(4));
        assertEquals(5, sent.size());
        assertEquals(Collections.singletonList(BindState.BIND_SUCCESS), bindStates);
        assertEquals(MAC, manager.getBondedDeviceInfo().get(0).getMac());
        assertEquals(1, manager.getPeripheral(MAC).getDeviceInfo().getRegisterStatus());
        // Each of the scale's packets (00 02, 00 07, 00 04, 00 09) is ACKed unsplit; its own ACKs on A625 are not.
        assertEquals(Collections.nCopies(4, "000101"), scale.writesTo(A6Peer.ACK));
    }

    @Test
    public void unreachableDeviceIdServiceFailsTheBind() {
        // With the id service down the bind stops before any A6 frame is written, as the last
        // assertion checks.
        SdkServerStub.setDeviceIdServiceDown(true);
        startBind();

        scale.await("bind failed", () -> bindStates.contains(BindState.WRITE_DEVICE_ID_FAILED));
        scale.await("link dropped", () -> !scale.isConnected());
        assertNull(SdkServerStub.deviceIdOf(MAC));
        assertTrue(scale.writesTo(A6Peer.WRITE).isEmpty());
    }

    @Test
    public void weightFramesReachTheConsumer() {
        bindScale();
        // 65.50 kg, user 3, utc, 2024-05-17 08:30:00, resistance 500, heart rate 72: two frames with CRC-32.
        List<byte[]> first = frames(0x48, 0x02, 0, 0, 0x00, 0x01, 0x40, 0x2C, 0x19, 0x96, 3, 0x2D, 0x00, 0x00, 0x10,
                0x07, 0xE8, 5, 17, 8, 30, 0, 0x01, 0xF4, 72);
        // The first reading spans two frames, and an ACK notification arrives between them on the
        // other characteristic.
        scale.notify(A6Peer.DATA, first.get(0));
        scale.notify(A6Peer.ACK_NOTIFY, bytes(0, 1, 1)); // the scale's ACK between the frames is not part of them
        scale.notify(A6Peer.DATA, first.get(1));
        // 73.00 kg, user 1, heart rate 80: one frame.
        scale.notify(A6Peer.DATA, frames(0x48, 0x02, 0, 0, 0x00, 0x01, 0x00, 0x04, 0x1C, 0x84, 1, 80).get(0));
        scale.await("two readings", () -> data.size() == 2);

        WeightMeasureData one = (WeightMeasureData) data.get(0);
        assertEquals(65.5, one.getWeight(), 1e-9);
        assertEquals(500, one.getResistance50K(), 0);
        assertEquals(72, one.getHeartRate());
        assertEquals(3, one.getDeviceUserNo());
        // The UTC value is the raw big-endian field 2D 00 00 10 from the first frame.
        assertEquals(0x2D000010, one.getUtc());
        // The date fields are not zero-padded, so 08:30:00 becomes 8:30:0.
        assertEquals("2024-5-17 8:30:0", one.getDate());
        WeightMeasureData two = (WeightMeasureData) data.get(1);
        assertEquals(73.0, two.getWeight(), 1e-9);
        assertEquals(80, two.getHeartRate());
        assertEquals(1, two.getDeviceUserNo());
    }

    @Test
    public void scanWifiGivesOneInfoPerAccessPointFromReassembledReplies() {
        bindScale();
        // home has body 10 + 4 = 14, so 18 bytes; guest has 10 + 9 = 19, so 23 bytes. With the
        // 4-byte trailer that is 45 bytes, notified as 20, 20 and 5.
        byte[] home = accessPoint("home", BSSID, 3, -60, 1);
        byte[] guest = accessPoint("guest-net", bytes(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF), 0, -75, 0);
        // 18 + 23 + 4 bytes sent in notifications of 20: the second reply's header is split.
        wifiAnswers.put(0x0000, concat(home, guest, bytes(0x01, 0x10, 0, 0)));
        List<WifiInfo> infos = new CopyOnWriteArrayList<>();

        // scanWifi writes 00 00 02 00 01 02: command 0x0000, length 2, then a 2-byte body.
        // answerWifi needs 4 + 2 = 6 bytes, so this single write completes the request.
        manager.getDevice(FatScale.class).scanWifi(MAC, infos::add);
        scale.await("two access points", () -> infos.size() == 2);
        // Waiting for idle after the second info shows the 4-byte trailing reply adds no WifiInfo.
        scale.awaitIdle();

        assertEquals(Collections.singletonList("000002000102"), scale.writesTo(WIFI_TX));
        assertEquals(2, infos.size());
        assertEquals("home", infos.get(0).getSsid());
        assertArrayEquals(BSSID, infos.get(0).getBssid());
        assertEquals(3, infos.get(0).getAuthMode());
        assertEquals(-60, infos.get(0).getRssi());
        assertEquals(1, infos.get(0).getApConnected());
        assertEquals("guest-net", infos.get(1).getSsid());
        assertEquals(-75, infos.get(1).getRssi());
    }

    @Test
    public void configStatusAndResetWifiWriteTheirPdusAndReadTheReply() {
        bindScale();
        FatScale fatScale = manager.getDevice(FatScale.class);
        List<WifiConnectState> states = new CopyOnWriteArrayList<>();

        // The last reply byte selects the state: 0 gives CONNECTED here and 1 gives DISCONNECTED
        // below.
        wifiAnswers.put(0x0001, bytes(0x02, 0x10, 1, 0, 0));
        fatScale.configWifi(MAC, "home-net-5G", BSSID, 3, states::add);
        scale.await("connected to wifi", () -> states.size() == 1);
        wifiAnswers.put(0x0001, bytes(0x02, 0x10, 1, 0, 1));
        fatScale.configWifi(MAC, "home-net-5G", BSSID, 3, states::add);
        scale.await("wifi refused", () -> states.size() == 2);
        // The status reply carries the SSID length 4 followed by "home".
        wifiAnswers.put(0x0006, bytes(0x07, 0x10, 6, 0, 0, 4, 'h', 'o', 'm', 'e'));
        fatScale.getWifiConnectStatus(MAC, states::add);
        scale.await("wifi status", () -> states.size() == 3);
        wifiAnswers.put(0x0007, bytes(0x08, 0x10, 0, 0));
        // resetWifi takes no callback, so only its write is checked, after the peer goes idle.
        fatScale.resetWifi(MAC);
        scale.awaitIdle();

        assertEquals(Arrays.asList(WifiConnectState.CONNECTED, WifiConnectState.DISCONNECTED, WifiConnectState.CONNECTED),
                states);
        // 01 00, body length 19, bssid, status, password length and text: 23 bytes in writes of 20 and 3.
        String config = "01001300" + "112233445566" + "03" + "0B" + GattPeer.hex("home-net-5G".getBytes());
        // Each config arrives in the same two chunks; status and reset write bare 4-byte headers
        // with body length 0.
        assertEquals(Arrays.asList(config.substring(0, 40), config.substring(40), config.substring(0, 40),
                config.substring(40), "06000000", "07000000"), scale.writesTo(WIFI_TX));

        List<Object> unknown = new ArrayList<>();
        // Nothing is awaited, because for an unknown MAC the callbacks are asserted right after
        // the calls: null for the scan, UNKNOWN for the other two.
        fatScale.scanWifi("C0:FF:EE:00:07:99", unknown::add);
        fatScale.configWifi("C0:FF:EE:00:07:99", "x", BSSID, 3, unknown::add);
        fatScale.getWifiConnectStatus("C0:FF:EE:00:07:99", unknown::add);
        assertEquals(Arrays.asList(null, WifiConnectState.UNKNOWN, WifiConnectState.UNKNOWN), unknown);
    }

    @Test
    public void initAskingASupervisionTimeoutAbove255IsAnsweredAndTheScaleConnects() {
        // Flags 3D: MTU 185, supervision timeout 400 (01 90), then UTC, time zone and time stamp.
        init = frames(0x00, 0x09, 0x3D, 0x00, 0xB9, 0x01, 0x90);
        // The longer init moves the timeout into write 3, whose length byte becomes 11 (17).
        bindScale();

        List<String> sent = scale.writesTo(A6Peer.WRITE);
        // 00 0A, flags, one byte each for MTU and timeout, UTC (4), time zone, time stamp (7): 17 bytes.
        assertTrue(sent.get(3), sent.get(3).startsWith("1011000A3D14") && sent.get(3).length() == 2 * (2 + 17));
        assertEquals("100448010101", sent.get(4));
    }

    @Test
    public void configWifiSendsANonAsciiPasswordWithItsEncodedLength() {
        bindScale();
        List<WifiConnectState> states = new CopyOnWriteArrayList<>();
        wifiAnswers.put(0x0001, bytes(0x02, 0x10, 1, 0, 0));
        String password = "caf\u00e9";
        // The length byte comes from the encoded byte count, not from the four characters of the
        // string.
        byte[] encoded = password.getBytes();

        manager.getDevice(FatScale.class).configWifi(MAC, password, BSSID, 3, states::add);
        scale.await("connected to wifi", () -> states.size() == 1);

        assertEquals(Collections.singletonList(WifiConnectState.CONNECTED), states);
        // The body is 8 + n bytes: BSSID 6, auth mode 1, length 1, then the password. For
        // "home-net-5G" that is 8 + 11 = 19 = 0x13, as in the other config test.
        assertEquals(Collections.singletonList(GattPeer.hex(bytes(0x01, 0x00, 8 + encoded.length, 0)) + "112233445566" + "03"
                + GattPeer.hex(bytes(encoded.length)) + GattPeer.hex(encoded)), scale.writesTo(WIFI_TX));
    }

    /** Binds a new scale; it answers the id with 00 02 and its auth, the bind notice with the result and its init. */
    private void bindScale() {
        startBind();
        // CONNECTED alone is not enough; awaitIdle also lets the last init write and ACKs land
        // before the assertions.
        scale.await("connected", () -> manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        scale.awaitIdle();
    }

    private void startBind() {
        // The peer serves the A6 characteristics under A602 plus the Wi-Fi write and notify pair.
        scale = A6Peer.device(MAC, "FatScale-A6", SERVICE)
                .characteristic(SERVICE, WIFI_TX, PROPERTY_WRITE)
                .characteristic(SERVICE, WIFI_RX, PROPERTY_NOTIFY);
        scale.onWrite((uuid, value) -> {
            // Wi-Fi writes get no direct reply; answerWifi notifies the answer itself.
            if (uuid.equals(WIFI_TX)) {
                answerWifi(value);
                return null;
            }
            // Writes on other characteristics, such as the ACK characteristic, get neither an ACK
            // nor a reply.
            if (!uuid.equals(A6Peer.WRITE)) {
                return null;
            }
            // Each A6 write is ACKed with 00 01 01 before any reply, which gives the four ACKs
            // checked in the bind test.
            scale.notify(A6Peer.ACK_NOTIFY, bytes(0, 1, 1));
            // 0x0001 is answered with 00 02 and the auth, 0x0003 with 00 04 and the current init.
            return A6Peer.answer(value, 0x0001, join(frames(0x00, 0x02, 0), A6Peer.auth()),
                    0x0003, join(frames(0x00, 0x04, 1), init));
        }).start();
        sdk.start().bind(scale);
    }

    /** The scale's Wi-Fi side: a whole request (cmd, length, body; little-endian) is answered in notifications of 20. */
    private void answerWifi(byte[] chunk) {
        wifiRequest = concat(wifiRequest, chunk);
        // Waits until 4 header bytes plus the little-endian body length have arrived; the first
        // chunk must contain the whole header.
        if (wifiRequest.length < 4 + ((wifiRequest[2] & 0xFF) | (wifiRequest[3] & 0xFF) << 8)) {
            return;
        }
        // A reply must be scripted for every command written, since it is used without a check.
        byte[] answer = wifiAnswers.get((wifiRequest[0] & 0xFF) | (wifiRequest[1] & 0xFF) << 8);
        // Cleared before notifying, so the next request starts on an empty buffer.
        wifiRequest = new byte[0];
        // A 23-byte answer goes out as 20 and 3; the scan answer goes out as 20, 20 and 5.
        for (int i = 0; i < answer.length; i += 20) {
            scale.notify(WIFI_RX, Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
        }
    }

    /** 00 10, body length, then ssid length, ssid, bssid, auth mode, rssi, connected flag. */
    private static byte[] accessPoint(String ssid, byte[] bssid, int authMode, int rssi, int apConnected) {
        // 10 = SSID length byte 1 + BSSID 6 + auth mode, RSSI and flag 3; the SSID is assumed to
        // be one byte per char.
        int body = 10 + ssid.length();
        // The body length is written as low byte then 0, which holds for bodies up to 255.
        return ByteBuffer.allocate(4 + body).put(bytes(0x00, 0x10, body, 0, ssid.length())).put(ssid.getBytes())
                .put(bssid).put(bytes(authMode, rssi, apConnected)).array();
    }

    /** 00 0A, flags 39, MTU 20, UTC now, time-zone code, yyyy MM dd HH mm ss now. */
    private static void assertInitResponse(String frame) {
        // 10 10 means 16 bytes follow: command 00 0A, flags 39, MTU 14 (20), then 4 + 1 + 7 bytes
        // of time fields.
        assertEquals("1010000A3914", frame.substring(0, 12));
        ByteBuffer fields = ByteBuffer.wrap(A6Peer.bytes(hexToInts(frame.substring(12))));
        // ByteBuffer reads big-endian by default, as the scale writes the UTC.
        long utc = fields.getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - utc) < 30);
        assertEquals(DateUtils.getTimeZone(), fields.get());
        Calendar stamp = Calendar.getInstance();
        // The year is 2 bytes and the month is 1-based, while Calendar months start at 0, hence
        // the -1. The stamp's leftover milliseconds fall inside the 30 s tolerance.
        stamp.set(fields.getShort(), fields.get() - 1, fields.get(), fields.get(), fields.get(), fields.get());
        assertTrue(Math.abs(stamp.getTimeInMillis() / 1000 - utc) < 30);
    }

    private static int[] hexToInts(String hex) {
        int[] values = new int[hex.length() / 2];
        for (int i = 0; i < values.length; i++) {
            // Converts each pair of hex digits to one value; an odd trailing digit would be
            // dropped.
            values[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return values;
    }

    private static byte[] concat(byte[]... parts) {
        // The buffer is sized to the total length of all parts, so array() returns exactly the
        // concatenation.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }
}
