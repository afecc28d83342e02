/*
 * Decodes one medication-sync record from a received byte packet into four fields and names the
 * sync-data response command to answer it with. It also reports whether more records are still
 * expected, by comparing the announced total with the number of records held under this class's
 * name.
 */
package com.calrovia.android.ble.device.medicalkit.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.HoldingMeasureData;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Medicine extends AbstractMeasureData {
    //数据总数
    private int count;
    //状态
    private int state;
    //时间UTC
    private int utc;
    //对应仓库id
    private int warehouseIndex;

    public void decode(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        // Byte 0 is skipped. From byte 1 the layout is count (1 byte), state (1 byte), utc (4
        // bytes big-endian) and warehouse index (1 byte), so data needs at least 8 bytes or a get
        // throws BufferUnderflowException.
        buffer.position(1);
        // Masked with 0xFF so a count byte of 0xC8 reads as 200 instead of -56.
        this.count = buffer.get() & 0xFF;
        // Read as a signed byte, so values 0x80 and above come out negative; the warehouse index
        // below is read the same way.
        this.state = buffer.get();
        this.utc = buffer.getInt();
        this.warehouseIndex = buffer.get();
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(MedicalCommand.SYNC_DATA_RES);
    }

    // 已缓存的数据条数少于总数时继续等待
    public boolean waitReside() {
        // With count 5 and 3 records held this returns true; once 5 are held it returns false.
        return count > HoldingMeasureData.getHoldingMeasureData().getSize(this.getClass().getName());
    }

    public int getCount() {
        return count;
    }

    public int getState() {
        return state;
    }

    public int getUtc() {
        return utc;
    }

    public int getWarehouseIndex() {
        return warehouseIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    public void setWarehouseIndex(int warehouseIndex) {
        this.warehouseIndex = warehouseIndex;
    }

    @Override
    public String toString() {
        return "Medicine(count=" + this.getCount() + ", state=" + this.getState() + ", utc=" + this.getUtc() + ", warehouseIndex=" + this.getWarehouseIndex() + ")";
    }
}
