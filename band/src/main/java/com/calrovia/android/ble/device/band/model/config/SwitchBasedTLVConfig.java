/*
 * Serves on/off TLV settings as a one-byte value, 0x01 for on and 0x00 for off. Its code comes
 * from the type set by setType.
 */
package com.calrovia.android.ble.device.band.model.config;

public class SwitchBasedTLVConfig extends TLVConfig {

    private boolean enable;

    @Override
    protected byte[] getValue() {
        return new byte[]{enable ? (byte) 0x01 : 0x00};
    }

    public boolean isEnable() {
        return enable;
    }


    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
