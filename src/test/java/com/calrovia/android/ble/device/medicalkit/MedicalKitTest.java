/*
 * Robolectric tests of the pill box through the SDK session. Each peer comes from pillBox, is
 * recorded in peers and closed after the session is released. A peer's Responder matches the
 * command byte of a written frame, byte 2, to scripted replies through answer, and frame builds
 * those replies with their checksum. The bind chain is check code A3 answered by A4 B0, then 01
 * answered by 02 01, then 03 answered by 04 with the battery level. The tests cover search
 * filtering, binding, records and their ACK, config writes with timeout, and refusals.
 */
package com.calrovia.android.ble.device.medicalkit;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.model.DeviceBroadcastMessage;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.device.medicalkit.model.Medicine;
import com.calrovia.android.ble.device.medicalkit.model.config.MedicineClock;
import com.calrovia.android.ble.device.medicalkit.model.config.MedicineFind;
import com.calrovia.android.ble.device.medicalkit.model.enums.Day;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pill box (008) through BleDeviceManager against a GATT peer: service FF00, writes on FF02,
 * notifications on FF01, frames {@code 07 len cmd body checksum}.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalKitTest {
    private static final String MAC = "C0:FF:EE:00:00:08";
    private static final UUID SERVICE = GattPeer.uuid16(0xFF00);
    private static final UUID WRITE = GattPeer.uuid16(0xFF02);
    private static final UUID NOTIFY = GattPeer.uuid16(0xFF01);
    /** 07 11 A3, the 16-byte zero check code, checksum. */
    private static final String CHECK_CODE = "0711A3" + "00000000000000000000000000000000" + "45";

    private final SdkSession sdk = new SdkSession();
    private final List<GattPeer> peers = new ArrayList<>();
    /**
     * Collects each ConfigStatus passed to updateConfig callbacks, in order.
     */
    private final List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();

    @After
    public void release() {
        sdk.release();
        for (GattPeer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void initLoadsTheKitAndSearchReportsOnlyThePillBox() {
        GattPeer box = pillBox(MAC, bindingBox());
        // Advertises a different service, so the scan sees it but must not report it as a found
        // device.
        GattPeer other = peer(new GattPeer("C0:FF:EE:00:00:99", "Other").advertise(GattPeer.uuid16(0xABCD)));
        sdk.start();
        assertNotNull(sdk.manager.getDevice(MedicalKit.class));

        sdk.find(box);
        // Waits until the other peer has shown up in scan results at least once, so the single
        // result below reflects filtering rather than timing.
        box.await("the other device's advertisement", () -> other.scanResults() > 0);
        box.awaitIdle();
        assertEquals(1, sdk.found.size());
        assertEquals("PillBox", sdk.found.get(0).getDeviceName());

        sdk.manager.stopSearch();
        box.await("the scan stopped", () -> !box.sdkScanning());
    }

    @Test
    public void bindRunsCheckCodeThenBindChain() {
        GattPeer box = pillBox(MAC, bindingBox());
        sdk.start().bind(box);

        box.await("bind success", () -> sdk.bindStates.contains(BindState.BIND_SUCCESS));
        box.await("connected", () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        // 070101F7 is command 01 with no body: 7 + 1 + 1 = 9, and -9 gives F7. 070103F5 is command
        // 03: 7 + 1 + 3 = 11, giving F5.
        assertEquals(Arrays.asList(CHECK_CODE, "070101F7", "070103F5"), box.writesTo(WRITE));
        assertEquals(MAC, sdk.manager.getBondedDeviceInfo().get(0).getMac());
    }

    @Test
    public void boxAnsweringBindWithCancelEndsTheBind() {
        // The check code is accepted, but the bind is answered with 02 02 instead of 02 01.
        GattPeer box = pillBox(MAC, (uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x02)));
        sdk.start().bind(box);

        box.await("canceled by device", () -> sdk.bindStates.contains(BindState.CANCELED_BY_DEVICE));
        box.await("disconnect", () -> !box.isConnected());
        assertFalse(sdk.bindStates.contains(BindState.BIND_SUCCESS));
    }

    @Test
    public void refusedCheckCodeDisconnectsAndFailsTheBind() {
        // A4 01 in place of A4 B0 refuses the check code, so no bind frame follows.
        GattPeer box = pillBox(MAC, (uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0x01)));
        sdk.start().bind(box);

        box.await("bind failed", () -> sdk.bindStates.contains(BindState.FAILED));
        box.await("disconnect", () -> !box.isConnected());
        assertEquals(CHECK_CODE, box.writesTo(WRITE).get(0));
    }

    @Test
    public void recordsReachTheConsumerAndAreAcknowledged() {
        GattPeer box = pillBox(MAC, (uuid, frame) -> {
            // Command 0x0A asks for records, and both record frames are returned for that single
            // write.
            if ((frame[2] & 0xFF) == 0x0A) {
                return Arrays.asList(frame(0x32, 2, 1, 0x5F, 0x00, 0x00, 0x01, 1), frame(0x32, 2, 0, 0x5F, 0x00, 0x00, 0x02, 2));
            }
            // The 04 reply carries 80, which appears below as the battery percentage.
            return answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01), 0x03, frame(0x04, 80));
        });
        sdk.start().bind(box);

        box.await("two medicines", () -> sdk.data.size() == 2);
        // The ACK carries the count 2: 7 + 2 + 0x0B + 2 = 22, and 256 - 22 = 0xEA.
        box.await("the ack", () -> box.writesTo(WRITE).contains("07020B02EA"));
        assertEquals(80, sdk.manager.getPeripheral(MAC).getDeviceInfo().getBattery().getBatteryPercent());
        List<String> written = box.writesTo(WRITE);
        // For write 3 only the prefix and the 16-hex-digit length are fixed: 3 header bytes, 4
        // body bytes and a checksum.
        assertTrue(written.get(3), written.get(3).startsWith("070505") && written.get(3).length() == 16);
        // The record request 0A with no body: 7 + 1 + 10 = 18, and 256 - 18 gives EE.
        assertEquals("07010AEE", written.get(4));
        Medicine first = (Medicine) sdk.data.get(0);
        Medicine second = (Medicine) sdk.data.get(1);
        assertEquals(Arrays.asList(1, 0x5F000001, 2), Arrays.asList(first.getWarehouseIndex(), first.getUtc(), first.getCount()));
        assertEquals(Arrays.asList(2, 0x5F000002), Arrays.asList(second.getWarehouseIndex(), second.getUtc()));
        assertEquals(MAC, first.getDeviceInfo().getMac());
    }

    @Test
    public void moreThan127RecordsAreHandedOutTogetherAndAcknowledgedOnceWithTheirCount() {
        List<byte[]> records = new ArrayList<>();
        for (int i = 1; i <= 130; i++) {
            // Every frame carries 130 as its first body byte, and the byte before the final 1
            // varies from 1 to 130.
            records.add(frame(0x32, 130, 1, 0x5F, 0x00, 0x00, i, 1));
        }
        GattPeer box = pillBox(MAC, (uuid, frame) -> (frame[2] & 0xFF) == 0x0A ? records
                : answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01), 0x03, frame(0x04, 80)));
        sdk.start().bind(box);

        box.await("130 medicines", () -> sdk.data.size() == 130);
        // 07 02 0B, the count 130 (0x82), checksum
        box.await("the ack", () -> box.writesTo(WRITE).contains("07020B826A"));
        // The checksum is 7 + 2 + 0x0B + 0x82 = 150, and 256 - 150 = 0x6A. A single ACK shows the
        // 130 records were not split into batches.
        assertEquals(1, box.writesTo(WRITE).stream().filter(w -> w.startsWith("07020B")).count());
    }

    @Test
    public void clockIsWrittenAndSucceedsOnlyWhenTheBoxAnswers() {
        GattPeer box = pillBox(MAC, (uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01), 0x30, frame(0x31)));
        bound(box);
        MedicineClock clock = new MedicineClock();
        clock.setWarehouseIndex(1);
        clock.setCount(2);
        clock.setClockIndex(3);
        clock.setHour(8);
        clock.setMinutes(30);
        clock.setRepeatDays(Arrays.asList(Day.MONDAY, Day.FRIDAY));

        // 08:30 is 8 * 3600 + 30 * 60 = 30600 s, which is 00 77 88. Length 08 is the 7-byte body
        // plus the command.
        sdk.manager.updateConfig(MAC, clock, statuses::add);
        box.await("success", () -> statuses.contains(ConfigStatus.SUCCESS));
        // 30: warehouse, count, clock index, 08:30 as seconds in 3 bytes, Monday and Friday
        assertEquals("07083001020300778811AB", last(box));

        // The responder is switched to silence, so the same clock write gets no 31 and must end in
        // SETTING_TIMEOUT within the 6000 ms wait.
        box.onWrite((uuid, frame) -> null);
        sdk.manager.updateConfig(MAC, clock, statuses::add);
        box.await("timeout", 6000, () -> statuses.contains(ConfigStatus.SETTING_TIMEOUT));
    }

    @Test
    public void configForUnknownOrUnconnectedDevicesIsRefused() {
        sdk.start();
        // Nothing is awaited, because the status for an unknown MAC is asserted right after the
        // call.
        sdk.manager.updateConfig("C0:FF:EE:00:00:01", new MedicineFind(), statuses::add);
        assertEquals(Arrays.asList(ConfigStatus.DEVICE_NOT_FOUND), statuses);

        // The silent box never answers the check code, so the device is known but never connected.
        GattPeer silent = pillBox(MAC, (uuid, frame) -> null);
        sdk.bind(silent);
        // Waits for the first write, so the manager already knows the device when updateConfig
        // runs.
        silent.await("the check code", () -> !silent.writes().isEmpty());
        sdk.manager.updateConfig(MAC, new MedicineFind(), statuses::add);
        assertEquals(Arrays.asList(ConfigStatus.DEVICE_NOT_FOUND, ConfigStatus.DEVICE_NOT_CONNECTED), statuses);
    }

    @Test
    public void findingTheBoxReportsItsAnswer() {
        GattPeer box = pillBox(MAC, (uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01), 0x08, frame(0x09)));
        bound(box);

        sdk.manager.updateConfig(MAC, new MedicineFind(), statuses::add);
        box.await("a broadcast message", () -> !sdk.data.isEmpty());
        box.await("success", () -> statuses.contains(ConfigStatus.SUCCESS));
        // The find frame is command 08 with no body: 7 + 1 + 8 = 16, giving F0.
        assertEquals("070108F0", last(box));
        assertEquals(1, ((DeviceBroadcastMessage) sdk.data.get(0)).getMessageType());
    }

    private void bound(GattPeer box) {
        sdk.start().bind(box);
        box.await("connected", () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
    }

    private GattPeer pillBox(String mac, GattPeer.Responder responder) {
        // Every pill box advertises FF00, has the write and notify characteristics and serves
        // device information.
        return peer(new GattPeer(mac, "PillBox")
                .advertise(SERVICE)
                .characteristic(SERVICE, WRITE, PROPERTY_WRITE)
                .characteristic(SERVICE, NOTIFY, PROPERTY_NOTIFY)
                .deviceInformation("MK-01", "1.0", "2.0")
                .onWrite(responder));
    }

    private GattPeer peer(GattPeer peer) {
        peers.add(peer);
        return peer.start();
    }

    /** Accepts the check code (A4 B0) and the bind (02 01). */
    private static GattPeer.Responder bindingBox() {
        return (uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01));
    }

    /** The box's reply to a written frame: pairs of (written command, reply frame). */
    private static List<byte[]> answer(byte[] written, Object... pairs) {
        // The pairs alternate an Integer command and its reply frame; the first match wins, and
        // null means no reply.
        for (int i = 0; i < pairs.length; i += 2) {
            if ((written[2] & 0xFF) == (Integer) pairs[i]) {
                return Arrays.asList((byte[]) pairs[i + 1]);
            }
        }
        return null;
    }

    /** 07 len cmd body checksum, len = 1 + body, checksum = two's complement of the byte sum. */
    private static byte[] frame(int command, int... body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = 0x07;
        frame[1] = (byte) (body.length + 1);
        frame[2] = (byte) command;
        // The sum includes the 07 start byte and the length, so the frame's bytes add to 0 mod 256
        // once the checksum byte is appended.
        int sum = 7 + frame[1] + command;
        for (int i = 0; i < body.length; i++) {
            frame[3 + i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    private static String last(GattPeer box) {
        List<String> written = box.writesTo(WRITE);
        // Returns the most recent frame written to FF02; the list must not be empty.
        return written.get(written.size() - 1);
    }
}
