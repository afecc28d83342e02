/*
 * Drives the CavoSmart watch through SdkSession and BleDeviceManager against a GattPeer whose
 * write handler is answer. answer joins the SDK's written chunks into whole packets, records each
 * one in packets as "IDVAL params" or "ACK sid", and replies with whatever replies holds for that
 * IDVAL. packet builds the watch's framed, CRC-carrying replies and splits them into 20-byte
 * notifications. Tests fill replies before triggering a command, start the peer from watch(), bind
 * or reconnect, then compare slices of packets and the decoded objects in sdk.data. The default
 * time zone is saved when the test instance is built and restored in release, because the sync
 * test changes it.
 */
package com.calrovia.android.ble.device.cavosmart;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.device.cavosmart.model.DailyMeasureData;
import com.calrovia.android.ble.device.cavosmart.model.HeartRates;
import com.calrovia.android.ble.device.cavosmart.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.cavosmart.model.SportReport;
import com.calrovia.android.ble.device.cavosmart.model.SyncHistoryFinish;
import com.calrovia.android.ble.device.cavosmart.model.SyncHistoryStart;
import com.calrovia.android.ble.device.cavosmart.model.config.BloodPressureDisplaySwitch;
import com.calrovia.android.ble.device.cavosmart.model.config.Clocks;
import com.calrovia.android.ble.device.cavosmart.model.config.DialPlate;
import com.calrovia.android.ble.device.cavosmart.model.config.HeartRateSwitch;
import com.calrovia.android.ble.device.cavosmart.model.config.Language;
import com.calrovia.android.ble.device.cavosmart.model.config.LongSit;
import com.calrovia.android.ble.device.cavosmart.model.config.Raise;
import com.calrovia.android.ble.device.cavosmart.model.config.SynchronizeData;
import com.calrovia.android.ble.device.cavosmart.model.config.TargetEncourage;
import com.calrovia.android.ble.device.cavosmart.model.config.TemperatureDisplaySwitch;
import com.calrovia.android.ble.device.cavosmart.model.config.TimeFormat;
import com.calrovia.android.ble.device.cavosmart.model.enums.Day;
import com.calrovia.android.ble.device.cavosmart.model.enums.LanguageCode;
import com.calrovia.android.ble.device.cavosmart.model.enums.TemperatureUnit;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The CavoSmart watch (006) through BleDeviceManager against a GATT peer: service
 * 000001FF-3C17-D293-8E48-14FE2E4DA212, writes on FF02, notifications on FF03, packets
 * {@code AB 00 len crc sid | id 00 value plen params}, acks {@code AB 10 00000000 sid}.
 */
@RunWith(RobolectricTestRunner.class)
public class CavoSmartTest {
    private static final String MAC = "C0:FF:EE:00:00:06";
    private static final UUID SERVICE = UUID.fromString("000001FF-3C17-D293-8E48-14FE2E4DA212");
    private static final UUID WRITE = GattPeer.uuid16(0xFF02);
    private static final UUID NOTIFY = GattPeer.uuid16(0xFF03);

    private final SdkSession sdk = new SdkSession();
    /** The SDK's packets as the watch joins them from the written chunks: "IDVAL params" or "ACK sid". */
    private final List<String> packets = new CopyOnWriteArrayList<>();
    /**
     * Bytes written so far for the packet in progress. It is reset after each whole packet or
     * acknowledgement, so a packet split over several writes is seen whole.
     */
    private final ByteArrayOutputStream joining = new ByteArrayOutputStream();
    /** What the watch answers to a packet of the SDK, by "IDVAL". */
    private final Map<String, List<byte[]>> replies = new LinkedHashMap<>();
    private GattPeer watch;
    /**
     * Captured when the test instance is created, before any test sets another default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void release() {
        TimeZone.setDefault(zone);
        sdk.release();
        if (watch != null) {
            watch.close();
        }
    }

    /**
     * Expected login order: 0301 with the user id padded to 32 bytes, the ack of the 0102 reply,
     * 0303 the same way with 0104, then 0210, a 0201 whose four bytes are matched only by pattern,
     * and last the heart-rate setting 050E 0101.
     */
    @Test
    public void bindLogsInWithTheUserIdThenSetsTimeAndHeartRate() {
        bindAndLogin();

        assertTrue(sdk.bindStates.contains(BindState.BIND_SUCCESS));
        assertEquals(MAC, sdk.manager.getBondedDeviceInfo().get(0).getMac());
        // Arrays.copyOf pads the id bytes with zeros up to 32.
        String userId = GattPeer.hex(Arrays.copyOf(SdkSession.USER_ID.getBytes(), 32));
        assertEquals(Arrays.asList("0301 " + userId, "ACK 0102", "0303 " + userId, "ACK 0104", "0210 00000002"),
                packets.subList(0, 5));
        assertTrue(packets.get(5), packets.get(5).matches("0201 [0-9A-F]{8}"));
        assertEquals("050E 0101", packets.get(6));
    }

