package com.calrovia.android.ble.core.serializer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A setting written to a device through BleDeviceManager.updateConfig.
 */
public abstract class AbstractConfig {

    public abstract ByteBuffer createBuffer();

    public abstract MeasureCommand getCommand();

    public abstract List<? extends AbstractConfig> defaultValue();
}
