package com.calrovia.android.ble.device.band;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Band.setDialPlate against a band stand-in: FILE_DIAL_PUSH on A502, the band's echo, the 120-byte
 * header on A702, then blocks on A703 with their descriptors on A702 as the band's A701 notices
 * (opcode 0x10) ask, and FILE_DIAL_CONFIRM. The band offers MTU 20 and 4 frames a block from offset
 * 120, so a 420-byte file goes as blocks of 80, 80, 80 and 60 bytes after its header.
 */
@RunWith(RobolectricTestRunner.class)
public class BandDialPlateTest {
    private static final String MAC = "C0:FF:EE:00:00:03";
    private static final UUID A500 = GattPeer.uuid16(0xA500);
    private static final UUID A501 = GattPeer.uuid16(0xA501);
    private static final UUID A502 = GattPeer.uuid16(0xA502);
    private static final UUID A503 = GattPeer.uuid16(0xA503);
    private static final UUID A700 = GattPeer.uuid16(0xA700);
    private static final UUID A701 = GattPeer.uuid16(0xA701);
    private static final UUID A702 = GattPeer.uuid16(0xA702);
    private static final UUID A703 = GattPeer.uuid16(0xA703);

    private final SdkSession session = new SdkSession();
    private final List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
    private GattPeer band;
    /** The status the band gives the header and each block. */
    private volatile int headerStatus;
    private volatile int blockStatus;

    @After
    public void release() {
        session.release();
        if (band != null) {
            band.close();
        }
    }

    @Test
    public void dialFileGoesOutInBlocksThenConfirm() throws Exception {
        connect();
        byte[] file = new byte[420];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        int before = band.writes().size();

        setDialPlate(write(file));

        band.await("dial plate status", () -> !statuses.isEmpty());
        band.awaitIdle();
        assertEquals(Collections.singletonList(ConfigStatus.SUCCESS), statuses);
        List<GattPeer.Write> writes = band.writes().subList(before, band.writes().size());
        // index 1, "u1", type 2, "n", "b", 00 00, then the CRC
        String push = "AA01F9" + "01" + "027531" + "02" + "016E" + "0162" + "0000";
        assertEquals(push + hex(DataUtils.get_crc32_string(DataUtils.hexStringToBytes(push))), hex(frame(writes.subList(0, 2))));
        assertArrayEquals(Arrays.copyOf(file, 120), header(writes.subList(2, 9)));
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        int offset = 120;
        for (GattPeer.Write write : writes.subList(9, writes.size() - 4)) {
            byte[] v = write.value;
            if (write.uuid.equals(A703)) {
                block.write(v, 0, v.length);
            } else {
                // descriptor 03 01 0C, then block length, block CRC and block offset, big-endian
                byte[] expected = Arrays.copyOfRange(file, offset, Math.min(offset + 80, file.length));
                assertArrayEquals(expected, block.toByteArray());
                assertEquals("03010C" + String.format("%08X", expected.length) + hex(DataUtils.get_crc32_string(expected))
                        + String.format("%08X", offset), hex(v));
                offset += expected.length;
                block.reset();
            }
        }
        assertEquals(file.length, offset);
        assertEquals("A702:040100, A702:050100, A702:060100, A502:80000801AA01FA01BA40AAF7",
                writes.subList(writes.size() - 4, writes.size()).toString().replaceAll("[\\[\\]]", ""));
    }

