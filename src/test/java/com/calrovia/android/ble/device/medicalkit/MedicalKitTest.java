package com.calrovia.android.ble.device.medicalkit;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();
    private final List<AbstractMeasureData> data = new CopyOnWriteArrayList<>();
    private final List<BindState> bindStates = new CopyOnWriteArrayList<>();
    private GattPeer box;

    @After
    public void release() {
        manager.releaseResource();
        if (box != null) {
            box.close();
        }
    }

    @Test
    public void bindRunsCheckCodeThenBindChain() {
        box = pillBox(MAC).onWrite((uuid, frame) -> answer(frame, 0xA3, frame(0xA4, 0xB0), 0x01, frame(0x02, 0x01))).start();
        bind(box);

        box.await("bind success", () -> bindStates.contains(BindState.BIND_SUCCESS));
        box.await("connected", () -> manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        assertEquals(Arrays.asList("0711A300000000000000000000000000000000" + "45", "070101F7", "070103F5"), written());
        assertEquals(MAC, manager.getBondedDeviceInfo().get(0).getMac());
    }

    private void bind(GattPeer peer) {
        manager.init(RuntimeEnvironment.getApplication(), "app-1", "user-1", Collections.emptyList(), data::add);
        PreferenceUtils.addAuthDevice(MAC);
        List<DeviceInfo> found = new CopyOnWriteArrayList<>();
        manager.search(5000, found::add);
        peer.await("pill box in the search", () -> !found.isEmpty());
        manager.bind(found.get(0), new BindReceiver() {
            @Override
            public void onReceiveRandomNumberRequest() {
            }

            @Override
            public void onReceiveBindState(BindState bindState) {
                bindStates.add(bindState);
            }

            @Override
            public void onReceiveDeviceIdRequest() {
            }
        });
    }

    private static GattPeer pillBox(String mac) {
        return new GattPeer(mac, "PillBox")
                .advertise(SERVICE)
                .characteristic(SERVICE, WRITE, PROPERTY_WRITE)
                .characteristic(SERVICE, NOTIFY, PROPERTY_NOTIFY)
                .deviceInformation("MK-01", "1.0", "2.0");
    }

    /** The box's reply to a written frame: pairs of (written command, reply frame). */
    private static List<byte[]> answer(byte[] written, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if ((written[2] & 0xFF) == (Integer) pairs[i]) {
                return Collections.singletonList((byte[]) pairs[i + 1]);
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
        int sum = 7 + frame[1] + command;
        for (int i = 0; i < body.length; i++) {
            frame[3 + i] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    private List<String> written() {
        List<String> hex = new ArrayList<>();
        for (byte[] value : box.writesTo(WRITE)) {
            hex.add(GattPeer.hex(value));
        }
        return hex;
    }
}
