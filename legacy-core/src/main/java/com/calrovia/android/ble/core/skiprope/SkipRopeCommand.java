/*
 * Maps protocol command byte values to enum constants and decodes a received packet into
 * measurement records for its command. No constant overrides the action, wait-command or
 * next-command hooks, so all of them return null and the exchange is driven by SkipRopeDevice and
 * SkipRopeLayer.
 */
package com.calrovia.android.ble.core.skiprope;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.Logger;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.ListMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum SkipRopeCommand implements Command<SkipRopeDevice, SkipRopePacket> {
    UNKNOWN(0x00),
    REALTIME_DATA(0x01),
    REALTIME_RESULT(0x02),
    HISTORY_RESULT(0x03),
    SYNC_TIME(0x80),
    START(0x81),
    STOP(0x82),
    ;

    private int commandValue;

    SkipRopeCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * Asks MeasureFactory for a record for this command; if there is no record type, the result is
     * an empty list. A ListMeasureData decodes the whole payload into many records, and any other
     * type decodes one. Each result gets a new random id and the connection's device info. Any
     * exception is logged with the payload and returns an empty list.
     */
    @Override
    public List<AbstractMeasureData> decode(SkipRopePacket response, SkipRopeDevice connection) {
        try {
            AbstractMeasureData data = MeasureFactory.getInstance().create(this);
            if (data == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> datas;
            if (data instanceof ListMeasureData) {
                datas = ((ListMeasureData) data).decodeList(response.getPayload());
            } else {
                data.decode(response.getPayload());
                datas = Collections.singletonList(data);
            }
            Stream.of(Optional.ofNullable(datas).orElse(Collections.emptyList())).forEach(e -> {
                e.setId(UUID.randomUUID().toString());
                e.setDeviceInfo(connection.getDeviceInfo());
            });
            return datas;
        } catch (Exception e) {
            Logger.e(e, e.getMessage() + " for data: " + Arrays.toString(response.getPayload()));
            return Collections.emptyList();
        }
    }

    /**
     * Values are distinct, so at most one constant matches; unmatched values map to UNKNOWN.
     */
    public static SkipRopeCommand fromCommand(int value) {
        for (SkipRopeCommand command : SkipRopeCommand.values()) {
            if (command.getCommandValue() == value) {
                return command;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public DataAction<SkipRopeDevice> getAction() {
        return null;
    }

    @Override
    public Command getWaitCommand(SkipRopeDevice connection) {
        return null;
    }

    @Override
    public Command nextCommand(SkipRopeDevice connection) {
        return null;
    }
}
