/*
 * Asks the device for a data sync without sending any payload. The command it reports comes from
 * its Type: either the daily measure sync or the history sync.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class SynchronizeData extends AbstractConfig {

    private Type type;

    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        // type must be set before this call, because the command is read directly from the enum
        // constant.
        return type.value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Each constant binds one CavoCommand, which getCommand returns unchanged.
     */
    public enum Type {

        DAILY_MEASURE_DATA(CavoCommand.SYNC_DAILY_MEASURE_DATA),
        HISTORY_DATA(CavoCommand.SYNC_HISTORY),
        ;

        private CavoCommand value;

        Type(CavoCommand command) {
            this.value = command;
        }

        public CavoCommand getValue() {
            return value;
        }
    }
}