    @Test
    public void bondedWatchReconnectsAndLogsInWithoutBindReceiver() {
        watch = watch().start();
        // The manager is given the MAC as a known device and addAuthDevice records it as
        // authorised, so the watch connects without the bind receiver.
        sdk.manager.init(RuntimeEnvironment.getApplication(), SdkSession.APP_ID, SdkSession.USER_ID,
                Collections.singletonList(MAC), sdk.data::add);
        PreferenceUtils.addAuthDevice(MAC);

        watch.await("connected", () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        watch.await("heart-rate setup", () -> packets.contains("050E 0101"));
        // The reconnect sends 0303 with the padded user id; 0301 is not checked here.
        assertTrue(packets.contains("0303 " + GattPeer.hex(Arrays.copyOf(SdkSession.USER_ID.getBytes(), 32))));
    }

    @Test
    public void syncDataReachesTheConsumerAndEachPacketIsAcked() {
        bindAndLogin();
        // Daily data, decoded while the phone's clock reads an afternoon hour: slot 30 (07:30), step
        // 1234, calories 12.345, distance 1000, 15-minute values 100, 300, 50. Then the history:
        // start, a heart rate (2024-01-02 10:00, 142 bpm), a run (08:00, 30 min, 3000 steps, 2100 m,
        // 150 kcal), sleep in two packets (20:00 light, 21:00 deep, 23:00 awake), finish. Packets of
        // 21 to 41 bytes: two or three notifications, some ending in one byte.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
                14 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
        // The daily reply: sid 0201, command 05 0C and 17 param bytes, making an inner part of 22
        // bytes and a whole packet of 30, sent as 20 + 10. 04 D2 is the step count 1234 and 03 E8
        // the distance 1000.
        replies.put("050B", packet(0x0201, 5, 0x0C, 30, 0, 0x04, 0xD2, 0, 0x30, 0x39, 0, 0x03, 0xE8,
                0, 0x64, 0, 0x01, 0x2C, 0, 0x32));
        // The history replies use their own sids 0202 to 0207, and the SDK acks each one with that
        // sid. The 08 00 run starts at 01 E0 = 480 minutes, and the heart rate's 02 58 = 600 is
        // 10:00.
        replies.put("0501", concat(packet(0x0202, 5, 0x07),
                packet(0x0203, 5, 0x1B, 0x30, 0x22, 0, 0, 0, 0, 0, 0, 0x02, 0x58, 0, 142),
                packet(0x0204, 5, 0x16, 0x30, 0x22, 0, 1, 0, 0x01, 0xE0, 0, 0, 0, 0, 30, 0, 0, 0, 0,
                        0, 0, 0x0B, 0xB8, 0, 0, 0x08, 0x34, 0, 0, 0, 0x96),
                packet(0x0205, 5, 0x03, 0x30, 0x22, 0, 2, 0x04, 0xB0, 0, 1, 0x04, 0xEC, 0, 2),
                packet(0x0206, 5, 0x03, 0x30, 0x22, 0, 1, 0x05, 0x64, 0, 0),
                packet(0x0207, 5, 0x08)));
        CavoSmart cavoSmart = sdk.manager.getDevice(CavoSmart.class);
        // Packets before this point belong to the login; only the later ones are compared.
        int before = packets.size();

        cavoSmart.syncData(MAC, sync(SynchronizeData.Type.DAILY_MEASURE_DATA));
        watch.await("daily data", () -> !dataOf(DailyMeasureData.class).isEmpty());
        // Waiting for idle after the daily data lets its ack land before the history request,
        // which keeps the order of the compared slice fixed.
        watch.awaitIdle();
        cavoSmart.syncData(MAC, sync(SynchronizeData.Type.HISTORY_DATA));
        watch.await("sleep result", () -> !dataOf(SleepAnalysisResult.class).isEmpty());
        // 051C is the SDK's closing command after the 08 finish packet; waiting for it keeps the
        // slice complete.
        watch.await("finish ack", () -> packets.contains("051C "));

        assertEquals(Arrays.asList("050B ", "ACK 0201", "0501 ", "ACK 0202", "ACK 0203", "ACK 0204", "ACK 0205",
                "ACK 0206", "ACK 0207", "051C "), packets.subList(before, packets.size()));
        List<Class<?>> types = new ArrayList<>();
        for (AbstractMeasureData measureData : sdk.data) {
            types.add(measureData.getClass());
        }
        // SleepAnalysisResult arrives after SyncHistoryFinish, even though both sleep packets came
        // before the finish packet.
        assertEquals(Arrays.asList(DailyMeasureData.class, SyncHistoryStart.class, HeartRates.class, SportReport.class,
                SyncHistoryFinish.class, SleepAnalysisResult.class), types);
        assertEquals(1234, dataOf(DailyMeasureData.class).get(0).getStep());
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(dataOf(DailyMeasureData.class).get(0).getUtc() * 1000L);
        // Slot 30 of 15-minute slots is 450 minutes, which is 07:30 in the zone set above.
        assertEquals(Arrays.asList(7, 30), Arrays.asList(slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE)));
        // The last of the three 15-minute values.
        assertEquals(50, dataOf(DailyMeasureData.class).get(0).getDistanceOf15min());
        assertEquals(Collections.singletonList(142), dataOf(HeartRates.class).get(0).getHeartRates());
        assertEquals(150, dataOf(SportReport.class).get(0).getCalories());
        SleepAnalysisResult sleep = dataOf(SleepAnalysisResult.class).get(0);
        // Sleep times are minutes of the day: 04 B0 = 1200, 04 EC = 1260 and 05 64 = 1380. Light
        // therefore lasts 1260 - 1200 = 60 and deep lasts 1380 - 1260 = 120.
        assertEquals(60, sleep.getLightDuration());
        assertEquals(120, sleep.getDeepDuration());
        List<Integer> depths = new ArrayList<>();
        for (SleepAnalysisResult.SleepStatus status : sleep.getSleepStatuses()) {
            depths.add(status.getDepth());
        }
        // Depths are 1 for light and 2 for deep; the 23:00 entry with depth 0 yields no status.
        assertEquals(Arrays.asList(1, 2), depths);
    }

