/*
 * Builds the band's GATT profile as a GattPeer and speaks its framed protocol in both directions
 * for the band tests. frames() wraps a command and body in AA 01, appends a high-byte-first CRC-32
 * from crc32() and cuts the result into frames of at most 20 bytes; send() notifies those frames
 * on a channel. commands() reverses the process on the SDK's writes to A502 and checks each CRC.
 * bind() and connect() drive an SdkSession through binding and connection by sending band frames
 * and waiting on SDK state, and connect() expects a band that has already been started.
 */
package com.calrovia.android.ble.device.band;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.stubs.GattPeer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The band stand-in the band's tests share: the band as a GATT peer, its frames ({@code AA 01 cmd
 * body} plus a CRC-32, split 16 + 19 behind a 4-byte first header and a 1-byte index) and the SDK's
 * bind and connect against it.
 */
public final class BandStandIn {
    /**
     * Sixteen-bit UUIDs of the band's services and characteristics: the SDK writes commands to
     * WRITE, the band indicates on LOGIN and notifies on NOTIFY, and the DFU group carries dial
     * files.
     */
    public static final UUID PROTOCOL = GattPeer.uuid16(0xA500);
    public static final UUID WRITE = GattPeer.uuid16(0xA502);
    public static final UUID LOGIN = GattPeer.uuid16(0xA501);
    public static final UUID NOTIFY = GattPeer.uuid16(0xA503);
    public static final UUID ANCS = GattPeer.uuid16(0xFCC0);
    public static final UUID HEART_RATE = GattPeer.uuid16(0x180D);
    public static final UUID HEART_RATE_MEASUREMENT = GattPeer.uuid16(0x2A37);
    public static final UUID DFU = GattPeer.uuid16(0xA700);
    public static final UUID FILE_NOTIFY = GattPeer.uuid16(0xA701);
    public static final UUID FILE_WRITE = GattPeer.uuid16(0xA702);
    public static final UUID FILE_DATA = GattPeer.uuid16(0xA703);

    /**
     * Only static helpers, so no instances are made.
     */
    private BandStandIn() {
    }

    /** The band: protocol, ANCS (FCC8 is the battery), heart rate, file transfer and device information. */
    public static GattPeer band(String mac, int bindCode) {
        // The manufacturer data carries the bind code as its single byte, which decides the bind
        // path (05 skips the random-number step, 01 asks for it); the B405 model and V60 firmware
        // are what the battery test's voltage range relies on.
        return new GattPeer(mac, "Band")
                .advertise(PROTOCOL)
                .manufacturerData(0x0001, (byte) bindCode)
                .characteristic(PROTOCOL, WRITE, PROPERTY_WRITE)
                .characteristic(PROTOCOL, NOTIFY, PROPERTY_NOTIFY)
                .characteristic(PROTOCOL, LOGIN, PROPERTY_INDICATE)
                .characteristic(ANCS, GattPeer.uuid16(0xFCC6), PROPERTY_WRITE)
                .characteristic(ANCS, GattPeer.uuid16(0xFCC7), PROPERTY_NOTIFY)
                .characteristic(ANCS, GattPeer.uuid16(0xFCC8), PROPERTY_READ, new byte[]{0, 0, 0, 0, 0, 0, 1, 0x0F, 0x3C})
                .characteristic(HEART_RATE, HEART_RATE_MEASUREMENT, PROPERTY_NOTIFY)
                .characteristic(DFU, FILE_NOTIFY, PROPERTY_NOTIFY)
                .characteristic(DFU, FILE_WRITE, PROPERTY_WRITE)
                .characteristic(DFU, FILE_DATA, PROPERTY_WRITE_NO_RESPONSE)
                .deviceInformation("B405", "1.0", "V60");
    }

    /** init, the licence record, search, bind; returns once the SDK has subscribed to every channel. */
    public static void bind(SdkSession sdk, GattPeer band) {
        String mac = band.device().getAddress();
        sdk.start().bind(band);
        // Binding counts as done only once the peripheral has GATT attributes and none of its
        // characteristics still waits to have notifications enabled; the null check covers the
        // time before the attributes are set.
        band.await("subscriptions", () -> {
            Peripheral peripheral = sdk.manager.getPeripheral(mac);
            return peripheral.getBluetoothGattAttributes() != null
                    && peripheral.getBluetoothGattAttributes().getWaitForEnables().isEmpty();
        });
    }

