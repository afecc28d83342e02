/*
 * A config for a heart-rate range given as two bounds, left then right, packed one byte each under
 * the PUSH_MOMBO_PLUS_HEART_RATE_RANGE command. Lombok generates the getters, the setters and
 * value equality over both fields.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.a.Commands;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class SportHeartRateRange extends AbstractConfig {
    private int left;
    private int right;

    @Override
    public ByteBuffer createBuffer() {
        // Each bound is cast to a byte, keeping only its low 8 bits, so 300 goes out as 44. The
        // byte order has no effect on single-byte puts.
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
                .put((byte) this.left)
                .put((byte) this.right);
    }

    @Override
    public Command getCommand() {
        return Commands.PUSH_MOMBO_PLUS_HEART_RATE_RANGE;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // This config supplies no default: it returns an empty list.
        return Collections.emptyList();
    }
}
