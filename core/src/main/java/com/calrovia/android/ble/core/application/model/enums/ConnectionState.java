package com.calrovia.android.ble.core.application.model.enums;

/**
 * Peripheral compares ordinals: every state without a link comes before CONNECTING, and
 * CONNECTING < CONNECT_GATT < CONNECTED.
 */
public enum ConnectionState {
    CONNECTION_UNINITIALIZED,
    UN_KNOWN,
    DISCONNECTED,
    DISCONNECTING,
    CONNECTION_AUTHORIZATION_FAILED,
    CONNECTING,
    CONNECT_GATT,
    CONNECTED
}
