/*
 * Base for response models that fill their fields by decoding a raw byte array.
 */
package com.calrovia.android.ble.device.fatscale.model.wifi.res;

public abstract class AbstractRes {

    abstract void decode(byte[] value);
}
