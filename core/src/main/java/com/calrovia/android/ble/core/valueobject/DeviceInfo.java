/*
 * Describes a scanned device. The MAC, RSSI and system name come from the BluetoothDevice, and the
 * raw advertisement fills in a missing name and the bind code. The constructor and
 * parseGattServicesUuid both hand a visitor to forEachAdStructure, which walks the advertisement's
 * length-type-value structures.
 */
package com.calrovia.android.ble.core.valueobject;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.application.model.Battery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What the SDK knows of a device: from its advertisement, its device-information characteristics
 * and its protocol.
 */
@Getter
@Setter
@ToString
public class DeviceInfo implements Serializable {
    /**
     * Appended to 8 hex digits to widen a 16- or 32-bit service id onto the Bluetooth base UUID.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    private String mac;
    private String deviceName;
    private int rssi;
    /**
     * The simple name of the device module.
     */
    private String deviceType;
    private String protocolType;
    private boolean readed;
    private String modelNumber;
    private String hardwareVersion;
    private String softwareVersion;
    private String ctei;
    private String deviceId;
    private String sn;
    private String randomNumber;
    /**
     * The first byte of the advertised manufacturer data after the company id; 0 when none.
     */
    private byte bindCode;
    private int registerStatus;
    private int unit;
    private Battery battery;

    @SuppressLint("MissingPermission")
    public DeviceInfo(ScanResult scanResult) {
        // A null scan record yields no structures, so only the system name and RSSI are set.
        this(scanResult.getDevice(), scanResult.getRssi(),
                scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getBytes());
    }

    public DeviceInfo(String mac) {
        this.mac = mac;
    }

    @SuppressLint("MissingPermission")
    public DeviceInfo(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.mac = bluetoothDevice.getAddress();
        this.rssi = rssi;
        this.deviceName = bluetoothDevice.getName();
        forEachAdStructure(scanRecord, (type, data, offset, length) -> {
            // Types 0x08 and 0x09 are the shortened and complete local name. They are used only
            // when the system name is null, and the first one met wins.
            if ((type == 0x08 || type == 0x09) && deviceName == null) {
                deviceName = new String(data, offset, length);
            } else if (type == 0xFF && length > 2) {
                bindCode = data[offset + 2];
            }
        });
    }

    /**
     * The service UUIDs (16, 32 and 128 bit lists) of an advertisement, in advertised order.
     */
    public static List<UUID> parseGattServicesUuid(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        forEachAdStructure(scanRecord, (type, data, offset, length) -> {
            // Ids are 2, 4 or 16 bytes wide. Other types get width 0 and add nothing, and a
            // trailing partial id is skipped.
            int width = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
            for (int i = offset; width > 0 && i + width <= offset + length; i += width) {
                if (width == 16) {
                    long lsb = 0;
                    long msb = 0;
                    // 128-bit ids are little-endian, so the first 8 bytes form the low half.
                    for (int j = 0; j < 8; j++) {
                        lsb |= (data[i + j] & 0xFFL) << (8 * j);
                        msb |= (data[i + 8 + j] & 0xFFL) << (8 * j);
                    }
                    uuids.add(new UUID(msb, lsb));
                } else {
                    long value = 0;
                    // Short ids are little-endian too: bytes 0D 18 give 0x180D, formatted as
                    // 0000180d-0000-1000-8000-00805f9b34fb.
                    for (int j = width - 1; j >= 0; j--) {
                        value = (value << 8) | (data[i + j] & 0xFF);
                    }
                    uuids.add(UUID.fromString(String.format("%08x", value) + BASE_UUID_SUFFIX));
                }
            }
        });
        return uuids;
    }

    private interface AdStructureVisitor {
        void visit(int type, byte[] data, int offset, int length);
    }

    /**
     * Walks the length-type-value structures of an advertisement until a zero length.
     */
    private static void forEachAdStructure(byte[] scanRecord, AdStructureVisitor visitor) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            // The length counts the type byte plus the data. For example, 02 01 06 gives type 0x01
            // with data 06 at offset 2, and the next structure starts at 3.
            int length = scanRecord[i] & 0xFF;
            // A zero length, or a structure whose last byte would fall past the array, ends the
            // walk.
            if (length == 0 || i + length >= scanRecord.length) {
                return;
            }
            visitor.visit(scanRecord[i + 1] & 0xFF, scanRecord, i + 2, length - 1);
            i += length + 1;
        }
    }
}
