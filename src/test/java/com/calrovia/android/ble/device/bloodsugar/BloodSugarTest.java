/*
 * Drives the blood-sugar meter flow through SdkSession and its BleDeviceManager against a GattPeer
 * whose onWrite handler plays the meter. connect binds the meter and answers the serial, unit and
 * version read-outs; every other test begins with it and may then replace the handler to script
 * one exchange. frame builds a CRC-checked frame and chunks splits it into the 19-byte pieces the
 * peer sends. written rejoins the SDK's chunked writes on CDD2 into one hex string per frame for
 * comparison. Results come back through sdk.data, the manager's DeviceInfo, and statuses for
 * config updates.
 */
package com.calrovia.android.ble.device.bloodsugar;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.bloodsugar.model.BloodSugarMeasureData;
import com.calrovia.android.ble.device.bloodsugar.model.HistoryBloodSugarMeasureData;
import com.calrovia.android.ble.device.bloodsugar.model.State;
import com.calrovia.android.ble.device.bloodsugar.model.config.DisconnectBle;
import com.calrovia.android.ble.device.bloodsugar.model.config.RemoveData;
import com.calrovia.android.ble.device.bloodsugar.model.config.SynchronizeData;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The blood-sugar meter (005) through BleDeviceManager against a GATT peer: advertised service 6958,
 * data service 0003CDD0 with writes on CDD2 and notifications on CDD1, frames
 * {@code 7B 01 10 01 20 id value len(2) body crc(4) 7D} sent in 19-byte chunks both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class BloodSugarTest {
    private static final String MAC = "C0:FF:EE:00:00:05";
    private static final UUID ENTRY = GattPeer.uuid16(0x6958);
    private static final UUID DATA = UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");
    private static final UUID WRITE = UUID.fromString("0003CDD2-0000-1000-8000-00805F9B0131");
    private static final UUID NOTIFY = UUID.fromString("0003CDD1-0000-1000-8000-00805F9B0131");
    /**
     * Sent as ASCII in answer to the 77 read-out, and expected back from DeviceInfo.getSn.
     */
    private static final String SERIAL = "SN1234567890A";
    /** The unit code whose readings the SDK divides by ten. */
    private static final int UNIT = 34;

    private final SdkSession sdk = new SdkSession();
    /**
     * Collects each ConfigStatus from updateConfig in arrival order; the tests await on its size.
     */
    private final List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
    private GattPeer meter;

    @After
    public void release() {
        sdk.release();
        if (meter != null) {
            meter.close();
        }
    }

    /**
     * The three read-outs go out with value 55 and no body, in the order 77, AA, 66. The fourth
     * frame, id 44 with value 66 and a six-byte body, is the clock frame and is matched by prefix
     * only.
     */
    @Test
    public void connectReadsSerialUnitAndVersionThenSetsClock() {
        connect();

        List<String> written = written();
        assertEquals(Arrays.asList(hex(frame(0x77, 0x55)), hex(frame(0xAA, 0x55)), hex(frame(0x66, 0x55))),
                written.subList(0, 3));
        assertTrue(written.get(3), written.get(3).startsWith("7B0110012044660006"));
        DeviceInfo info = sdk.manager.getPeripheral(MAC).getDeviceInfo();
        assertEquals(SERIAL, info.getSn());
        assertEquals(UNIT, info.getUnit());
        assertEquals("V1.02", info.getSoftwareVersion());
    }

    @Test
    public void liveReadingReachesConsumerInMetersUnit() {
        connect();

        // An unsolicited live 12 AA frame, pushed in chunks the way the meter would send it.
        notify(frame(0x12, 0xAA, 0x44, 5, 6, 1, 0));

        meter.await("live reading", () -> !sdk.data.isEmpty());
        BloodSugarMeasureData reading = (BloodSugarMeasureData) sdk.data.get(0);
        // With UNIT 34, the body bytes 5 and 6 are expected as 50.6.
        assertEquals(50.6, reading.getGlucose(), 1e-9);
        assertEquals(State.RESULT, reading.getState());
        assertEquals(1, reading.getSample());
    }

    @Test
    public void historySyncMergesRecordsIntoOne() {
        connect();
        // Replacing the handler drops the read-out answers, which connect no longer needs. Only
        // the 13 request is answered: two DD AA records and a D1 66 finish, each sent in chunks.
        meter.onWrite((uuid, value) -> id(value) != 0x13 ? null : concat(
                chunks(frame(0xDD, 0xAA, 24, 3, 1, 8, 30, 5, 6, 1, 0)),
                chunks(frame(0xDD, 0xAA, 24, 3, 2, 9, 45, 0, 72, 2, 0)),
                chunks(frame(0xD1, 0x66))));
        SynchronizeData sync = new SynchronizeData();
        // A count of 2 makes the request 13 55 with body 02; without a count the SDK writes DD 55
        // instead, as the branch test shows.
        sync.setCount(2);

        sdk.manager.getDevice(BloodSugar.class).syncData(MAC, sync);

        meter.await("history", () -> !sdk.data.isEmpty());
        List<BloodSugarMeasureData> records = ((HistoryBloodSugarMeasureData) sdk.data.get(0)).getList();
        assertEquals(2, records.size());
        assertEquals(50.6, records.get(0).getGlucose(), 1e-9);
        assertEquals(7.2, records.get(1).getGlucose(), 1e-9);
        // After idle the list still holds a single item, so the two records arrived merged and not
        // as two readings.
        meter.awaitIdle();
        assertEquals(1, sdk.data.size());
        List<String> written = written();
        // no acknowledgement for the D1 66 finish notice
        assertEquals(hex(frame(0x13, 0x55, 2)), written.get(written.size() - 1));
    }

    @Test
    public void removeDataAndDisconnectBleSucceed() {
        connect();
        // Any D2 55 write gets D2 66 back; every other write gets nothing.
        meter.onWrite((uuid, value) -> id(value) == 0xD2 && value[6] == 0x55 ? chunks(frame(0xD2, 0x66)) : null);
        RemoveData removeAll = new RemoveData();

        // A RemoveData with no type set writes 55 66 11; type 1 writes 56 66 11 instead.
        sdk.manager.updateConfig(MAC, removeAll, statuses::add);
        meter.await("remove status", () -> statuses.size() == 1);
        sdk.manager.updateConfig(MAC, new DisconnectBle(), statuses::add);
        meter.await("disconnect status", () -> statuses.size() == 2);

        assertEquals(Arrays.asList(ConfigStatus.SUCCESS, ConfigStatus.SUCCESS), statuses);
        // The SDK's write in answer to D2 66 can land after the status, so the test waits for the
        // seventh frame.
        meter.await("acknowledgement of D2 66", () -> written().size() == 7);
        // The three frames after the four connect frames: remove, disconnect, and the SDK's
        // nine-byte answer to D2 66, compared as the raw hex written.
        assertEquals(Arrays.asList(hex(frame(0x55, 0x66, 0x11)), hex(frame(0xD2, 0x55, 0x11)), "7B01100120D2990000"),
                written().subList(4, 7));
    }

    @Test
    public void configBranchesPickTheirCommands() {
        connect();
        SynchronizeData all = new SynchronizeData();
        RemoveData latest = new RemoveData();
        latest.setType(1);

        // A SynchronizeData with no count writes DD 55; the connect handler gives it no reply.
        sdk.manager.getDevice(BloodSugar.class).syncData(MAC, all);
        sdk.manager.updateConfig(MAC, latest, statuses::add);
        meter.await("remove status", () -> statuses.size() == 1);

        assertEquals(Arrays.asList(hex(frame(0xDD, 0x55)), hex(frame(0x56, 0x66, 0x11))), written().subList(4, 6));
        try {
            // A MAC that was never bound makes syncData throw IllegalStateException.
            sdk.manager.getDevice(BloodSugar.class).syncData("C0:FF:EE:00:00:99", all);
            fail("sync with an unknown mac");
        } catch (IllegalStateException expected) {
        }
    }

    /** Binds the meter, which answers the read-out, and waits until it is connected and its clock is set. */
    private void connect() {
        // Advertises 6958 and exposes CDD0 with its write and notify characteristics plus device
        // information; the handler answers only the three read-out commands.
        meter = new GattPeer(MAC, "BloodSugar")
                .advertise(ENTRY)
                .characteristic(DATA, WRITE, PROPERTY_WRITE)
                .characteristic(DATA, NOTIFY, PROPERTY_NOTIFY)
                .deviceInformation("BG-01", "1.0", "2.0")
                .onWrite((uuid, value) -> {
                    switch (id(value)) {
                        case 0x77:
                            return chunks(frame(0x77, 0xAA, SERIAL.getBytes(StandardCharsets.US_ASCII)));
                        case 0xAA:
                            return chunks(frame(0xAA, 0xAA, UNIT));
                        case 0x66:
                            return chunks(frame(0x66, 0xAA, "V1.02".getBytes(StandardCharsets.US_ASCII)));
                        default:
                            return null;
                    }
                })
                .start();
        sdk.start().bind(meter);
        // The fourth write is the clock frame. Waiting for it, then for CONNECTED, then for idle
        // gives every test the same four leading frames.
        meter.await("clock", () -> written().size() == 4);
        meter.await("connected", () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        meter.awaitIdle();
    }

    /** The command id of a written frame's first chunk; -1 for a later chunk. */
    private static int id(byte[] written) {
        // The first chunk of a frame starts 7B 01 10 01 20, so the id sits at index 5 and the
        // value at index 6; a shorter chunk, or one that does not start with 7B, is treated as a
        // continuation.
        return written.length > 5 && written[0] == 0x7B ? written[5] & 0xFF : -1;
    }

    /**
     * Sends the frame as successive 19-byte notifications on CDD1.
     */
    private void notify(byte[] frame) {
        for (byte[] chunk : chunks(frame)) {
            meter.notify(NOTIFY, chunk);
        }
    }

    /** 7B 01 10 01 20 id value len(2) body crc(4) 7D; the CRC-16/MODBUS covers 01 10 01 20 .. body. */
    private static byte[] frame(int id, int value, int... body) {
        // Each int is cut to its low byte, so body values above 255 wrap.
        byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        return frame(id, value, bytes);
    }

    private static byte[] frame(int id, int value, byte[] body) {
        // The covered part is eight bytes (fixed header, id, value, big-endian length) plus the
        // body; for example, frame(0x77, 0x55) covers 01 10 01 20 77 55 00 00.
        ByteBuffer covered = ByteBuffer.allocate(8 + body.length)
                .putInt(0x01100120).put((byte) id).put((byte) value).putShort((short) body.length).put(body);
        // CRC-16/MODBUS: start at FFFF and take eight right shifts per byte, folding in the
        // reflected polynomial A001 whenever the bit shifted out is set.
        int crc = 0xFFFF;
        for (byte b : covered.array()) {
            crc ^= b & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // The 16-bit CRC is stored as a big-endian int, so its first two bytes are 00 00. 7B, the
        // covered part, four CRC bytes and 7D make 14 + body length bytes.
        return ByteBuffer.allocate(14 + body.length).put((byte) 0x7B).put(covered.array()).putInt(crc).put((byte) 0x7D)
                .array();
    }

    /** The frame as the meter sends it: 19-byte notifications. */
    private static List<byte[]> chunks(byte[] frame) {
        List<byte[]> chunks = new ArrayList<>();
        // The serial frame, 14 + 13 = 27 bytes, goes out as 19 + 8; an empty-body frame of 14
        // bytes fits in one chunk.
        for (int i = 0; i < frame.length; i += 19) {
            chunks.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 19)));
        }
        return chunks;
    }

    @SafeVarargs
    private static List<byte[]> concat(List<byte[]>... lists) {
        List<byte[]> all = new ArrayList<>();
        for (List<byte[]> list : lists) {
            all.addAll(list);
        }
        return all;
    }

    private static String hex(byte[] bytes) {
        return GattPeer.hex(bytes);
    }

    /** What the SDK wrote to CDD2, one frame per entry (chunks of one frame joined). */
    private List<String> written() {
        // A value starting with 7B opens a new frame and any other value extends the last one; the
        // very first value is kept even without 7B.
        List<String> frames = new ArrayList<>();
        for (String value : meter.writesTo(WRITE)) {
            if (value.startsWith("7B") || frames.isEmpty()) {
                frames.add(value);
            } else {
                frames.set(frames.size() - 1, frames.get(frames.size() - 1) + value);
            }
        }
        return frames;
    }
}
