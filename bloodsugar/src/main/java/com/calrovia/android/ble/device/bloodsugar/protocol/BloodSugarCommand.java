/*
 * Lists the meter's protocol commands as (id, value) byte pairs and gives each one its own decode,
 * follow-up command or action. After connect the app walks a fixed chain: serial number, unit,
 * software version, then the clock write, which marks the meter connected. Replies read in that
 * chain carry value 0xAA. PacketWriter acknowledges any received package with value 0x66 except
 * SYNC_DATA_FINISH. Synced records arrive as HISTORY_DATA packets merged into the device, and
 * SYNC_DATA_FINISH ends the sync.
 */
package com.calrovia.android.ble.device.bloodsugar.protocol;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.device.bloodsugar.model.HistoryBloodSugarMeasureData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum BloodSugarCommand implements MeasureCommand<BloodSugarDevice, CommandPacket> {
    /**
     * fromCommand returns this when no pair matches; its -1 pair can never equal the 0..255 values
     * that CommandPacket passes in.
     */
    UNKNOWN(-1, -1),
    SN_READ(0x77, 0x55),
    SN_READ_RES(0x77, 0xAA){
        @Override
        public List<AbstractMeasureData> decode(CommandPacket commandPacket, BloodSugarDevice deviceAggregate) {
            byte[] payload = commandPacket.getPayload();
            // the serial number is the last 13 bytes of the payload
            int snLength = Math.min(13, payload.length);
            byte[] snData = new byte[snLength];
            System.arraycopy(payload,payload.length-snLength,snData,0,snLength);
            String sn = new String(snData, StandardCharsets.UTF_8);
            System.out.println("sn" + sn);
            deviceAggregate.getDeviceInfo().setSn(sn);
            // Falls through to the shared decode; BloodSugar.init binds a data class only to
            // REAL_TIME_DATA and HISTORY_DATA.
            return super.decode(commandPacket, deviceAggregate);
        }

        @Override
        public MeasureCommand<BloodSugarDevice, CommandPacket> nextCommand(BloodSugarDevice c) {
            // Each reply's nextCommand names the request that follows it: serial number leads to
            // UNIT_READ, unit to SOFTWARE_VERSION_READ, version to SET_TIME, and SET_TIME has no
            // successor.
            return UNIT_READ;
        }
    },
    UNIT_READ(0xAA, 0x55){
        @Override
        public DataAction<BloodSugarDevice> getAction() {
            // UNIT_READ and SOFTWARE_VERSION_READ send a bare frame: wrapBytes(null) gives an
            // empty body, so the frame holds only the header, checksum and delimiters.
            return (packet, deviceAggregate) -> {
                        CommandPacket commandPacket = new CommandPacket();
                        commandPacket.setCommand(UNIT_READ);
                        commandPacket.wrapBytes(null);
                        PacketWriter writer = deviceAggregate.getlLayer();
                        writer.writeValue(commandPacket, null);
                    };
        }
    },
    UNIT_READ_RES(0xAA, 0xAA){
        @Override
        public List<AbstractMeasureData> decode(CommandPacket commandPacket, BloodSugarDevice deviceAggregate) {
            ByteBuffer buffer = ByteBuffer.wrap(commandPacket.getPayload());
            // The first payload byte, read unsigned (0 to 255), is the unit, and any extra bytes
            // are ignored. An empty payload throws BufferUnderflowException here, before the try
            // in the shared decode.
            int unit = UnsignedBytes.toInt(buffer.get());
            deviceAggregate.getDeviceInfo().setUnit(unit);
            return super.decode(commandPacket, deviceAggregate);
        }

        @Override
        public MeasureCommand<BloodSugarDevice, CommandPacket> nextCommand(BloodSugarDevice c) {
            return SOFTWARE_VERSION_READ;
        }
    },
    SOFTWARE_VERSION_READ(0x66, 0x55){
        @Override
        public DataAction<BloodSugarDevice> getAction() {
            return (packet, deviceAggregate) -> {
                CommandPacket commandPacket = new CommandPacket();
                commandPacket.setCommand(SOFTWARE_VERSION_READ);
                commandPacket.wrapBytes(null);
                PacketWriter writer = deviceAggregate.getlLayer();
                writer.writeValue(commandPacket, null);
            };
        }
    },
    SOFTWARE_VERSION_RES(0x66, 0xAA){
        @Override
        public List<AbstractMeasureData> decode(CommandPacket commandPacket, BloodSugarDevice deviceAggregate) {
            // The whole payload becomes the version text, decoded with the platform default
            // charset.
            deviceAggregate.getDeviceInfo().setSoftwareVersion(new String(commandPacket.getPayload()));
            return super.decode(commandPacket, deviceAggregate);
        }

        @Override
        public MeasureCommand<BloodSugarDevice, CommandPacket> nextCommand(BloodSugarDevice c) {
            return SET_TIME;
        }
    },
    SET_TIME(0x44, 0x66){
        @Override
        public DataAction<BloodSugarDevice> getAction() {
            return (packet, deviceAggregate) -> {
                        CommandPacket commandPacket = new CommandPacket();
                        commandPacket.setCommand(SET_TIME);
                        // year (offset from 2000), month, day, hour, minute, second
                        ByteBuffer buffer = ByteBuffer.allocate(6);
                        int year = DateUtils.getCurrentYear() - 2000;
                        buffer.put( (byte)year);
                        buffer.put((byte) DateUtils.getCurrentMonth());
                        buffer.put((byte) DateUtils.getCurrentDay());
                        buffer.put((byte)DateUtils.getCurrentHour());
                        buffer.put((byte)DateUtils.getCurrentMin());
                        buffer.put((byte)DateUtils.getCurrentSecond());
                        commandPacket.wrapBytes(buffer);
                        PacketWriter writer = deviceAggregate.getlLayer();
                        // CONNECTED follows the handoff of this write and does not depend on any
                        // reply to it.
                        writer.writeValue(commandPacket, null);
                        // The read-out ends with the clock; the meter is ready for configs.
                        deviceAggregate.updateConnectStatus(ConnectionState.CONNECTED);
                    };
        }
    },
    /**
     * The plain constants keep the defaults: no action, no follow-up and the shared decode.
     */
    SYNC_HISTORY_DATA_BY_COUNT(0x13, 0x55),
    SYNC_HISTORY_DATA(0xDD, 0x55),
    REAL_TIME_DATA(0x12, 0xAA),
    HISTORY_DATA(0xDD, 0xAA){
        @Override
        public DataAction<BloodSugarDevice> getAction() {
            return (packet, deviceAggregate) -> {
                BloodSugarDevice device = deviceAggregate;
                // Records are decoded with the class bound to HISTORY_DATA in BloodSugar.init but
                // merged under the HistoryBloodSugarMeasureData key.
                device.mergeData(HistoryBloodSugarMeasureData.class, decode((CommandPacket) packet, device) );
            };
        }
    },
    REMOVE_ALL_DATA(0x55, 0x66),
    REMOVE_LATEST_DATA(0x56, 0x66),
    SYNC_DATA_FINISH(0xD1, 0x66){
        @Override
        public DataAction<BloodSugarDevice> getAction() {
            return new DataAction<BloodSugarDevice>(){
                    public void finish(TLFrame basicCommandPackage, BloodSugarDevice deviceAggregate) {
                        // Tells the device that merging of the synced history is done;
                        // PacketWriter sends no ack for this command.
                        deviceAggregate.notifyMergeFinish();
                    }

                    @Override
                    public void doAction(TLFrame packet, BloodSugarDevice mDeviceAggregate) {
                        finish(packet, mDeviceAggregate);
                    }

            };
        }
    },
    DISCONNECT_BLE(0xD2, 0x55),
    DISCONNECTED(0xD2, 0x66);

    /**
     * These are the two bytes that name the command on the wire, written id first and value second
     * in the frame header; the constructor also takes the id first.
     */
    int commandValue;
    int commandId;

    BloodSugarCommand(int commandId, int commandValue){
        this.commandId = commandId;
        this.commandValue = commandValue;
    }

    @Override
    public int getCommandValue() {
        return this.commandValue;
    }

    @Override
    public int getCommandId() {
        return this.commandId;
    }

    /**
     * Defaults for constants without overrides: no action, no next command and no wait command.
     */
    public DataAction<BloodSugarDevice> getAction(){
        return null;
    }

    public MeasureCommand<BloodSugarDevice, CommandPacket> nextCommand(BloodSugarDevice c){
        return null;
    }

    public MeasureCommand getWaitCommand(BloodSugarDevice c){
        return null;
    }


    @Override
    public List<AbstractMeasureData> decode(CommandPacket commandPacket, BloodSugarDevice deviceAggregate) {
        try {
            // The factory is keyed by this command; a null result means there is no data class to
            // fill, so the reply yields an empty list.
            AbstractMeasureData measureData = MeasureDataFactory.getInstance().create(this);
            if (measureData == null) {
                return Collections.emptyList();
            }
            measureData.setDeviceInfo(deviceAggregate.getDeviceInfo());
            // decode picks the real-time or the history layout by the command.
            measureData.setCommand(commandPacket.getBasicCommand());
            List<AbstractMeasureData> dataList = null;
            // Multi-record classes split the payload into a list; other classes fill the one
            // instance, which is returned alone.
            if (measureData instanceof AbstractMutiMeasureData) {
                dataList = ((AbstractMutiMeasureData) measureData).decodeList(commandPacket.getPayload());
            } else {
                measureData.decode(commandPacket.getPayload());
                dataList = Collections.singletonList(measureData);
            }
            // Each record gets a random UUID id if it has none, plus the device info and command,
            // so list items match the single case.
            Stream.of(Optional.ofNullable(dataList).orElse(Collections.emptyList()))
                    .forEach( item -> {
                        AbstractMeasureData data = item;
                        if (data.getId() == null) {
                            data.setId(UUID.randomUUID().toString());
                        }
                        data.setDeviceInfo(deviceAggregate.getDeviceInfo());
                        data.setCommand(commandPacket.getBasicCommand());
                    });
            return dataList;
        } catch (Exception e) {
            Log.e(EventType.NOR, deviceAggregate.getId(), e.getMessage() + " for data: " + Arrays.toString(commandPacket.getPayload()));
        }
        return Collections.emptyList();
    }

    public static BloodSugarCommand fromCommand(int commandId, int commandValue) {
        // Linear scan. Every (id, value) pair is distinct, so at most one constant matches; for
        // example, (0xDD, 0xAA) gives HISTORY_DATA and (0xDD, 0x55) gives SYNC_HISTORY_DATA.
        for (BloodSugarCommand cmd: BloodSugarCommand.values()) {
            if ((cmd.getCommandId() == commandId) && (cmd.getCommandValue() == commandValue)) {
                return cmd;
            }
        }
        return BloodSugarCommand.UNKNOWN;
    }
}
