/*
 * Field-less measure-data type matched to CavoCommand.SYNC_HISTORY_START, with a decode step that
 * reads no payload.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.util.List;

import lombok.ToString;

@ToString
public class SyncHistoryStart extends AbstractMeasureData {
    /**
     * The empty body never touches the bytes, so an empty or null array causes no error.
     */
    @Override
    public void decode(byte[] bytes) {

    }

    /**
     * Builds a new one-element list on each call, holding only SYNC_HISTORY_START.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{CavoCommand.SYNC_HISTORY_START});
    }
}