    /** The started band (bind code 05, no digits) bound and connected, with its device info answered. */
    public static void connect(SdkSession sdk, GattPeer band) {
        String mac = band.device().getAddress();
        bind(sdk, band);
        // The login indication, the six-digit 0x7B frame and 0x50 go in this order; with bind code
        // 05 the digits lead straight to bind success, and 0x50 is what the SDK answers with an
        // AA0150 command.
        send(band, LOGIN, 0x62, 0x01);
        send(band, NOTIFY, 0x7B, '1', '2', '3', '4', '5', '6');
        send(band, NOTIFY, 0x50, 0x00);
        band.await("connected", () -> sdk.manager.getDeviceConnectState(mac) == ConnectionState.CONNECTED);
        band.await("device info answer", () -> commands(band).stream().anyMatch(command -> command.startsWith("AA0150")));
        // Waiting for the AA0150 answer and then for idle leaves commands() stable, so a caller
        // can take its size as a starting point.
        band.awaitIdle();
    }

    /** The band sends {@code AA 01 cmd body} + CRC-32 on the channel, in frames of 20 bytes. */
    public static void send(GattPeer band, UUID channel, int command, int... body) {
        for (byte[] frame : frames(command, body)) {
            band.notify(channel, frame);
        }
    }

    public static List<byte[]> frames(int command, int... body) {
        // Three prefix bytes plus the body; each int in body is cut to its low byte.
        byte[] packet = new byte[3 + body.length];
        packet[0] = (byte) 0xAA;
        packet[1] = 0x01;
        packet[2] = (byte) command;
        for (int i = 0; i < body.length; i++) {
            packet[3 + i] = (byte) body[i];
        }
        // The CRC covers the AA 01 cmd body bytes only and is appended high byte first.
        int crc = crc32(packet);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(packet, 0, packet.length);
        whole.write(new byte[]{(byte) (crc >>> 24), (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc}, 0, 4);
        byte[] all = whole.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        // The first frame holds up to 16 bytes behind the 4-byte header 80 00 length 01, and later
        // frames hold up to 19 behind a one-byte index 2, 3 and so on, so no frame exceeds 20
        // bytes. Example: 0x7B with six digits is 9 + 4 = 13 bytes, one 17-byte frame; a 43-byte
        // packet goes as 16, 19 and 8 bytes.
        for (int start = 0, index = 1; start < all.length; index++) {
            int size = Math.min(index == 1 ? 16 : 19, all.length - start);
            // The cast keeps only the low eight bits of the total length, which includes the four
            // CRC bytes.
            byte[] header = index == 1 ? new byte[]{(byte) 0x80, 0x00, (byte) all.length, 1} : new byte[]{(byte) index};
            byte[] frame = Arrays.copyOf(header, header.length + size);
            System.arraycopy(all, start, frame, header.length, size);
            frames.add(frame);
            start += size;
        }
        return frames;
    }

    /** The band's CRC-32: reflected polynomial 0xEDB88320, initial value 0, no final XOR. */
    public static int crc32(byte[] bytes) {
        // Each byte is XORed into the low end and shifted out bit by bit; -(crc & 1) is all ones
        // when the low bit is set and zero otherwise, so the polynomial is applied only for set
        // bits. An empty array gives 0.
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return crc;
    }

    public static byte[] hexBytes(String hex) {
        // Two hex digits per byte in either case; an odd trailing digit is ignored and a non-hex
        // pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The commands the SDK wrote on A502, put back together, CRC checked and cut off, as hex. */
    public static List<String> commands(GattPeer band) {
        List<String> commands = new ArrayList<>();
        ByteArrayOutputStream packet = null;
        int length = 0;
        // Writes are replayed in order; a frame whose first byte has bit 0x80 set starts a packet,
        // and its third byte gives the packet's length including the four CRC bytes.
        for (String hex : band.writesTo(WRITE)) {
            byte[] frame = hexBytes(hex);
            boolean first = (frame[0] & 0x80) != 0;
            if (first) {
                packet = new ByteArrayOutputStream();
                length = frame[2] & 0xFF;
            }
            // A continuation frame with no packet open fails the test.
            assertTrue("frame without a first frame: " + hex, packet != null);
            // Payload follows the 4-byte header on a first frame and the 1-byte index on the
            // others.
            packet.write(frame, first ? 4 : 1, frame.length - (first ? 4 : 1));
            // Once the length is reached, any bytes past it are dropped, the last four are checked
            // against crc32 of the rest, and the command without its CRC is kept; a packet still
            // short when the writes run out is not returned. Example: length 0x2B (43) is reached
            // after 16 + 19 + 8 bytes and yields a 39-byte command.
            if (packet.size() >= length) {
                byte[] bytes = packet.toByteArray();
                byte[] command = Arrays.copyOf(bytes, length - 4);
                int crc = crc32(command);
                assertEquals("CRC of " + GattPeer.hex(command), GattPeer.hex(new byte[]{(byte) (crc >>> 24),
                        (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc}), GattPeer.hex(Arrays.copyOfRange(bytes, length - 4, length)));
                commands.add(GattPeer.hex(command));
                packet = null;
            }
        }
        return commands;
    }
}