    @Test
    public void syncDataRefusesAWatchThatIsNotKnown() {
        sdk.start();
        CavoSmart cavoSmart = sdk.manager.getDevice(CavoSmart.class);
        SynchronizeData history = sync(SynchronizeData.Type.HISTORY_DATA);
        // Before any bind the MAC is unknown, and after release it is refused again.
        assertThrows(IllegalStateException.class, () -> cavoSmart.syncData(MAC, history));
        sdk.release();
        assertThrows(IllegalStateException.class, () -> cavoSmart.syncData(MAC, history));
    }

    @Test
    public void eachSettingWritesItsCommandAndBody() {
        bindAndLogin();
        // Insertion order sets the order in which settings are sent. Each value is a regex matched
        // against that setting's packets joined with ", ", which is why Raise lists two.
        Map<AbstractConfig, String> settings = new LinkedHashMap<>();
        BloodPressureDisplaySwitch bloodPressure = new BloodPressureDisplaySwitch();
        bloodPressure.setEnable(true);
        settings.put(bloodPressure, "0525 80000000");
        DialPlate dialPlate = new DialPlate();
        dialPlate.setIndex(3);
        settings.put(dialPlate, "0238 03");
        HeartRateSwitch heartRate = new HeartRateSwitch();
        settings.put(heartRate, "050E 0001");
        Language language = new Language();
        language.setLanguageCode(LanguageCode.CHINESE_TW);
        settings.put(language, "024E 02");
        LongSit longSit = new LongSit();
        longSit.setEnable(true);
        longSit.setDuration((short) 60);
        longSit.setStartHour((short) 9);
        longSit.setEndHour((short) 18);
        longSit.setRepeatDays(Arrays.asList(Day.MONDAY, Day.FRIDAY));
        settings.put(longSit, "0221 000100003C091211");
        Raise raise = new Raise();
        raise.setEnable(true);
        settings.put(raise, "022A 01, 024E 01");
        // A steps target of 8000 writes 0205 with 00001F40, and a calories target of 300 writes
        // 0207 with 012C.
        settings.put(target(1, 8000), "0205 00001F40");
        settings.put(target(2, 300), "0207 012C");
        TemperatureDisplaySwitch temperature = new TemperatureDisplaySwitch();
        temperature.setUnit(TemperatureUnit.values()[1]);
        temperature.setEnable(true);
        settings.put(temperature, "0522 00000005");
        TimeFormat timeFormat = new TimeFormat();
        timeFormat.setType(1);
        // The code holds no time-format command (it sends LONG_SIT's): only the group and body count.
        settings.put(timeFormat, "02[0-9A-F]{2} 01");
        Clocks.Clock clock = new Clocks.Clock();
        clock.setIndex(1);
        clock.setHour(7);
        clock.setMinute(30);
        clock.setRepeatDays(Collections.singletonList(Day.SUNDAY));
        Clocks clocks = new Clocks();
        clocks.setClocks(Collections.singletonList(clock));

        for (Map.Entry<AbstractConfig, String> setting : settings.entrySet()) {
            String written = update(setting.getKey());
            assertTrue(written, written.matches(setting.getValue()));
        }
        String alarm = update(clocks);
        assertEquals("0202 ", alarm.substring(0, 5));
        // The alarm's four bytes pack the hour at bit 12, the minute at bit 6 and the index at bit
        // 3. For 7:30, index 1, that is 28672 + 1920 + 8 = 30600. The mask keeps the low 17 bits,
        // so higher bits are not checked.
        int packed = ByteBuffer.wrap(DataUtils.hexStringToBytes(alarm.substring(5, 13))).getInt();
        assertEquals(7 << 12 | 30 << 6 | 1 << 3, packed & 0x1FFFF);
        // The last byte is the day set, 40 for Sunday only.
        assertEquals("40", alarm.substring(13));
    }

