/*
 * Drives the phone side of a file transfer to the band, with one constant per band response. The
 * first payload byte of each response is a status, where 0 means success. A non-zero status resets
 * the transfer state in the device's link layer and reports FILE_ERROR to the dial-plate receiver.
 * The header responses load MTU, frame limit, offsets and length into the link layer before
 * writeBinFile sends data, and a block check moves the current offset. The two verify stages each
 * reply with a small file frame, and the final status reply sends a FILE_DIAL_CONFIRM band command
 * and reports SUCCESS. fromCommand returns null for unmatched values.
 */
package com.calrovia.android.ble.device.band.command;

import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 文件传输相关命令
 * 状态信息返回0x00: 成功, 其他: 失败
 */
public enum FileTransferCommand implements MeasureCommand<BandDevice, CommandFrame> {

    /* Send file header command */
    SEND_HEADER(0x02) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload());
                byte status = wrapper.get();
                if (status != 0) {
                    try {
                        // The reset runs before the error report; if either throws, the exception
                        // is logged and the report may not happen.
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, device.getId(), e.getMessage());
                    }
                    return;
                }
                // Expects at least 15 bytes: the status, an unsigned MTU byte, an unsigned
                // frame-max byte, then start offset, current offset and file length as big-endian
                // 4-byte ints. These reads sit outside the try, so a short payload's
                // BufferUnderflowException leaves the lambda.
                device.getlLayer().setFileMtu(UnsignedBytes.toInt(wrapper.get()));
                device.getlLayer().setFrameMax(UnsignedBytes.toInt(wrapper.get()));
                device.getlLayer().setStartOffset(wrapper.getInt());
                device.getlLayer().setCurrentOffset(wrapper.getInt());
                device.getlLayer().setFileLength(wrapper.getInt());
                // Runs after all five setters so that the write uses the sizes and offsets just
                // received.
                device.getlLayer().writeBinFile();
            };
        }
    },

    /* 响应设备发送文件信息消息 */
    RECEIVE_FILE_SENDER_RESPONSE(0x10) {
        @Override
        public DataAction<BandDevice> getAction() {
            // Same layout, order and error handling as SEND_HEADER, for responses that arrive
            // under command 0x10.
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload());
                byte status = wrapper.get();
                if (status != 0) {
                    try {
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, device.getId(), e.getMessage());
                    }
                    return;
                }
                device.getlLayer().setFileMtu(UnsignedBytes.toInt(wrapper.get()));
                device.getlLayer().setFrameMax(UnsignedBytes.toInt(wrapper.get()));
                device.getlLayer().setStartOffset(wrapper.getInt());
                device.getlLayer().setCurrentOffset(wrapper.getInt());
                device.getlLayer().setFileLength(wrapper.getInt());
                device.getlLayer().writeBinFile();
            };
        }
    },

    /* 响应设备请求发送文件校验码消息 */
    BLOCK_VERIFY(0x03) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload());
                byte status = wrapper.get();
                if (status != 0) {
                    try {
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, device.getId(), e.getMessage());
                    }
                    return;
                }
                // A big-endian 4-byte offset from bytes 1–4; writeBinFile then continues from that
                // position.
                int currentOffset = wrapper.getInt();
                device.getlLayer().setCurrentOffset(currentOffset);
                device.getlLayer().writeBinFile();
            };
        }
    },

    /* 响应设备请求传输校验码消息 */
    FILE_VERIFY(0x04) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte status = wrapper.get();
                try {
                    if (status != 0) {
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    // Marked as a file so that CommandFrame's wrapBytes and
                    // acceptPayloadFromDevice leave it alone. The bytes 05 01 00 therefore stay
                    // exactly as given, and their first byte equals COMPLETE_NOTIFY's value.
                    CommandFrame frame = new CommandFrame();
                    frame.setFile(true);
                    byte[] data = ByteBuffer.allocate(3).put((byte) 0x05).put((byte) 1).put((byte) 0)
                            .array();
                    frame.setPayload(data);
                    // A failure while writing is caught by the surrounding try and only logged; no
                    // FILE_ERROR is reported in that case.
                    device.getlLayer().writeValue(frame, null);
                } catch (Exception e) {
                    Log.e(EventType.NOR, device.getId(), e.getMessage());
                }
            };
        }
    },

    /* 响应设备发送传输完成消息 */
    COMPLETE_NOTIFY(0x05) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte status = wrapper.get();
                try {
                    if (status != 0) {
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    CommandFrame frame = new CommandFrame();
                    frame.setFile(true);
                    // Same reply shape as in FILE_VERIFY, with first byte 0x06, which is
                    // STATUS_NOTIFY's value.
                    byte[] data = ByteBuffer.allocate(3).put((byte) 0x06).put((byte) 1).put((byte) 0)
                            .array();
                    frame.setPayload(data);
                    device.getlLayer().writeValue(frame, null);
                } catch (Exception e) {
                    Log.e(EventType.NOR, device.getId(), e.getMessage());
                }
            };
        }
    },

    /* 响应设备文件处理状态消息 */
    STATUS_NOTIFY(0x06) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {
                ByteBuffer wrapper = ByteBuffer.wrap(result.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte status = wrapper.get();
                try {
                    if (status != 0) {
                        device.getlLayer().resetFile();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    // The transfer state is reset on success as well, before the confirm frame is
                    // built.
                    device.getlLayer().resetFile();
                    // Builds the 4 bytes AA 01 <FILE_DIAL_CONFIRM value> 01 by hand, the same
                    // header that wrapBytes produces. Unlike the verify replies, this frame is not
                    // marked as a file.
                    ByteBuffer bs = ByteBuffer.allocate(4)
                            .order(ByteOrder.BIG_ENDIAN)
                            .put(DataUtils.hexStringToBytes("AA01"))
                            .put((byte) BandCommand.FILE_DIAL_CONFIRM.getCommandValue())
                            .put((byte) 1);
                    CommandFrame commandFrame = new CommandFrame();
                    // Uses packet serial number 80 00 and a non-ack frame, and recovery is
                    // switched off on the device before the write.
                    commandFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
                    commandFrame.setPayload(bs.array());
                    commandFrame.setCommand(BandCommand.FILE_DIAL_CONFIRM);
                    commandFrame.setAckFrame(false);
                    device.setRecovery(false);
                    // The inner try handles write failures, which report FILE_ERROR. Failures
                    // earlier in the block reach the outer try and are only logged.
                    try {
                        device.getlLayer().writeValue(commandFrame, null);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, device.getId(), e.getMessage());
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    // SUCCESS is reported only after writeValue returns. If it throws, FILE_ERROR
                    // is reported.
                    device.getDialPlateReceiver().accept(ConfigStatus.SUCCESS);
                } catch (Exception e) {
                    Log.e(EventType.NOR, device.getId(), e.getMessage());
                }
            };
        }
    };

    private int commandValue;

    FileTransferCommand(int commandValue) {
        this.commandValue = commandValue;
    }


    /**
     * No constant overrides decode, getAction, nextCommand or getWaitCommand here, so each returns
     * null at the enum level.
     */
    @Override
    public List<AbstractMeasureData> decode(CommandFrame frame, BandDevice device) {
        return null;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    public int getCommandId() {
        return 0;
    }

    @Override
    public DataAction<BandDevice> getAction() {
        return null;
    }

    @Override
    public MeasureCommand nextCommand(BandDevice device) {
        return null;
    }

    /**
     * Unlike AncsCommand.fromCommand, this returns null when no value matches, so the result needs
     * a null check before use.
     */
    public static FileTransferCommand fromCommand(int commandValue) {
        for (FileTransferCommand command : FileTransferCommand.values()) {
            if (command.commandValue == commandValue) {
                return command;
            }
        }
        return null;
    }

    @Override
    public MeasureCommand getWaitCommand(BandDevice device) {
        return null;
    }
}
