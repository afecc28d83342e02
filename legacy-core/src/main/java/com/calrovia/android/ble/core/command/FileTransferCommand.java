/*
 * Maps the one-byte opcodes of file-transfer replies to handlers that run against a
 * PedometerDevice. Each handler reads a leading result byte, and any non-zero result resets the
 * device's file layer and sends FILE_ERROR to the dial-plate receiver. On success, header replies
 * load transfer parameters into the file layer and block replies move its offset, both then
 * calling writeBinFile. File-verify and complete replies answer through the file layer, and the
 * status reply closes the transfer on the main link and reports SUCCESS. Only the opcode and the
 * per-constant getAction carry behaviour; the other interface methods return null.
 */
package com.calrovia.android.ble.core.command;

import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public enum FileTransferCommand implements BasicCommand<PedometerDevice, FilePacket> {
    SEND_HEADER(0x02) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                ByteBuffer byteBuffer = ByteBuffer.wrap(response.getPayload());
                byte result = byteBuffer.get();
                if (result != 0x00) {
                    try {
                        // Reset and notification share one try, so an exception from either is
                        // logged and the handler still returns without reading the rest of the
                        // payload.
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception ex) {
                        Logger.e(ex.getMessage());
                    }
                    return;
                }
                // After the result byte come mtu and frame max as single bytes, then start offset,
                // current offset and file length as four-byte big-endian ints (ByteBuffer's
                // default order), 15 bytes in all. All five are set before writeBinFile runs.
                device.getA5FileLLayer().setMtu(ByteUtils.toInt(byteBuffer.get()));
                device.getA5FileLLayer().setFrameMax(ByteUtils.toInt(byteBuffer.get()));
                device.getA5FileLLayer().setStartOffset(byteBuffer.getInt());
                device.getA5FileLLayer().setCurrentOffset(byteBuffer.getInt());
                device.getA5FileLLayer().setFileLength(byteBuffer.getInt());
                device.getA5FileLLayer().writeBinFile();
            };
        }
    },
    /**
     * Parses the same layout as SEND_HEADER and proceeds the same way; it differs only in its
     * opcode and in logging the exception object as well.
     */
    RECEIVE_FILE_SENDER_RESPONSE(0x10) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                ByteBuffer byteBuffer = ByteBuffer.wrap(response.getPayload());
                byte result = byteBuffer.get();
                if (result != 0x00) {
                    try {
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception ex) {
                        Logger.e(ex, ex.getMessage());
                    }
                    return;
                }
                device.getA5FileLLayer().setMtu(ByteUtils.toInt(byteBuffer.get()));
                device.getA5FileLLayer().setFrameMax(ByteUtils.toInt(byteBuffer.get()));
                device.getA5FileLLayer().setStartOffset(byteBuffer.getInt());
                device.getA5FileLLayer().setCurrentOffset(byteBuffer.getInt());
                device.getA5FileLLayer().setFileLength(byteBuffer.getInt());
                device.getA5FileLLayer().writeBinFile();
            };
        }
    },
    BLOCK_VERIFY(0x03) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                ByteBuffer payloadByteBuffer = ByteBuffer.wrap(response.getPayload());
                byte result = payloadByteBuffer.get();
                if (result != 0x00) {
                    try {
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception ex) {
                        Logger.e(ex, ex.getMessage());
                    }
                    return;
                }
                // A four-byte big-endian offset follows the result byte; it becomes the file
                // layer's currentOffset before writeBinFile is called again.
                int nextOffset = payloadByteBuffer.getInt();
                device.getA5FileLLayer().setCurrentOffset(nextOffset);
                device.getA5FileLLayer().writeBinFile();
            };
        }
    },
    FILE_VERIFY(0x04) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                // Little-endian order has no effect here because only the single result byte is
                // read.
                ByteBuffer payloadByteBuffer = ByteBuffer.wrap(response.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte result = payloadByteBuffer.get();
                // Unlike the earlier handlers, the try also covers the reply, so a failing write
                // is logged rather than thrown out of the action.
                try {
                    if (result != 0x00) {
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    FilePacket fileVerifyResponse = new FilePacket();
                    // The acknowledgement is three bytes, 05 01 00, sent on the file layer with no
                    // latch.
                    fileVerifyResponse.setPayload(ByteBuffer.allocate(3).put((byte) 0x05).put((byte) 0x01).put((byte) 0x00).array());
                    device.getA5FileLLayer().writeValue(fileVerifyResponse, null);
                } catch (Exception ex) {
                    Logger.e(ex, ex.getMessage());
                }
            };
        }
    },
    COMPLETE_NOTIFY(0x05) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                ByteBuffer payloadByteBuffer = ByteBuffer.wrap(response.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte result = payloadByteBuffer.get();
                try {
                    if (result != 0x00) {
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    FilePacket completeNotify = new FilePacket();
                    // Same pattern as FILE_VERIFY, with 06 01 00 as the reply.
                    completeNotify.setPayload(ByteBuffer.allocate(3).put((byte) 0x06).put((byte) 0x01).put((byte) 0x00).array());
                    device.getA5FileLLayer().writeValue(completeNotify, null);
                } catch (Exception ex) {
                    Logger.e(ex, ex.getMessage());
                }
            };
        }
    },
    STATUS_NOTIFY(0x06) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (response, device) -> {
                ByteBuffer payloadByteBuffer = ByteBuffer.wrap(response.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                byte result = payloadByteBuffer.get();
                try {
                    if (result != 0x00) {
                        device.getA5FileLLayer().reset();
                        device.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    // The file layer is reset on success too, so the transfer state is cleared
                    // before the confirmation goes out.
                    device.getA5FileLLayer().reset();
                    // Four bytes: the two from "AA01", then 0xFA and 0x01. The packet goes on the
                    // main link through getlLayer, not the file layer, with serial number 0x80
                    // 0x00 and ackFrame false.
                    byte[] contentBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).put(HexUtils.hexStringToBytes("AA01")).put((byte) 0xFA).put((byte) 0x01).array();
                    CommandPacket confirm = new CommandPacket();
                    confirm.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
                    confirm.setPayload(contentBytes);
                    confirm.setCommand(Command.FILE_DIAL_CONFIRM);
                    confirm.setAckFrame(false);
                    // Recovery is cleared before the write, and SUCCESS is reported only after
                    // writeValue returns without throwing.
                    device.setRecovery(false);
                    device.getlLayer().writeValue(confirm, null);
                    device.getDialPlateReceiver().accept(ConfigStatus.SUCCESS);
                } catch (Exception ex) {
                    Logger.e(ex, ex.getMessage());
                }
            };
        }
    };

    private int commandValue;

    FileTransferCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public List<AbstractMeasureData> decode(FilePacket commandValue, PedometerDevice device) {
        return null;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    /**
     * Fallback only; every constant overrides getAction.
     */
    @Override
    public DataAction<PedometerDevice> getAction() {
        return null;
    }

    @Override
    public BasicCommand nextCommand(PedometerDevice device) {
        return null;
    }

    /**
     * Linear scan over values(); returns null for an opcode that no constant has, so callers must
     * handle null.
     */
    public static FileTransferCommand fromCommand(int commandValue) {
        for (FileTransferCommand command : FileTransferCommand.values()) {
            if (command.getCommandValue() == commandValue) {
                return command;
            }
        }
        return null;
    }

    @Override
    public BasicCommand getWaitCommand(PedometerDevice device) {
        return null;
    }
}
