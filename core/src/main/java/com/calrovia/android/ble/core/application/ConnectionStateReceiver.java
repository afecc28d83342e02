package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

/**
 * Receives the connection state changes of the devices, on the main thread.
 */
public interface ConnectionStateReceiver {

    void onConnectionStateChange(String mac, ConnectionState state);
}
