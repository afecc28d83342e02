/*
 * Builds the 5-byte control command payload: four zero bytes followed by the chosen state's
 * position in State.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 控制命令
 */
@Getter
@Setter
public class Control extends AbstractConfig {

    private State state;


    @Override
    public ByteBuffer createBuffer() {
        // state must be set; FIND, tenth in State, is sent as 9, so reordering the constants
        // changes what the device receives.
        return ByteBuffer.allocate(5).putInt(0).put((byte)state.ordinal());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null, not an empty list, because there is no default control.
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_CONTROL_STATUS;
    }


    public enum State {
        LOGIN,
        DISCONNECT,
        UNBIND,
        REBOOT,
        RECOVERY,
        SHUTDOWN,
        DISCOVER,
        STOP_DISCOVER,
        STOP_DISCOVER_MOBILE, //stop discover signal mobile
        FIND
    }
}
