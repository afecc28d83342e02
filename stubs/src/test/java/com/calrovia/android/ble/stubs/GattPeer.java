package com.calrovia.android.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for a BLE device (band, scale, meter, pill box, watch). Those devices are hosts that
 * are not rebuilt here; this is one plain GATT peer on Robolectric's Bluetooth shadows, not any real
 * device. It turns the phone's adapter on, advertises one device (name, service UUIDs, manufacturer
 * data) to every LE scan the SDK starts, accepts the SDK's connectGatt, serves the services and
 * characteristics it was given (reads answer with their values), records every characteristic write
 * and answers it, and sends the device's reply bytes, given by the test, as notifications.
 * <p>
 * Callbacks come as a real stack sends them: never inside the SDK's own call, in order, on one peer
 * thread (scan results on the main thread); only while the gatt is open; write answers before the
 * device's replies. Robolectric's shadow makes each callback synchronously; the peer sits between
 * the shadow and the SDK's callback and hands each one on from its thread. It adds what the shadow
 * does not make: the link coming up after connectGatt, the scan results (the shadow drops them for
 * the SDK's empty filter list), ACL connected/disconnected broadcasts, and notifications only on
 * characteristics the SDK subscribed to through their CCC descriptor. {@link #bluetoothState} turns the
 * phone's Bluetooth off and on.
 * <p>
 * Tests run on the main thread: {@link #await} and {@link #awaitIdle} idle the main looper while
 * they wait. Call {@link #close} in {@code @After}.
 */
public final class GattPeer {
    public static final UUID CCC = uuid16(0x2902);
    public static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    public static final long TIMEOUT_MS = 5000;
    /** Time from connectGatt to the link being up, as on air. */
    private static final long LINK_SETUP_MS = 30;
    private static final long SCAN_CHECK_MS = 20;

    /** A characteristic write the SDK made, in the order made. */
    public static final class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return label(uuid) + ":" + hex(value);
        }
    }

    /** The device's answer to one write: the notifications it sends back (none: null or empty). */
    @FunctionalInterface
    public interface Responder {
        List<byte[]> reply(UUID characteristic, byte[] value);
    }

    private final String mac;
    private final String name;
    private final List<UUID> advertised = new ArrayList<>();
    private byte[] manufacturerData;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private UUID replyCharacteristic;
    private volatile Responder responder = (uuid, value) -> null;

    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final List<Throwable> failures = new CopyOnWriteArrayList<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger scanResults = new AtomicInteger();
    private final Set<Object> servedScans = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService thread;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private volatile Link link;

    public GattPeer(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /** A UUID on the Bluetooth base UUID, e.g. 0xFF00 -> 0000ff00-0000-1000-8000-00805f9b34fb. */
    public static UUID uuid16(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }

    /** Service UUIDs in the advertisement, in this order. */
    public GattPeer advertise(UUID... serviceUuids) {
        Collections.addAll(advertised, serviceUuids);
        return this;
    }

    /** Manufacturer-specific data (AD 0xFF) in the advertisement: company id, little-endian, then data. */
    public GattPeer manufacturerData(int companyId, byte... data) {
        manufacturerData = concat(new byte[]{(byte) companyId, (byte) (companyId >> 8)}, data);
        return this;
    }

    /**
     * A characteristic of the given service (the service is made on first use); notify and indicate
     * ones get a CCC descriptor. The first of those is where {@link Responder} replies go unless
     * {@link #replyOn} says otherwise. A readable one answers reads with {@code value}.
     */
    public GattPeer characteristic(UUID service, UUID uuid, int properties, byte... value) {
        BluetoothGattService gattService = services.get(service);
        if (gattService == null) {
            gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(service, gattService);
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifying(characteristic)) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            if (replyCharacteristic == null) {
                replyCharacteristic = uuid;
            }
        }
        characteristic.setValue(value);
        gattService.addCharacteristic(characteristic);
        return this;
    }

    /** The device-information service 180A: manufacturer, model number (2A24), hardware, firmware, system id. */
    public GattPeer deviceInformation(String model, String hardware, String firmware) {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        return characteristic(DEVICE_INFORMATION, uuid16(0x2A29), read, "GattPeer".getBytes(StandardCharsets.UTF_8))
                .characteristic(DEVICE_INFORMATION, uuid16(0x2A24), read, model.getBytes(StandardCharsets.UTF_8))
                .characteristic(DEVICE_INFORMATION, uuid16(0x2A27), read, hardware.getBytes(StandardCharsets.UTF_8))
                .characteristic(DEVICE_INFORMATION, uuid16(0x2A26), read, firmware.getBytes(StandardCharsets.UTF_8))
                .characteristic(DEVICE_INFORMATION, uuid16(0x2A23), read, new byte[8]);
    }

    /** Where {@link Responder} replies are notified. */
    public GattPeer replyOn(UUID characteristic) {
        replyCharacteristic = characteristic;
        return this;
    }

    /** How the device answers each write (called on the peer thread after the write's callback). */
    public GattPeer onWrite(Responder responder) {
        this.responder = responder;
        return this;
    }

    /** Turns the phone's adapter on, makes the device known and starts advertising it. */
    public GattPeer start() {
        adapter = phoneAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread peerThread = new Thread(runnable, "GattPeer " + mac);
            peerThread.setDaemon(true);
            return peerThread;
        });
        thread.scheduleWithFixedDelay(this::advertiseToNewScans, 0, SCAN_CHECK_MS, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Lets queued callbacks finish (up to {@link #TIMEOUT_MS}), then stops the peer. */
    public void close() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!idle() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        if (device != null) {
            shadowOf(device).setGattConnectionInterceptor(null);
        }
        if (thread != null) {
            thread.shutdownNow();
        }
    }

    /** Sends a notification (or indication) of the device on a characteristic the SDK subscribed to. */
    public void notify(UUID characteristic, byte... value) {
        BluetoothGattCharacteristic target = find(characteristic);
        byte[] bytes = value.clone();
        post(0, () -> {
            Link current = link;
            if (current == null || !current.isUp() || !subscribed.contains(characteristic)) {
                System.err.println("GattPeer " + mac + ": no link or no subscription, dropped " + label(characteristic)
                        + ":" + hex(bytes));
                return;
            }
            target.setValue(bytes);
            current.sdk.onCharacteristicChanged(current.gatt, target, bytes);
        });
    }

    /** The device ends the link: the SDK gets STATE_DISCONNECTED. */
    public void dropLink() {
        Link current = link;
        if (current != null) {
            post(0, () -> shadowOf(current.gatt).notifyDisconnection(mac));
        }
    }

    /** The characteristic writes that reached the device (over a live link), in order. */
    public List<Write> writes() {
        return new ArrayList<>(writes);
    }

    /** The values written to one characteristic, in order, as hex ("0701" + ...). */
    public List<String> writesTo(UUID characteristic) {
        List<String> values = new ArrayList<>();
        for (Write write : writes) {
            if (write.uuid.equals(characteristic)) {
                values.add(hex(write.value));
            }
        }
        return values;
    }

    public boolean isConnected() {
        Link current = link;
        return current != null && current.isUp();
    }

    public BluetoothDevice device() {
        return device;
    }

    /** How many scan results with this device's advertisement the SDK's scan callbacks have had. */
    public int scanResults() {
        return scanResults.get();
    }

    /** Whether the SDK has an LE scan running on the phone's adapter. */
    public boolean sdkScanning() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        return scanner != null && !shadowOf(scanner).getActiveScans().isEmpty();
    }

    /** Waits up to {@link #TIMEOUT_MS} until the condition holds, idling the main looper meanwhile. */
    public void await(String what, BooleanSupplier condition) {
        await(what, TIMEOUT_MS, condition);
    }

    public void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (!failures.isEmpty()) {
                throw new AssertionError("GattPeer " + mac + ": the responder failed", failures.get(0));
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GattPeer " + mac + ": no " + what + " within " + timeoutMs + " ms; writes: "
                        + writes);
            }
            sleep();
        }
    }

    /** Waits until every queued callback and the main looper's tasks have run. */
    public void awaitIdle() {
        await("idle peer", this::idle);
    }

    private boolean idle() {
        return pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Called by the shadow inside connectGatt: the peer comes between the gatt and the SDK's callback. */
    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        Link newLink = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newLink);
        for (BluetoothGattService service : services.values()) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (notifying(characteristic)) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
        }
        link = newLink;
        post(LINK_SETUP_MS, () -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    /** The shadow's callback for one gatt: hands every callback on to the SDK from the peer thread. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback sdk;

        Link(BluetoothGatt gatt, BluetoothGattCallback sdk) {
            this.gatt = gatt;
            this.sdk = sdk;
        }

        boolean isUp() {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            return shadowGatt.isConnected() && !shadowGatt.isClosed();
        }

        /** After close() a real stack calls nothing more. */
        void deliver(Runnable callback) {
            post(0, () -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> {
                boolean up = newState == BluetoothProfile.STATE_CONNECTED;
                if (!up) {
                    subscribed.clear();
                }
                Intent acl = new Intent(up ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(acl));
                sdk.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> sdk.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            deliver(() -> sdk.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            deliver(() -> {
                if (CCC.equals(descriptor.getUuid())) {
                    UUID characteristic = descriptor.getCharacteristic().getUuid();
                    if (value != null && value.length > 0 && value[0] != 0) {
                        subscribed.add(characteristic);
                    } else {
                        subscribed.remove(characteristic);
                    }
                }
                sdk.onDescriptorWrite(g, descriptor, status);
            });
        }

        /** A write reaches the device only over a live link; the device answers after the write's callback. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!isUp()) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            writes.add(new Write(uuid, value));
            deliver(() -> {
                sdk.onCharacteristicWrite(g, characteristic, status);
                try {
                    List<byte[]> replies = responder.reply(uuid, value);
                    for (byte[] reply : replies == null ? Collections.<byte[]>emptyList() : replies) {
                        GattPeer.this.notify(replyCharacteristic, reply);
                    }
                } catch (RuntimeException | AssertionError e) {
                    failures.add(e);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> sdk.onMtuChanged(g, mtu, status));
        }
    }

    /** Each scan the SDK starts gets the advertisement once, on the main thread, while no link is up. */
    private void advertiseToNewScans() {
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null || isConnected()) {
                return;
            }
            ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
            List<ShadowBluetoothLeScanner.ScanParams> active = new ArrayList<>(shadowScanner.getActiveScans());
            Set<Object> activeScans = Collections.newSetFromMap(new IdentityHashMap<>());
            activeScans.addAll(active);
            servedScans.retainAll(activeScans);
            for (ShadowBluetoothLeScanner.ScanParams scan : active) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && servedScans.add(scan)) {
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50,
                            SystemClock.elapsedRealtimeNanos());
                    main.post(() -> {
                        if (shadowScanner.getActiveScans().contains(scan)) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            scanResults.incrementAndGet();
                        }
                    });
                }
            }
        } catch (RuntimeException e) {
            // The SDK changed its scans meanwhile (it scans from its own threads): look again next time.
        }
    }

    /** Flags, complete local name (none for a null name), service UUID lists (16-bit and 128-bit), manufacturer data. */
    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        adStructure(record, 0x01, new byte[]{0x06});
        if (name != null) {
            adStructure(record, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream short16 = new ByteArrayOutputStream();
        ByteArrayOutputStream long128 = new ByteArrayOutputStream();
        for (UUID uuid : advertised) {
            if (uuid16Of(uuid) != null) {
                int value = (int) (uuid.getMostSignificantBits() >>> 32);
                short16.write(value);
                short16.write(value >> 8);
            } else {
                for (int i = 0; i < 8; i++) {
                    long128.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)));
                }
                for (int i = 0; i < 8; i++) {
                    long128.write((int) (uuid.getMostSignificantBits() >>> (8 * i)));
                }
            }
        }
        if (short16.size() > 0) {
            adStructure(record, 0x03, short16.toByteArray());
        }
        if (long128.size() > 0) {
            adStructure(record, 0x07, long128.toByteArray());
        }
        if (manufacturerData != null) {
            adStructure(record, 0xFF, manufacturerData);
        }
        return record.toByteArray();
    }

    private static void adStructure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static String label(UUID uuid) {
        String short16 = uuid16Of(uuid);
        return short16 != null ? short16 : uuid.toString();
    }

    /** The 16-bit form of a UUID on the base UUID ("FF01"), else null. */
    private static String uuid16Of(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        if (uuid.getLeastSignificantBits() == 0x800000805f9b34fbL && (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
            return String.format("%04X", msb >>> 32);
        }
        return null;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services.values()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("GattPeer " + mac + " has no characteristic " + uuid);
    }

    private static boolean notifying(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    /** Runs a task on the peer thread after delayMs; counted until done, so awaitIdle waits for it. */
    private void post(long delayMs, Runnable task) {
        pending.incrementAndGet();
        try {
            thread.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // As a Binder thread does, the exception of a callback is logged, not passed on.
                    e.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closed) {
            pending.decrementAndGet();
        }
    }

    /**
     * The phone's Bluetooth going to {@code state} (BluetoothAdapter.STATE_*) as the system does it: the adapter's
     * state, then the ACTION_STATE_CHANGED broadcast. Live links are left to the SDK.
     */
    public static void bluetoothState(int state) {
        BluetoothAdapter phone = phoneAdapter();
        int previous = phone.getState();
        shadowOf(phone).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    /**
     * The adapter the SDK's BluetoothClient holds: the SDK keeps the first adapter it gets for the JVM's
     * life, while Robolectric makes a new default adapter for each test.
     */
    private static BluetoothAdapter phoneAdapter() {
        try {
            Class<?> clientClass = Class.forName("com.calrovia.android.ble.core.BluetoothClient");
            Object client = clientClass.getMethod("getClient").invoke(null);
            Field field = clientClass.getDeclaredField("bluetoothAdapter");
            field.setAccessible(true);
            return (BluetoothAdapter) field.get(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** Upper-case hex without separators. */
    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
