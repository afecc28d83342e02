/*
 * Contract for anything sent to the band: serialize returns its bytes.
 */
package com.calrovia.android.ble.device.band.ancs.model;

/**
 * 数据包
 */
public interface Packet {
    byte[] serialize();
}
