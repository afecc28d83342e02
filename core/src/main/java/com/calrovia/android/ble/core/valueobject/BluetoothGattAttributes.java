/*
 * Sorts the characteristics of a connected GATT into readable, writable and subscribable sets,
 * then builds two work queues from the UUID lists configured in a Service: characteristics to read
 * and characteristics to subscribe to. Each call to read() removes the head of the read queue and
 * issues one read, and once that queue is empty it hands over to enable(). enable() and disable()
 * act on the head of the subscribe queue but leave it there, so the caller advances with
 * removeWaitEnables. refresh() swaps in a new BluetoothGatt and rebuilds both queues from the sets
 * classified at construction.
 */
package com.calrovia.android.ble.core.valueobject;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.SerializerIgnoreList;
import com.calrovia.android.ble.core.serializer.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BluetoothGattAttributes {

    /**
     * Holds service UUIDs in discovery order, and the contains check keeps each UUID once.
     */
    private List<UUID> gattServices;
    /**
     * This is the standard Client Characteristic Configuration Descriptor, whose value switches
     * notifications or indications on the remote side.
     */
    public final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Read() removes entries from the head, so the list shrinks by one per read issued.
     */
    private List<BluetoothGattCharacteristic> waitingForReads = new ArrayList<>();
    /**
     * Enable() and disable() only peek at index 0, so entries stay here until removeWaitEnables
     * drops them.
     */
    private List<BluetoothGattCharacteristic> waitForEnables = new ArrayList<>();
    /**
     * These UUID strings come from the Service and are matched against characteristic UUIDs
     * without regard to case.
     */
    private List<String> enableUUIDs;
    private List<String> readUUIDs;

    /**
     * A characteristic can sit in several of these sets at once, for example a READ|NOTIFY one
     * (0x02|0x10) in both the read and enable sets.
     */
    private Set<BluetoothGattCharacteristic> readCharacteristics;
    private Set<BluetoothGattCharacteristic> writeCharacteristics;
    private Set<BluetoothGattCharacteristic> enableCharacteristics;

    private BluetoothGatt bluetoothGatt;

    /**
     * The class never locks this itself and only hands it out through the getter.
     */
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    @SuppressLint("MissingPermission")
    public BluetoothGattAttributes(BluetoothGatt bluetoothGatt, Service service) {
        gattServices = new ArrayList<>();
        readCharacteristics = new HashSet<>();
        writeCharacteristics = new HashSet<>();
        enableCharacteristics = new HashSet<>();
        //通讯协议
        enableUUIDs = service.getEnableCharacteristic();
        readUUIDs = service.getReadCharacteristic();
        //gatt characteristic
        classifyCharacteristics(bluetoothGatt.getServices());

        refresh(bluetoothGatt);
    }

    private void classifyCharacteristics(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            if (!gattServices.contains(service.getUuid()))
                gattServices.add(service.getUuid());
            classifyCharacteristic(service);
        }
    }

    /**
     * Tests each property bit separately, so with WRITE_NO_RESPONSE alone (0x04) the
     * characteristic still counts as writable.
     */
    private void classifyCharacteristic(BluetoothGattService service) {
        for (BluetoothGattCharacteristic characteristic : service
                .getCharacteristics()) {
            int property = characteristic.getProperties();
            if ((property & PROPERTY_READ) != 0) {
                readCharacteristics.add(characteristic);
            }
            if ((property & PROPERTY_WRITE) != 0 || (property & PROPERTY_WRITE_NO_RESPONSE) != 0 || (property & PROPERTY_SIGNED_WRITE) != 0) {
                writeCharacteristics.add(characteristic);
            }
            // Only characteristics that carry descriptors can qualify for subscription, so the
            // rest stop after the read and write tests.
            if (characteristic.getDescriptors() == null  || characteristic.getDescriptors().size() == 0) continue;
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()){
                if (descriptor.getUuid().equals(DESCRIPTOR_UUID)){
                    // A characteristic needs both the configuration descriptor and a NOTIFY or
                    // INDICATE bit to be subscribable.
                    if (isSupportEnableProperties(characteristic))
                        enableCharacteristics.add(characteristic);
                }
            }
        }
    }

    /**
     * Both queues are cleared and refilled in the order of readUUIDs and enableUUIDs, taking the
     * first match for each UUID. UUIDs with no match are skipped, and the sets themselves are not
     * rebuilt.
     */
    public void refresh(BluetoothGatt newBluetoothGatt){
        bluetoothGatt = newBluetoothGatt;
        if(waitForEnables != null)
            waitForEnables.clear();
        if(waitingForReads != null)
            waitingForReads.clear();
        for (final String uuid : readUUIDs) {
            Optional<BluetoothGattCharacteristic> characteristicOptional =
                    Stream.of(readCharacteristics).filter(new Predicate<BluetoothGattCharacteristic>() {
                        @Override
                        public boolean test(BluetoothGattCharacteristic value) {
                            // Comparing as strings ignoring case lets an upper-case configured
                            // UUID match the lower-case UUID.toString().
                            return value.getUuid().toString().equalsIgnoreCase(uuid);
                        }
                    }).findFirst();
            if (characteristicOptional == null || characteristicOptional.isEmpty())
                continue;
            waitingForReads.add(characteristicOptional.get());
        }
        for (final String uuid : enableUUIDs) {
            Optional<BluetoothGattCharacteristic> characteristicOptional =
                    Stream.of(enableCharacteristics).filter(new Predicate<BluetoothGattCharacteristic>() {
                        @Override
                        public boolean test(BluetoothGattCharacteristic value) {
                            return value.getUuid().toString().equalsIgnoreCase(uuid);
                        }
                    }).findFirst();
            if (characteristicOptional == null || characteristicOptional.isEmpty())
                continue;
            waitForEnables.add(characteristicOptional.get());
        }
    }

    @SuppressLint("MissingPermission")
    public void read() {
        // With nothing left to read, control passes to enable() and its boolean result is dropped.
        if (waitingForReads == null || waitingForReads.isEmpty()) {
            enable();
            return;
        }
        // The head is removed before the read is issued, so a read that fails to start is not
        // retried by the next call.
        BluetoothGattCharacteristic characteristic = waitingForReads.remove(0);
        bluetoothGatt.readCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    public boolean enable() {
    	// An empty or null queue is logged and reported as false without touching the gatt.
    	if (waitForEnables == null || waitForEnables.isEmpty()) {
    		Log.e(EventType.NOR, bluetoothGatt.getDevice().getAddress(),"enable list is null");
    		return false;
    	}
        BluetoothGattCharacteristic characteristic = waitForEnables.get(0);
        // Characteristics that SerializerIgnoreList.enableImmediate rejects are dropped, and the
        // method recurses to try the new head.
        if(!SerializerIgnoreList.enableImmediate(characteristic.getUuid())) {
            removeWaitEnables(characteristic);
            return enable();
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
        if(descriptor == null){
            return enable();
        }
        Log.i(EventType.BLE, bluetoothGatt.getDevice().getAddress(),"start enable characteristic " + characteristic.getUuid().toString());
        // This only routes incoming updates locally, and the descriptor write below is what tells
        // the remote device to send them.
        boolean result = bluetoothGatt.setCharacteristicNotification(characteristic, true);

        // When both bits are set (0x30), indication is chosen over notification.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }else{
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        // The non-short-circuit & makes sure the descriptor write is attempted even if the
        // notification call failed, and true means both succeeded.
        return bluetoothGatt.writeDescriptor(descriptor) & result;
    }

    @SuppressLint("MissingPermission")
    public boolean disable() {
    	if (waitForEnables == null || waitForEnables.isEmpty()) {
    		Log.e(EventType.NOR, bluetoothGatt.getDevice().getAddress(),"enable list is null");
    		return false;
    	}
        BluetoothGattCharacteristic characteristic = waitForEnables.get(0);
        if(!SerializerIgnoreList.enableImmediate(characteristic.getUuid())) {
            removeWaitEnables(characteristic);
            return disable();
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
        if(descriptor == null){
            return disable();
        }

        Log.i(EventType.BLE, bluetoothGatt.getDevice().getAddress(),"start disable characteristic " + characteristic.getUuid().toString());
        boolean result = bluetoothGatt.setCharacteristicNotification(characteristic, false);

        // Writing the all-zero configuration value switches off notifications and indications
        // alike, so no property check is needed.
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return bluetoothGatt.writeDescriptor(descriptor) & result;
    }

    @SuppressLint("MissingPermission")
    public void notify(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(DESCRIPTOR_UUID);
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (!enabled) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }else{
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * This is how callers move the subscribe queue forward after enable() or disable() has handled
     * its head.
     */
    public void removeWaitEnables(BluetoothGattCharacteristic characteristic) {
        waitForEnables.remove(characteristic);
    }


    /**
     * Returns true when the NOTIFY (0x10) or INDICATE (0x20) bit is set, and false for null.
     */
    private static boolean isSupportEnableProperties(BluetoothGattCharacteristic characteristic){
        if(characteristic == null)
            return false;
        int characteristicProperties = characteristic.getProperties();
        if((PROPERTY_NOTIFY == (characteristicProperties & PROPERTY_NOTIFY)) || (PROPERTY_INDICATE == (characteristicProperties & PROPERTY_INDICATE))){
            return true;
        }
        return false;
    }

    /**
     * Returns the first writable characteristic whose UUID matches without regard to case, or null
     * when none does. The two lookups below do the same for the read and enable sets.
     */
    public BluetoothGattCharacteristic getWriteCharacteristicByUUid(final String characteristicUuid){
        return Stream.of(writeCharacteristics).filter(new Predicate<BluetoothGattCharacteristic>() {
            @Override
            public boolean test(BluetoothGattCharacteristic value) {
                return value.getUuid().toString().equalsIgnoreCase(characteristicUuid);
            }
        }).findFirst().orElse(null);
    }

    public BluetoothGattCharacteristic getReadCharacteristicByUUid(final String characteristicUuid){
        return Stream.of(readCharacteristics).filter(new Predicate<BluetoothGattCharacteristic>() {
            @Override
            public boolean test(BluetoothGattCharacteristic value) {
                return value.getUuid().toString().equalsIgnoreCase(characteristicUuid);
            }
        }).findFirst().orElse(null);
    }

    public BluetoothGattCharacteristic getEnableCharacteristicByUUid(final String characteristicUuid){
        return Stream.of(enableCharacteristics).filter(new Predicate<BluetoothGattCharacteristic>() {
            @Override
            public boolean test(BluetoothGattCharacteristic value) {
                return value.getUuid().toString().equalsIgnoreCase(characteristicUuid);
            }
        }).findFirst().orElse(null);
    }

    /**
     * The getters return the live collections, so changes made by a caller alter the queues and
     * sets this object uses.
     */
    public List<UUID> getGattServices() {
        return gattServices;
    }

    public Set<BluetoothGattCharacteristic> getReadCharacteristics() {
        return readCharacteristics;
    }

    public List<BluetoothGattCharacteristic> getWaitingForReads() {
        return waitingForReads;
    }

    public Set<BluetoothGattCharacteristic> getWriteCharacteristics() {
        return writeCharacteristics;
    }

    public Set<BluetoothGattCharacteristic> getEnableCharacteristics() {
        return enableCharacteristics;
    }

    public List<String> getEnableUUIDs() {
        return enableUUIDs;
    }

    public List<String> getReadUUIDs() {
        return readUUIDs;
    }

    public List<BluetoothGattCharacteristic> getWaitForEnables() {
        return waitForEnables;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public ReentrantReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    /**
     * Replacing a set here does not reclassify anything and only affects lookups and later refresh
     * calls.
     */
    public void setGattServices(List<UUID> gattServices) {
        this.gattServices = gattServices;
    }

    public void setReadCharacteristics(Set<BluetoothGattCharacteristic> readCharacteristics) {
        this.readCharacteristics = readCharacteristics;
    }

    public void setWaitingForReads(List<BluetoothGattCharacteristic> waitingForReads) {
        this.waitingForReads = waitingForReads;
    }

    public void setWriteCharacteristics(Set<BluetoothGattCharacteristic> writeCharacteristics) {
        this.writeCharacteristics = writeCharacteristics;
    }

    public void setEnableCharacteristics(Set<BluetoothGattCharacteristic> enableCharacteristics) {
        this.enableCharacteristics = enableCharacteristics;
    }

    /**
     * New UUID lists are used only when refresh() next rebuilds the queues.
     */
    public void setEnableUUIDs(List<String> enableUUIDs) {
        this.enableUUIDs = enableUUIDs;
    }

    public void setReadUUIDs(List<String> readUUIDs) {
        this.readUUIDs = readUUIDs;
    }

    /**
     * Passing null here makes enable() and disable() return false through their null checks, and
     * refresh skips clearing it.
     */
    public void setWaitForEnables(List<BluetoothGattCharacteristic> waitForEnables) {
        this.waitForEnables = waitForEnables;
    }

    /**
     * Unlike refresh(), this changes the target gatt without rebuilding either queue.
     */
    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setReadWriteLock(ReentrantReadWriteLock readWriteLock) {
        this.readWriteLock = readWriteLock;
    }
}
