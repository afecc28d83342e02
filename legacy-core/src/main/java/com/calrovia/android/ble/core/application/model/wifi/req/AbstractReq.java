/*
 * Base for requests sent to the device's Wi-Fi setup, each producing its own byte frame.
 */
package com.calrovia.android.ble.core.application.model.wifi.req;

public abstract class AbstractReq {

    public abstract byte[] serialize();

}