    /** One setting through the manager: SUCCESS, and the packets the watch got. */
    private String update(AbstractConfig config) {
        // Only packets added after this count are returned. Waiting for idle after the status lets
        // packets still in flight, such as Raise's second packet, join the result.
        List<ConfigStatus> status = new CopyOnWriteArrayList<>();
        int before = packets.size();
        sdk.manager.updateConfig(MAC, config, status::add);
        watch.await("status of " + config.getClass().getSimpleName(), () -> !status.isEmpty());
        watch.awaitIdle();
        // Exactly one SUCCESS is required; the simple class name labels the failure.
        assertEquals(config.getClass().getSimpleName(), Collections.singletonList(ConfigStatus.SUCCESS), status);
        return String.join(", ", packets.subList(before, packets.size()));
    }

    /**
     * Binds, then waits for CONNECTED and for the 050E 0101 heart-rate packet that the bind test
     * sees last, then for idle.
     */
    private void bindAndLogin() {
        watch = watch().start();
        sdk.start().bind(watch);
        watch.await("connected", () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        watch.await("heart-rate setup", () -> packets.contains("050E 0101"));
        watch.awaitIdle();
    }

    private GattPeer watch() {
        // The login replies: 03 02 with sid 0102 answers 0301, and 03 04 with sid 0104 answers
        // 0303, both with no params. The peer is returned unstarted.
        replies.put("0301", packet(0x0102, 3, 2));
        replies.put("0303", packet(0x0104, 3, 4));
        return new GattPeer(MAC, "CavoSmart")
                .advertise(SERVICE)
                .characteristic(SERVICE, WRITE, PROPERTY_WRITE)
                .characteristic(SERVICE, NOTIFY, PROPERTY_NOTIFY)
                .deviceInformation("CS-01", "1.0", "2.0")
                .onWrite((uuid, chunk) -> answer(chunk));
    }

    /** Joins the SDK's chunks into packets; a whole packet is recorded and answered. */
    private List<byte[]> answer(byte[] chunk) {
        joining.write(chunk, 0, chunk.length);
        ByteBuffer packet = ByteBuffer.wrap(joining.toByteArray());
        // Bit 0x10 of byte 1 marks an ack from the SDK; its sid is at bytes 6 and 7, after four
        // zero bytes.
        if ((packet.get(1) & 0x10) != 0) {
            packets.add("ACK " + GattPeer.hex(Arrays.copyOfRange(packet.array(), 6, 8)));
            joining.reset();
            return null;
        }
        // Waits until the eight header bytes and the inner length read from bytes 2 and 3 have all
        // arrived; until then the chunk stays buffered and nothing is answered.
        if (packet.limit() < 8 || packet.limit() < 8 + packet.getShort(2)) {
            return null;
        }
        joining.reset();
        // The inner part is id, 00, value and a two-byte params length at offset 11, so that
        // length must equal the inner length minus 5.
        assertEquals(packet.getShort(2) - 5, packet.getShort(11));
        // The id at byte 8 and the value at byte 10 form the reply key, e.g. 03 and 01 give
        // "0301"; params start at byte 13.
        String command = GattPeer.hex(new byte[]{packet.get(8), packet.get(10)});
        packets.add(command + " " + GattPeer.hex(Arrays.copyOfRange(packet.array(), 13, packet.limit())));
        return replies.get(command);
    }

    /** The watch's packet, sent as notifications of 20 bytes. */
    private static List<byte[]> packet(int sid, int id, int value, int... params) {
        // The CRC covers only the inner part (id 00 value plen params); the header is AB 00, inner
        // length, CRC and sid. packet(0x0102, 3, 2) is 8 + 5 = 13 bytes, which fits in one
        // notification.
        ByteBuffer inner = ByteBuffer.allocate(5 + params.length).put((byte) id).put((byte) 0).put((byte) value)
                .putShort((short) params.length);
        for (int param : params) {
            inner.put((byte) param);
        }
        byte[] whole = ByteBuffer.allocate(8 + inner.capacity()).put((byte) 0xAB).put((byte) 0)
                .putShort((short) inner.capacity()).putShort(DataUtils.crc16FromTable(inner.array()))
                .putShort((short) sid).put(inner.array()).array();
        List<byte[]> notifications = new ArrayList<>();
        // Sent as 20-byte slices, so a 41-byte packet goes out as 20 + 20 + 1.
        for (int i = 0; i < whole.length; i += 20) {
            notifications.add(Arrays.copyOfRange(whole, i, Math.min(whole.length, i + 20)));
        }
        return notifications;
    }

    @SafeVarargs
    private static List<byte[]> concat(List<byte[]>... packets) {
        List<byte[]> all = new ArrayList<>();
        for (List<byte[]> packet : packets) {
            all.addAll(packet);
        }
        return all;
    }

    private static SynchronizeData sync(SynchronizeData.Type type) {
        SynchronizeData synchronizeData = new SynchronizeData();
        synchronizeData.setType(type);
        return synchronizeData;
    }

    private static TargetEncourage target(int type, int value) {
        TargetEncourage targetEncourage = new TargetEncourage();
        targetEncourage.setTargetType(type);
        targetEncourage.setTarget(value);
        return targetEncourage;
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> dataOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AbstractMeasureData measureData : sdk.data) {
            if (type.isInstance(measureData)) {
                found.add((T) measureData);
            }
        }
        return found;
    }
}
