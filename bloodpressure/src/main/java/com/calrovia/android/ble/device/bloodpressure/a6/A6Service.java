/*
 * Declares the single GATT layout of the A6 protocol: the service, the write and
 * write-without-response characteristics, the characteristics to read and the characteristics to
 * enable.
 */
package com.calrovia.android.ble.device.bloodpressure.a6;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.List;
import java.util.UUID;

public enum A6Service implements Service {
	PROTOCOL {
		@Override
		public UUID getUuid() {
			return UUID.fromString("0000A610-0000-1000-8000-00805f9b34fb");
		}

		@Override
		public String getWriteCharacteristic() {
			// A6LLayer sends data frames here; this is the same UUID as DEVICE_A6_WRITE_DATA_UUID.
			return "0000A624-0000-1000-8000-00805f9b34fb";
		}

		@Override
		public String getWriteNoResponseCharacteristic() {
			// A6LLayer sends acks here; this matches DEVICE_A6_WRITE_ACK_UUID.
			return "0000A622-0000-1000-8000-00805f9b34fb";
		}

		@Override
		public List<String> getReadCharacteristic() {
			return ArrayListUtil.newArrayList("00002a29-0000-1000-8000-00805f9b34fb", "00002a24-0000-1000-8000-00805f9b34fb", "00002a27-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb", "00002a23-0000-1000-8000-00805f9b34fb", "0000fcc8-0000-1000-8000-00805f9b34fb");
		}

		@Override
		public List<String> getEnableCharacteristic() {
			// A625 is also DEVICE_A6_REPLY_ACK_UUID, whose data A6LLayer.interceptorAccept accepts
			// directly.
			return ArrayListUtil.newArrayList("0000A625-0000-1000-8000-00805f9b34fb", "0000a620-0000-1000-8000-00805f9b34fb", "0000a621-0000-1000-8000-00805f9b34fb");
		}
	},

}
