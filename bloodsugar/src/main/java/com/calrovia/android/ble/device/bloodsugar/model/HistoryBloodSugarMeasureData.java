/*
 * Holds a batch of stored glucose readings. Because decode reads nothing, the list is filled only
 * by merge, which keeps the given list reference itself.
 */
package com.calrovia.android.ble.device.bloodsugar.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.Mergeable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class HistoryBloodSugarMeasureData extends AbstractMeasureData implements Mergeable<BloodSugarMeasureData> {
    private List<BloodSugarMeasureData> list;

    public List<MeasureCommand> getCommand() {
        return null;
    }

    @Override
    public void decode(byte[] dataBytes) {
    }

    /**
     * Returns this object, so the whole batch stands as one measurement.
     */
    public AbstractMeasureData merge(List<BloodSugarMeasureData> wk03Datas) {
        this.list = wk03Datas;
        return this;
    }
}
