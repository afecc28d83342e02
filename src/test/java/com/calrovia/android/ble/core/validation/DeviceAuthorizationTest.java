/*
 * Binds a pill box on its first connection and checks the licence request and the client-test CTEI
 * look-up against SdkServerStub. Before each case the server is started and reset and a fresh box
 * with a write and a notify characteristic is started; after it the session is released and the
 * box closed. bindWithoutRecord registers a connection-state receiver and binds without writing an
 * authorization record itself, so the plain case goes to the licence server, while
 * startInClientTestMode writes the record first so only the CTEI look-up decides. Whether writes
 * reached FF02 shows if the pill-box handshake began.
 */
package com.calrovia.android.ble.core.validation;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.stubs.GattPeer;
import com.calrovia.android.ble.stubs.SdkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The checks on a device's first connection: the licence server (always refusing here) and, in
 * client-test mode, the CTEI look-up. A pill box stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthorizationTest {
    private static final String MAC = "C0:FF:EE:00:00:05";
    private static final UUID SERVICE = GattPeer.uuid16(0xFF00);
    /**
     * Writes here mark the start of the pill-box handshake.
     */
    private static final UUID WRITE = GattPeer.uuid16(0xFF02);

    private final SdkSession sdk = new SdkSession();
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private GattPeer box;

    @Before
    public void startServer() {
        SdkServerStub.start();
        SdkServerStub.reset();
        // No onWrite handler is set; the cases only look at what gets written to WRITE.
        box = new GattPeer(MAC, "PillBox")
                .advertise(SERVICE)
                .characteristic(SERVICE, WRITE, PROPERTY_WRITE)
                .characteristic(SERVICE, GattPeer.uuid16(0xFF01), PROPERTY_NOTIFY)
                .deviceInformation("MK-01", "1.0", "2.0")
                .start();
    }

    @After
    public void release() {
        sdk.release();
        box.close();
    }

    @Test
    public void refusedLicenceDisconnectsANewDevice() {
        sdk.start();
        bindWithoutRecord();

        // The refusal shows in order as a bind state, a connection state, then the dropped link.
        box.await("authorization failed", () -> sdk.bindStates.contains(BindState.AUTHORIZATION_FAILED));
        box.await("state reported", () -> states.contains(ConnectionState.CONNECTION_AUTHORIZATION_FAILED));
        box.await("link dropped", () -> !box.isConnected());
        // The first licence request carries the MAC as both mac and uuid, the model from Device
        // Information, the app id, the service id and the app's package name.
        Map<String, Object> request = SdkServerStub.authRequests().get(0);
        assertEquals(MAC, request.get("mac"));
        assertEquals(MAC, request.get("uuid"));
        assertEquals("MK-01", request.get("model"));
        assertEquals(SdkSession.APP_ID, request.get("appId"));
        assertEquals("device-activate", request.get("serviceId"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.get("artifactId"));
        // A refused licence leaves no record of an authorization.
        assertFalse("no record of an authorization", PreferenceUtils.authedDevice(MAC));
        // Nothing was written to WRITE, so the handshake never began.
        assertTrue(box.writesTo(WRITE).isEmpty());
    }

    /** Client-test mode stays on once set, so these cases run in a sandbox of their own. */
    @Test
    @Config(instrumentedPackages = "sandbox.client.test")
    public void clientTestModeTakesTheCteiOfTheMac() {
        // The server knows a CTEI for this MAC before the manager starts.
        SdkServerStub.putCtei(MAC, "CTEI-0005");
        startInClientTestMode();
        bindWithoutRecord();

        // The peripheral is null-checked because it may not exist yet when the wait starts.
        box.await("ctei on the device info", () -> sdk.manager.getPeripheral(MAC) != null
                && "CTEI-0005".equals(sdk.manager.getPeripheral(MAC).getDeviceInfo().getCtei()));
        // Writes to WRITE show the handshake went ahead after the CTEI look-up.
        box.await("pill box handshake started", () -> !box.writesTo(WRITE).isEmpty());
        assertFalse(sdk.bindStates.contains(BindState.CTEI_FAILED));
    }

    @Test
    @Config(instrumentedPackages = "sandbox.client.test")
    public void clientTestModeRefusesAMacWithoutCtei() {
        // No CTEI is put for this MAC, so the look-up finds none.
        startInClientTestMode();
        bindWithoutRecord();

        box.await("ctei failed", () -> sdk.bindStates.contains(BindState.CTEI_FAILED));
        box.await("state reported", () -> states.contains(ConnectionState.CONNECTION_AUTHORIZATION_FAILED));
        // The look-up request was sent before the bind was refused.
        assertTrue(SdkServerStub.requests().stream().anyMatch(r -> r.contains("getCteiByMac")));
        assertTrue(box.writesTo(WRITE).isEmpty());
    }

    private void startInClientTestMode() {
        // The extra true argument is what puts the manager in client-test mode.
        sdk.manager.init(RuntimeEnvironment.getApplication(), SdkSession.APP_ID, SdkSession.USER_ID, true,
                Collections.emptyList(), sdk.data::add);
        // The licence check is passed the way an app that authorized this box before has it.
        PreferenceUtils.addAuthDevice(MAC);
    }

    private void bindWithoutRecord() {
        // Registered before the bind so the first states are caught.
        sdk.manager.registerConnectionStatusReceiver((mac, state) -> states.add(state));
        // Unlike SdkSession.bind, no authorization record is written here.
        sdk.manager.bind(sdk.find(box), sdk.bindReceiver);
    }
}
