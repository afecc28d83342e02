/*
 * Base class for a decoded measurement. Subclasses name the commands they answer and fill their
 * fields from raw message bytes in decode. Two hooks, both off by default, let a subclass ask to
 * wait for more messages or to merge several messages into one record.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public abstract class AbstractMeasureData implements Serializable {
    protected String id; // 测量数据ID
    protected int utc;
    protected DeviceInfo deviceInfo; // 设备信息
    protected long created; // 数据产生时间
    /**
     * A record counts as valid unless a subclass clears this flag.
     */
    protected boolean useful = true; // 数据有效性
    protected MeasureCommand command;

    public AbstractMeasureData() {
        // Stamps the creation time in epoch milliseconds.
        created = System.currentTimeMillis();
    }

    public abstract List<MeasureCommand> getCommand();

    public abstract void decode(byte[] message);

    /**
     * 是否需要等待后续消息，默认不等待
     *
     * @return boolean
     */
    public boolean waitReside() {
        return false;
    }

    /**
     * 是否合并多条消息到一份数据中，默认不合并
     *
     * @return boolean
     */
    public boolean mergeToOne() {
        return false;
    }

    public void setCommand(MeasureCommand command) {
        this.command = command;
    }

}
