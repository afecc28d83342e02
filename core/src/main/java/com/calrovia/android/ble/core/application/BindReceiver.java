/*
 * Callbacks for a bind attempt: requests for a random number or a device id, and bind-state
 * results.
 */
package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.enums.BindState;

public interface BindReceiver {

    void onReceiveRandomNumberRequest();

    void onReceiveBindState(BindState bindState);

    void onReceiveDeviceIdRequest();
}
