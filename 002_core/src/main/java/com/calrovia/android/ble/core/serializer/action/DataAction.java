package com.calrovia.android.ble.core.serializer.action;

import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.link.Response;

/**
 * The response is null when the action is run after a write request completes, not after data
 * arrives.
 */
public interface DataAction<T extends DeviceConnection> {

    void doAction(Response response, T connection);

}
