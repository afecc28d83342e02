package com.calrovia.android.ble.core.ancs.model;

/**
 * A message that can serialize itself into bytes for sending to the device.
 */
public interface ANCSMessage {

    byte[] serialize();
}
