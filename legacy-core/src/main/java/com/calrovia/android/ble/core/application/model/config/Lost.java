package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Lost extends AbstractConfig {
    /**
     * 断开连接提醒
     */
    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        // Enabled is sent as 1 and disabled as 2, not 0, unlike LongSit and Silence.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte) (enable ? 1 : 2));

        return byteBuffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // This mutates this instance before returning it, so calling defaultValue resets enable on
        // the object itself.
        enable = true;
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_ANTI_LOST;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
