package com.calrovia.android.ble.device.cavosmart.model;

import com.calrovia.android.ble.core.utils.CollectionUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.ConfigCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.util.List;

import lombok.ToString;

@ToString
public class SyncHistoryFinish extends AbstractMeasureData {

    @Override
    public void decode(byte[] bytes) {
    }

    public List<ConfigCommand> getCommand() {
        return CollectionUtils.newArrayList(new ConfigCommand[]{CavoCommand.SYNC_HISTORY_FINISH});
    }
}
