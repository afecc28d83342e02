/*
 * Drives the default BleDeviceManager against simulated GATT peers under Robolectric and checks
 * what it reports for search, bonded devices, connection-state receivers, unbind, user disconnect,
 * release and Bluetooth power changes. Each case builds its pill boxes through pillBox, which
 * keeps them in peers so the @After method can close them once the session is released, and bound
 * starts the session, binds through SdkSession and waits for CONNECTED. Waits go through
 * GattPeer.await with a label and a condition. The cases that need timers swap RxJava's schedulers
 * for a TestScheduler and put them back in a finally block.
 */
package com.calrovia.android.ble.core;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.core.application.ConnectionStateReceiver;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalDevice;
import com.calrovia.android.ble.stubs.GattPeer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The manager's connection jobs through BleDeviceManager on pill-box peers (008): search and the bonded
 * answers, connection-state receivers, unbind, user disconnect, release, Bluetooth off and on, and the
 * reconnect of bonded devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerConnectionTest {
    /**
     * No peer in this class advertises this MAC; it is used to ask the manager about a device it
     * has never met, or as a bonded MAC with nothing on air.
     */
    private static final String MAC = "C0:FF:EE:00:01:01";
    private static final String UNKNOWN_MAC = "C0:FF:EE:00:01:99";
    /**
     * Every pill box advertises this service and holds its write (FF02) and notify (FF01)
     * characteristics under it.
     */
    private static final UUID SERVICE = GattPeer.uuid16(0xFF00);
    /** Time for the receiver's 2 s pause, a scan and a connect. */
    private static final long RECONNECT_MS = 8000;

    /**
     * JUnit makes a new instance for each case, so the session's lists and counter start empty
     * every time.
     */
    private final SdkSession sdk = new SdkSession();
    /**
     * Filled by pillBox so that every peer a case starts is closed after it.
     */
    private final List<GattPeer> peers = new ArrayList<>();

    @After
    public void release() {
        // Debug logging is turned off first, so a case that switched it on does not leave it on
        // for the next one.
        sdk.manager.setDebug(false);
        // The manager is released while the peers are still up; they are closed only after it.
        sdk.release();
        for (GattPeer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void bindWithRecoveryBindsAndBondedMacsAnswer() {
        GattPeer box = pillBox(MAC, "PillBox");
        sdk.start();
        // This case calls bindWithRecovery directly rather than SdkSession.bind, so the
        // past-authorization record that bind would write is added here.
        PreferenceUtils.addAuthDevice(MAC);
        sdk.manager.bindWithRecovery(sdk.find(box), sdk.bindReceiver);

        box.await("bind success", () -> sdk.bindStates.contains(BindState.BIND_SUCCESS));
        // A true recovery flag shows the bind went through the recovery path.
        assertTrue(sdk.manager.getPeripheral(MAC).getRecovery());
        assertEquals("PillBox", sdk.manager.getDeviceInfoWithMac(MAC).getDeviceName());
        assertEquals(MAC, sdk.manager.getBondedDeviceInfo().get(0).getMac());
        // A MAC the manager never met yields null rather than an exception.
        assertNull(sdk.manager.getDeviceInfoWithMac(UNKNOWN_MAC));
    }

    /** markUserDisconnect drops every link but keeps the bonded MACs, which the search then leaves out. */
    @Test
    public void searchLeavesOutUnnamedAndBondedDevices() {
        // A null name makes this peer advertise without one; the last assertion shows the search
        // leaves it out.
        GattPeer unnamed = pillBox("C0:FF:EE:00:01:02", null);
        GattPeer box = bound(MAC);
        // Waiting for a scan result proves the unnamed box is on air before the link is dropped.
        box.await("the unnamed box's advertisement", () -> unnamed.scanResults() > 0);

        sdk.manager.markUserDisconnect();
        box.await("disconnect", () -> !box.isConnected());
        // A user disconnect leaves the state at CONNECTION_UNINITIALIZED, not DISCONNECTED.
        assertEquals(ConnectionState.CONNECTION_UNINITIALIZED, sdk.manager.getDeviceConnectState(MAC));

        GattPeer other = pillBox("C0:FF:EE:00:01:03", "PillBox2");
        // The counts are taken now so the wait below can tell advertisements seen during the new
        // search from earlier ones.
        int boxSeen = box.scanResults();
        int unnamedSeen = unnamed.scanResults();
        // Emptied so found holds only what the new search reports.
        sdk.found.clear();
        sdk.find(other);
        // Both left-out peers must be heard during this search, otherwise their absence from found
        // would prove nothing.
        box.await("both advertisements", () -> box.scanResults() > boxSeen && unnamed.scanResults() > unnamedSeen);
        // Pending callbacks run before found is read, so a late report of either peer would still
        // show up.
        box.awaitIdle();
        assertEquals(Arrays.asList("C0:FF:EE:00:01:03"), macs(sdk.found));
    }

    @Test
    public void receiversHearConnectedAndDisconnectedUntilUnregistered() {
        // heard stays registered for the whole case; left belongs to the receiver that is removed
        // after the first connect.
        List<ConnectionState> heard = new CopyOnWriteArrayList<>();
        List<ConnectionState> left = new CopyOnWriteArrayList<>();
        ConnectionStateReceiver leaving = (mac, state) -> left.add(state);
        GattPeer box = pillBox(MAC, "PillBox");
        sdk.start();
        sdk.manager.registerConnectionStatusReceiver((mac, state) -> heard.add(state));
        sdk.manager.registerConnectionStatusReceiver(leaving);
        // Before any bind, a MAC the manager has no entry for reports CONNECTION_UNINITIALIZED.
        assertEquals(ConnectionState.CONNECTION_UNINITIALIZED, sdk.manager.getDeviceConnectState(UNKNOWN_MAC));

        sdk.bind(box);
        box.await("connected", () -> heard.contains(ConnectionState.CONNECTED));
        assertEquals(ConnectionState.CONNECTED, sdk.manager.getDeviceConnectState(MAC));
        // Unregistered before the link drop, so left must end at the first CONNECTED.
        sdk.manager.unRegisterConnectionStatusReceiver(leaving);
        box.dropLink();

        // The wait ends once a second CONNECTED follows the first, that is, once the manager has
        // reconnected by itself after dropLink.
        box.await("connected again", () -> heard.lastIndexOf(ConnectionState.CONNECTED) > heard.indexOf(ConnectionState.CONNECTED));
        // Each CONNECTED is preceded by CONNECT_GATT, and the dropped link shows as one
        // DISCONNECTED between the two connects.
        assertEquals(Arrays.asList(ConnectionState.CONNECT_GATT, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED,
                ConnectionState.CONNECT_GATT, ConnectionState.CONNECTED), heard);
        assertEquals(Arrays.asList(ConnectionState.CONNECT_GATT, ConnectionState.CONNECTED), left);
    }

    @Test
    public void unBindDisconnectsAndForgetsTheDevice() {
        GattPeer box = bound(MAC);

        // unBind of a MAC that was never bound still returns true.
        assertTrue(sdk.manager.unBind(UNKNOWN_MAC));
        assertTrue(sdk.manager.unBind(MAC));
        box.await("disconnect", () -> !box.isConnected());
        assertNull(sdk.manager.getDeviceInfoWithMac(MAC));
        assertTrue(sdk.manager.getBondedDeviceInfo().isEmpty());
        assertEquals(ConnectionState.CONNECTION_UNINITIALIZED, sdk.manager.getDeviceConnectState(MAC));
        // No longer bonded: a search offers it again.
        sdk.found.clear();
        // find returns only once the search reports the MAC again, which the search case shows it
        // does not do while the MAC is bonded.
        assertEquals(MAC, sdk.find(box).getMac());
    }

    /** A bonded MAC the SDK has not met yet (no cached type) has no device info until a search finds it. */
    @Test
    public void bondedMacNotYetFoundHasNoInfo() {
        // init is given one bonded MAC that has no peer and no cached type.
        sdk.manager.init(RuntimeEnvironment.getApplication(), SdkSession.APP_ID, SdkSession.USER_ID,
                Collections.singletonList(UNKNOWN_MAC), sdk.data::add);
        // The bonded MAC has no entry in the bonded device info until a search supplies it.
        assertTrue(sdk.manager.getBondedDeviceInfo().isEmpty());
        assertNull(sdk.manager.getDeviceInfoWithMac(UNKNOWN_MAC));
    }

    /** The box goes out of range (the stack's status 8) and the app unbinds it at once: it is not connected again. */
    @Test
    public void unBindJustAfterTheLinkIsLostKeepsTheDeviceAway() throws InterruptedException {
        GattPeer box = bound(MAC);
        box.awaitIdle();
        // The manager's GATT object and its registered callback are taken from the Robolectric
        // shadow so the test can deliver the disconnect itself.
        BluetoothGatt gatt = sdk.manager.getPeripheral(MAC).getBluetoothGatt();
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback peer = shadowGatt.getGattCallback();
        // The link goes down without a callback of its own; the peer then hands on the stack's one.
        shadowGatt.setGattCallback(null);
        shadowGatt.notifyDisconnection(MAC);
        shadowGatt.setGattCallback(peer);
        peer.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        box.awaitIdle();
        // Status 8 with STATE_DISCONNECTED leaves the device DISCONNECTED, not uninitialized.
        assertEquals(ConnectionState.DISCONNECTED, sdk.manager.getDeviceConnectState(MAC));

        sdk.manager.unBind(MAC);
        // Past the SDK's 1 s retry after a link error.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(box.isConnected());
    }

    @Test
    public void releaseResourceDisconnectsStopsTheScanAndDestroysEntries() {
        GattPeer box = bound(MAC);
        GattPeer other = pillBox("C0:FF:EE:00:01:03", "PillBox2");
        sdk.find(other);
        // The search started by find is still running when release is called.
        assertTrue(other.sdkScanning());
        // Debug on sends the manager's records to android.util.Log, where ShadowLog can count
        // them.
        sdk.manager.setDebug(true);
        // Counted before release; each entry is expected to log exactly one " module destroy".
        int entries = sdk.manager.getDeviceEntries().size();

        sdk.release();
        box.await("disconnect", () -> !box.isConnected());
        assertFalse(box.sdkScanning());
        assertEquals(entries, Stream.of(ShadowLog.getLogsForTag(EventType.NOR.getTag()))
                .filter(item -> item.msg.endsWith(" module destroy")).count());
        // After release the manager reports itself uninitialized.
        assertFalse(sdk.manager.isInitialized());
    }

    /** The reconnect loop's timers run on a virtual clock here: without release it scans again 23 s on. */
    @Test
    public void releaseResourceEndsTheReconnectLoopOfAnAbsentBondedDevice() {
        TestScheduler clock = new TestScheduler();
        // Timers on the computation scheduler now move only when clock is triggered or advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            GattPeer other = pillBox("C0:FF:EE:00:01:03", "PillBox2");
            sdk.manager.init(RuntimeEnvironment.getApplication(), SdkSession.APP_ID, SdkSession.USER_ID,
                    Collections.singletonList(UNKNOWN_MAC), sdk.data::add);
            // Runs what is due at virtual time zero, which starts the scan for the absent bonded
            // MAC.
            clock.triggerActions();
            assertTrue(other.sdkScanning());

            sdk.release();
            // 25 s passes the 23 s rescan; with the manager released no scan starts.
            clock.advanceTimeBy(25, TimeUnit.SECONDS);
            assertFalse(other.sdkScanning());
        } finally {
            // Reset in finally so later cases get the real scheduler even when an assertion fails.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    /** The sixth search within 30 s waits out the throttle; a timeout shorter than that wait ends it unscanned. */
    @Test
    public void aSearchTimedOutDuringItsThrottleDelayNeverScans() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The io scheduler is swapped as well, so both schedulers share the one virtual clock.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        try {
            GattPeer box = pillBox(MAC, "PillBox");
            sdk.start();
            // Six 1000 ms searches are started at virtual time zero; each turn drains the main
            // looper and runs the actions due now, and the clock never moves inside the loop.
            for (int i = 0; i < 6; i++) {
                sdk.manager.search(1000, sdk.found::add);
                ShadowLooper.idleMainLooper();
                clock.triggerActions();
            }
            // After the sixth search no scan is running.
            assertFalse(box.sdkScanning());

            // 35 s passes both the search's 1 s timeout and the throttle wait, yet no scan starts.
            clock.advanceTimeBy(35, TimeUnit.SECONDS);
            assertFalse(box.sdkScanning());
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    @Test
    public void bluetoothOffDisconnectsAndOnReconnectsTheBondedDevice() {
        GattPeer box = bound(MAC);

        // The adapter goes through TURNING_OFF to OFF, in the order the platform broadcasts them.
        GattPeer.bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        GattPeer.bluetoothState(BluetoothAdapter.STATE_OFF);
        box.await("disconnect", () -> !box.isConnected());
        // Bluetooth off leaves the state at CONNECTION_UNINITIALIZED, not DISCONNECTED.
        assertEquals(ConnectionState.CONNECTION_UNINITIALIZED, sdk.manager.getDeviceConnectState(MAC));

        GattPeer.bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        GattPeer.bluetoothState(BluetoothAdapter.STATE_ON);
        // RECONNECT_MS replaces the default wait, since the reconnect needs a pause, a scan and a
        // connect.
        box.await("reconnect", RECONNECT_MS, () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        assertTrue(box.isConnected());
    }

    /** An app started again with its bonded MAC: the device is rebuilt from the cached type, found and connected. */
    @Test
    public void initWithBondedMacRebuildsTheCachedTypeAndReconnects() {
        GattPeer box = bound(MAC);
        // The SDK caches the type just after it reports CONNECTED.
        box.await("the cached type", () -> PreferenceUtils.getDeviceType(MAC) != null);
        // Released and disconnected, so the init below starts with nothing but the cached type and
        // the bonded list.
        sdk.release();
        box.await("disconnect", () -> !box.isConnected());

        sdk.manager.init(RuntimeEnvironment.getApplication(), SdkSession.APP_ID, SdkSession.USER_ID,
                Collections.singletonList(MAC), sdk.data::add);
        // The peripheral exists right after init, before any search, built as a MedicalDevice from
        // the cached type.
        assertTrue(sdk.manager.getPeripheral(MAC) instanceof MedicalDevice);
        // The source stays INITIALIZED until a search finds the device; after the reconnect it
        // reads SEARCH.
        assertEquals(DeviceSource.INITIALIZED, sdk.manager.getPeripheral(MAC).getDeviceSource());
        box.await("reconnect", RECONNECT_MS, () -> sdk.manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        assertEquals(DeviceSource.SEARCH, sdk.manager.getPeripheral(MAC).getDeviceSource());
    }

    private GattPeer bound(String mac) {
        GattPeer box = pillBox(mac, "PillBox");
        // SdkSession.bind writes the authorization record, so the licence check passes without the
        // server.
        sdk.start().bind(box);
        box.await("connected", () -> sdk.manager.getDeviceConnectState(mac) == ConnectionState.CONNECTED);
        return box;
    }

    /** A pill box that accepts the check code (A3 -> A4 B0) and the bind (01 -> 02 01). */
    private GattPeer pillBox(String mac, String name) {
        // frame[2] is the command byte: A3 is answered by A4 B0 and 01 by 02 01; any other write
        // gets null.
        GattPeer peer = new GattPeer(mac, name)
                .advertise(SERVICE)
                .characteristic(SERVICE, GattPeer.uuid16(0xFF02), PROPERTY_WRITE)
                .characteristic(SERVICE, GattPeer.uuid16(0xFF01), PROPERTY_NOTIFY)
                .deviceInformation("MK-01", "1.0", "2.0")
                .onWrite((uuid, frame) -> frame[2] == (byte) 0xA3 ? reply(0xA4, 0xB0, 0xA3)
                        : frame[2] == 0x01 ? reply(0x02, 0x01, 0xF4) : null);
        // Kept before start so the @After method closes it.
        peers.add(peer);
        return peer.start();
    }

    /** 07 02 command sub checksum. */
    private static List<byte[]> reply(int command, int sub, int checksum) {
        // The checksum byte is passed in by the caller, not computed.
        return Collections.singletonList(new byte[]{0x07, 0x02, (byte) command, (byte) sub, (byte) checksum});
    }

    private static List<String> macs(List<DeviceInfo> infos) {
        // The MACs keep the order in which the search reported them.
        return Stream.of(infos).map(DeviceInfo::getMac).toList();
    }
}
