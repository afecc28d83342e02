/*
 * Drives the blood-pressure flow through SdkSession and BleDeviceManager against a scripted GATT
 * peer, then checks the frames the SDK wrote to A6Peer.WRITE and what it reported. monitor builds
 * the peer's script: the caller's command/reply pairs come first, followed by fixed answers to the
 * id command 00 01 and the time command 11 02. Both tests start the peer before they bind or
 * initialise the manager. The server stub is started and reset before each test. Teardown releases
 * the manager before it closes the peer.
 */
package com.calrovia.android.ble.device.bloodpressure;

import static com.calrovia.android.ble.device.A6Peer.frames;
import static com.calrovia.android.ble.device.A6Peer.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.BloodPressureMeasureData;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.device.A6Peer;
import com.calrovia.android.ble.stubs.GattPeer;
import com.calrovia.android.ble.stubs.SdkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The blood-pressure monitor (004, A6 protocol) through BleDeviceManager against a GATT peer
 * advertising A610: auth, then the time (11 02), then the bind notice while binding or the
 * readings (49 01) on a later connect.
 */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest {
    private static final String MAC = "C0:FF:EE:00:04:01";
    private static final UUID SERVICE = GattPeer.uuid16(0xA610);

    /**
     * The manager and both lists are the session's own, so readings and bind states the session
     * reports appear in data and bindStates.
     */
    private final SdkSession sdk = new SdkSession();
    private final BleDeviceManager manager = sdk.manager;
    private final List<AbstractMeasureData> data = sdk.data;
    private final List<BindState> bindStates = sdk.bindStates;
    /**
     * Null until a test builds it, which is why release checks it before closing.
     */
    private GattPeer monitor;

    @Before
    public void startServer() {
        SdkServerStub.start();
        SdkServerStub.reset();
    }

    @After
    public void release() {
        manager.releaseResource();
        if (monitor != null) {
            monitor.close();
        }
    }

    /**
     * Expected writes, in order: id 00 01, then 00 08, 00 0A, the time, the bind notice 00 03, and
     * last the readings request 49 01, which follows the scripted 00 04 answer to 00 03.
     */
    @Test
    public void bindWritesUtcThenBindNoticeAndAsksReadingsAfterTheResult() {
        // While binding, the init answer (00 0A) is not followed by 49 01, and 11 00 leads to the bind notice.
        monitor = monitor(0x0008, frames(0x00, 0x09, 0x39, 0x00, 0xB9), 0x0003, frames(0x00, 0x04, 1)).start();
        sdk.start().bind(monitor);
        monitor.await("bind success", () -> bindStates.contains(BindState.BIND_SUCCESS));
        monitor.await("connected", () -> manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        // Waiting for idle lets writes still in flight land, so the sublist at the end sees all of
        // them.
        monitor.awaitIdle();

        List<String> sent = monitor.writesTo(A6Peer.WRITE);
        // The first write carries the id the server stub issued for this MAC.
        assertEquals("10090001" + SdkServerStub.deviceIdOf(MAC) + "01", sent.get(0));
        // The byte after the six address bytes is 01 while binding, and 00 in the reconnect test.
        assertEquals("100B000801" + "010203040506" + "01" + "02", sent.get(1));
        // Only the command 00 0A and its first byte are checked; that byte is 39, the value the
        // monitor's 00 09 reply carried.
        assertTrue(sent.get(2).startsWith("1010000A39"));
        assertUtc(sent.get(3));
        // After the time there must be exactly these two writes; any extra write lengthens the
        // sublist and fails the test.
        assertEquals(Arrays.asList("100400030101", "100449010301"), sent.subList(4, sent.size()));
        assertEquals(MAC, manager.getBondedDeviceInfo().get(0).getMac());
        assertEquals(1, manager.getPeripheral(MAC).getDeviceInfo().getRegisterStatus());
    }

    @Test
    public void reconnectAsksReadingsAfterUtcAndDecodesThem() {
        // 120/80 mmHg, mean 93, pulse 72, user 3, time: two frames with CRC-32; then 130/85, mean 100, pulse 65.
        List<byte[]> readings = join(frames(0x49, 0x02, 0, 1, 0, 0, 0, 0x0E, 0, 120, 0, 80, 0, 93, 0, 0, 0, 72, 3,
                0x1D, 0, 0, 0), frames(0x49, 0x02, 0, 1, 0, 0, 0, 0x02, 0, 130, 0, 85, 0, 100, 0, 0, 0, 65));
        // Apart from the fixed answers, only 49 01 has a scripted reply, so the 00 08 write gets
        // no answer here.
        monitor = monitor(0x4901, readings).start();
        // There is no sdk.start here: the manager is given the MAC as a known device and data::add
        // as its consumer, and the MAC is then recorded as authorised.
        manager.init(RuntimeEnvironment.getApplication(), "app-1", "user-1", Collections.singletonList(MAC), data::add);
        PreferenceUtils.addAuthDevice(MAC);
        monitor.await("two readings", () -> data.size() == 2);

        List<String> sent = monitor.writesTo(A6Peer.WRITE);
        // Index 0, the id write, is not checked; the flag byte in the 00 08 write is 00 here.
        assertEquals("100B000801" + "010203040506" + "00" + "02", sent.get(1));
        assertUtc(sent.get(2));
        // There is no 00 0A and no bind notice: after the time comes only the readings request.
        assertEquals(Collections.singletonList("100449010301"), sent.subList(3, sent.size()));
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(MAC));
        BloodPressureMeasureData one = (BloodPressureMeasureData) data.get(0);
        // The values of the first frame, in the order systolic, diastolic, mean, pulse and user
        // number.
        assertEquals(Arrays.asList(120, 80, 93, 72, 3),
                Arrays.asList(one.getSystolic(), one.getDiastolic(), one.getMeanPressure(), one.getPulseRate(), one.getUserNo()));
        BloodPressureMeasureData two = (BloodPressureMeasureData) data.get(1);
        assertEquals(Arrays.asList(130, 85, 100, 65),
                Arrays.asList(two.getSystolic(), two.getDiastolic(), two.getMeanPressure(), two.getPulseRate()));
    }

    /**
     * A new monitor: it answers the id with 00 02 and its auth, the time with 11 00, and the given
     * commands with the given frames; it ACKs each write on A625.
     */
    private GattPeer monitor(Object... commandThenReplies) {
        GattPeer peer = A6Peer.device(MAC, "BP-A6", SERVICE);
        // Four slots are appended after the caller's pairs. 00 01 is answered with 00 02 00
        // followed by the auth frames, and 11 02 is answered with 11 00 01.
        Object[] script = Arrays.copyOf(commandThenReplies, commandThenReplies.length + 4);
        script[commandThenReplies.length] = 0x0001;
        script[commandThenReplies.length + 1] = join(frames(0x00, 0x02, 0), A6Peer.auth());
        script[commandThenReplies.length + 2] = 0x1102;
        script[commandThenReplies.length + 3] = frames(0x11, 0x00, 1);
        // Writes to other characteristics get no reply. Each write to WRITE is first acknowledged
        // on ACK_NOTIFY with 00 01 01, and only then is its scripted reply looked up.
        return peer.onWrite((uuid, value) -> {
            if (!uuid.equals(A6Peer.WRITE)) {
                return null;
            }
            peer.notify(A6Peer.ACK_NOTIFY, A6Peer.bytes(0, 1, 1));
            return A6Peer.answer(value, script);
        });
    }

    /** 11 02 01, then seconds since 2010-01-01 00:00 on the local clock, little-endian. */
    private static void assertUtc(String frame) {
        // Header 10, body length 07, then 11 02 01 ahead of the four time bytes.
        assertEquals("1007110201", frame.substring(0, 10));
        // The hex pairs at characters 10 to 17 are the four bytes, read little-endian; for
        // example, 01 02 00 00 gives 0x0201 = 513 seconds.
        long seconds = ByteBuffer.wrap(A6Peer.bytes(Integer.parseInt(frame.substring(10, 12), 16),
                Integer.parseInt(frame.substring(12, 14), 16), Integer.parseInt(frame.substring(14, 16), 16),
                Integer.parseInt(frame.substring(16, 18), 16))).order(ByteOrder.LITTLE_ENDIAN).getInt();
        long expected = Duration.between(LocalDateTime.of(2010, 1, 1, 0, 0), LocalDateTime.now()).getSeconds();
        // The 30-second window covers the time between the SDK stamping the frame and this check;
        // both values come from the local clock.
        assertTrue(Math.abs(expected - seconds) < 30);
    }
}
