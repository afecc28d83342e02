package com.calrovia.android.ble.device;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.stubs.GattPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the A6 devices' tests share (the fat scale and the blood-pressure monitor): the A6 GATT
 * layout on a {@link GattPeer} and the device's link frames.
 */
public final class A6Peer {
    public static final UUID WRITE = GattPeer.uuid16(0xA624);
    public static final UUID ACK = GattPeer.uuid16(0xA622);
    public static final UUID ACK_NOTIFY = GattPeer.uuid16(0xA625);
    public static final UUID DATA = GattPeer.uuid16(0xA620);
    public static final UUID DATA_2 = GattPeer.uuid16(0xA621);
    public static final byte[] CODE = {1, 2, 3, 4, 5, 6};
    public static final int USER = 3;

    private A6Peer() {
    }

    /** A device advertising {@code service}: writes on A624, ACKs on A622, notifications A625/A620/A621. */
    public static GattPeer device(String mac, String name, UUID service) {
        return new GattPeer(mac, name)
                .advertise(service)
                .characteristic(service, WRITE, PROPERTY_WRITE)
                .characteristic(service, ACK, PROPERTY_WRITE_NO_RESPONSE)
                .characteristic(service, ACK_NOTIFY, PROPERTY_NOTIFY)
                .characteristic(service, DATA, PROPERTY_NOTIFY)
                .characteristic(service, DATA_2, PROPERTY_NOTIFY)
                .replyOn(DATA)
                .deviceInformation("A6-model", "HW-1", "SW-2");
    }

    /** One A6 packet as link frames: [count << 4 | index][length][at most 18 bytes], CRC-32 appended past 18 bytes. */
    public static List<byte[]> frames(int... packet) {
        byte[] payload = bytes(packet);
        if (payload.length > 18) {
            byte[] withCrc = new byte[payload.length + 4];
            System.arraycopy(payload, 0, withCrc, 0, payload.length);
            System.arraycopy(DataUtils.get_crc32_string(payload), 0, withCrc, payload.length, 4);
            payload = withCrc;
        }
        int count = (payload.length + 17) / 18;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int length = Math.min(18, payload.length - i * 18);
            byte[] frame = new byte[length + 2];
            frame[0] = (byte) (count << 4 | i);
            frame[1] = (byte) length;
            System.arraycopy(payload, i * 18, frame, 2, length);
            frames.add(frame);
        }
        return frames;
    }

    /** The 00 07 auth request: validation code and user number. */
    public static List<byte[]> auth() {
        return frames(0x00, 0x07, 1, 2, 3, 4, 5, 6, USER);
    }

    /** The device's reply to one written frame, by the frame's 2-byte command; null if none. */
    public static List<byte[]> answer(byte[] written, Object... commandThenReplies) {
        int command = written.length > 3 ? (written[2] & 0xFF) << 8 | (written[3] & 0xFF) : -1;
        List<byte[]> replies = new ArrayList<>();
        for (int i = 0; i < commandThenReplies.length; i += 2) {
            if ((Integer) commandThenReplies[i] == command) {
                @SuppressWarnings("unchecked")
                List<byte[]> reply = (List<byte[]>) commandThenReplies[i + 1];
                replies.addAll(reply);
            }
        }
        return replies;
    }

    public static List<byte[]> join(List<byte[]> first, List<byte[]> second) {
        List<byte[]> both = new ArrayList<>(first);
        both.addAll(second);
        return both;
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
