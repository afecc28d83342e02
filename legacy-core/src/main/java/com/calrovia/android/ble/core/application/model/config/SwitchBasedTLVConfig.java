/*
 * One-byte on/off TLV value, 1 or 0; its tag comes from the type set through setType.
 */
package com.calrovia.android.ble.core.application.model.config;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SwitchBasedTLVConfig extends TLVConfig {

    private boolean enable;

    @Override
    protected byte[] getValue() {
        return new byte[]{(byte) (enable ? 1 : 0)};
    }

}