    @Test
    public void refusedHeaderOrBlockGivesFileErrorAndStops() throws Exception {
        connect();
        // A file that is not there: its header goes out as 120 zero bytes, which the band refuses.
        headerStatus = 1;
        int before = band.writes().size();
        setDialPlate(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.lsf"));
        band.await("FILE_ERROR", () -> statuses.contains(ConfigStatus.FILE_ERROR));
        band.awaitIdle();
        List<GattPeer.Write> writes = band.writes().subList(before, band.writes().size());
        assertEquals(9, writes.size());
        assertArrayEquals(new byte[120], header(writes.subList(2, 9)));

        // The band refuses the first block.
        headerStatus = 0;
        blockStatus = 2;
        statuses.clear();
        before = band.writes().size();
        setDialPlate(write(new byte[300]));
        band.await("FILE_ERROR", () -> statuses.contains(ConfigStatus.FILE_ERROR));
        band.awaitIdle();
        assertEquals(Collections.singletonList(ConfigStatus.FILE_ERROR), statuses);
        writes = band.writes().subList(before, band.writes().size());
        assertTrue(writes.get(writes.size() - 1).toString().startsWith("A702:03010C00000050"));
    }

    private void setDialPlate(File file) {
        FileDialPlate plate = new FileDialPlate();
        plate.setUniqueId("u1");
        plate.setIndex(1);
        plate.setDialPlateType(2);
        plate.setDialPlateName("n");
        plate.setBackgroundImageName("b");
        plate.setFilePath(file.getPath());
        session.manager.getDevice(Band.class).setDialPlate(MAC, plate, statuses::add);
    }

    private void connect() throws Exception {
        band = new GattPeer(MAC, "Band").advertise(A500)
                .characteristic(A500, A502, PROPERTY_WRITE)
                .characteristic(A500, A501, PROPERTY_INDICATE)
                .characteristic(A500, A503, PROPERTY_NOTIFY)
                .characteristic(A700, A701, PROPERTY_NOTIFY)
                .characteristic(A700, A702, PROPERTY_WRITE)
                .characteristic(A700, A703, PROPERTY_WRITE_NO_RESPONSE)
                .deviceInformation("BAND5", "1.0", "2.0").replyOn(A503)
                .onWrite(this::dialBand)
                .start();
        session.start().bind(band);
        band.await("gatt", band::isConnected);
        Thread.sleep(500);
        band.awaitIdle();
        band.notify(A503, new byte[]{(byte) 0x80, 0, 3, 1, (byte) 0xAA, 1, 0x50});
        band.await("connected", () -> session.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        band.awaitIdle();
    }

    /**
     * The band's side of a dial transfer: echoes FILE_DIAL_PUSH; after the header offers MTU 20, 4
     * frames a block, the data from offset 120 of the file's length; after each block asks for the
     * next offset; answers 04, 05 and 06 with status 0.
     */
    private List<byte[]> dialBand(UUID uuid, byte[] v) {
        if (uuid.equals(A502) && v.length > 6 && (v[0] & 0x80) != 0 && (v[6] & 0xFF) == 0xF9) {
            return Collections.singletonList(new byte[]{(byte) 0x80, 0, 3, 1, (byte) 0xAA, 1, (byte) 0xF9});
        }
        if (uuid.equals(A702) && v[0] == 0x02 && v[1] == 7) {
            band.notify(A701, ByteBuffer.allocate(19).put(new byte[]{0x10, 0, 16, 0x02, (byte) headerStatus, 20, 4})
                    .putInt(0).putInt(120).putInt(fileLength).array());
        }
        if (uuid.equals(A702) && v[0] == 0x03) {
            ByteBuffer descriptor = ByteBuffer.wrap(v);
            int next = descriptor.getInt(3) + descriptor.getInt(11);
            band.notify(A701, ByteBuffer.allocate(9).put(new byte[]{0x10, 0, 6, 0x03, (byte) blockStatus}).putInt(next).array());
        }
        if (uuid.equals(A702) && v[0] >= 0x04 && v[0] <= 0x06) {
            band.notify(A701, new byte[]{0x10, 0, 2, v[0], 0});
        }
        return null;
    }

    private volatile int fileLength;

    private File write(byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dial.lsf");
        Files.write(file.toPath(), content);
        fileLength = content.length;
        return file;
    }

    /** The header's bytes from its 02 frames on A702 (02, index, and in the first the length, dropped). */
    private static byte[] header(List<GattPeer.Write> writes) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (GattPeer.Write write : writes) {
            assertEquals(A702, write.uuid);
            byte[] v = write.value;
            header.write(v, v[1] == 1 ? 3 : 2, v.length - (v[1] == 1 ? 3 : 2));
        }
        return header.toByteArray();
    }

    /** The frame's bytes from its first and second write (their 4- and 1-byte heads dropped). */
    private static byte[] frame(List<GattPeer.Write> writes) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(writes.get(0).value, 4, writes.get(0).value.length - 4);
        frame.write(writes.get(1).value, 1, writes.get(1).value.length - 1);
        return frame.toByteArray();
    }

    private static String hex(byte[] bytes) {
        return GattPeer.hex(bytes);
    }
}
