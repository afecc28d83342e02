/*
 * Maps file-transfer command values from the peripheral to the actions that handle them, and
 * drives an upload through its steps by updating transfer state on the peripheral's A5LLayer. Each
 * handler reads the first payload byte as a result code. Any nonzero result resets the layer's
 * file state and reports FILE_ERROR to the dial-plate receiver. On success, the header responses
 * load the transfer parameters and start writing, and block verification moves the offset and
 * writes again. The later steps send short file frames, and the final status step resets the file,
 * sends a confirm frame and reports SUCCESS. fromCommand finds a constant by its value.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Every constant overrides getAction with its own handler, and none overrides the other
 * BasicCommand methods, so those return null for every constant.
 */
public enum FileSenderCommand implements BasicCommand<A5Peripheral, A5TLFrame> {
    SEND_HEADER(0x0002) {
        @Override
        public IAction<A5Peripheral> getAction() {
            // The header payload is read in ByteBuffer's default big-endian order: result(1), file
            // MTU(1), frame max(1), start offset(4), current offset(4), file length(4), 15 bytes
            // in all. A shorter payload throws BufferUnderflowException, and that throw is not
            // caught inside this lambda.
            return ((frame, aggregate) -> {
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload());
                int result = payloadBuffer.get();
                // Every nonzero byte counts as failure, including negative signed values such as
                // 0xFF read as -1.
                if (result != 0) {
                    // The try covers only the reset and the error report. A failure in either is
                    // logged and nothing else is reported.
                    try {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception exception) {
                        Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                    }
                    return;
                }
                ((A5LLayer) aggregate.getlLayer()).setFileMtu(UnsignedBytes.toInt(payloadBuffer.get()));
                ((A5LLayer) aggregate.getlLayer()).setFrameMax(UnsignedBytes.toInt(payloadBuffer.get()));
                ((A5LLayer) aggregate.getlLayer()).setStartOffset(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).setCurrentOffset(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).setFileLength(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).writeBinFile();
            });
        }
    },
    RECEIVE_FILE_SENDER_RESPONSE(0x0010) {
        @Override
        public IAction<A5Peripheral> getAction() {
            // Same payload layout and handling as SEND_HEADER, for a different command value
            // (0x0010).
            return ((frame, aggregate) -> {
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload());
                int result = payloadBuffer.get();
                if (result != 0) {
                    try {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception exception) {
                        Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                    }
                    return;
                }
                ((A5LLayer) aggregate.getlLayer()).setFileMtu(UnsignedBytes.toInt(payloadBuffer.get()));
                ((A5LLayer) aggregate.getlLayer()).setFrameMax(UnsignedBytes.toInt(payloadBuffer.get()));
                ((A5LLayer) aggregate.getlLayer()).setStartOffset(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).setCurrentOffset(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).setFileLength(payloadBuffer.getInt());
                ((A5LLayer) aggregate.getlLayer()).writeBinFile();
            });
        }
    },
    BLOCK_VERIFY(0x0003) {
        @Override
        public IAction<A5Peripheral> getAction() {
            // Block verification carries only a result byte and a big-endian 4-byte offset, so it
            // moves the transfer to that offset and writes again.
            return ((frame, aggregate) -> {
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload());
                int result = payloadBuffer.get();
                if (result != 0) {
                    try {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception exception) {
                        Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                    }
                    return;
                }
                // For example, payload 00 00 00 10 00 gives result 0 and a next offset of
                // 0x00001000, which is 4096.
                int nextOffset = payloadBuffer.getInt();
                ((A5LLayer) aggregate.getlLayer()).setCurrentOffset(nextOffset);
                ((A5LLayer) aggregate.getlLayer()).writeBinFile();
            });
        }
    },
    FILE_VERIFY(0x0004) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return ((frame, aggregate) -> {
                // The little-endian order has no effect here, because only the single result byte
                // is read.
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                int result = payloadBuffer.get();
                // Unlike the header handlers, the try wraps the whole step, so a failure in the
                // reset, the report or the reply write is only logged.
                try {
                    if (result != 0) {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    A5TLFrame a5TLFrame = new A5TLFrame();
                    a5TLFrame.setFile(true);
                    // The reply's first byte, 0x05, equals COMPLETE_NOTIFY's command value.
                    ByteBuffer buffer = ByteBuffer.allocate(3).put((byte) 0x05).put((byte) 0x01).put((byte) 0x00);
                    a5TLFrame.setPayload(buffer.array());
                    ((A5LLayer) aggregate.getlLayer()).writeValue(a5TLFrame, null);
                } catch (Exception exception) {
                    Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                }
            });
        }
    },
    COMPLETE_NOTIFY(0x0005) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return ((frame, aggregate) -> {
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                int result = payloadBuffer.get();
                try {
                    if (result != 0) {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    A5TLFrame a5TLFrame = new A5TLFrame();
                    a5TLFrame.setFile(true);
                    // The reply's first byte, 0x06, equals STATUS_NOTIFY's command value, so each
                    // verify step answers with the value of the step after it.
                    ByteBuffer buffer = ByteBuffer.allocate(3).put((byte) 0x06).put((byte) 0x01).put((byte) 0x00);
                    a5TLFrame.setPayload(buffer.array());
                    ((A5LLayer) aggregate.getlLayer()).writeValue(a5TLFrame, null);
                } catch (Exception exception) {
                    Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                }
            });
        }
    },
    STATUS_NOTIFY(0x0006) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return ((frame, aggregate) -> {
                ByteBuffer payloadBuffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                int result = payloadBuffer.get();
                try {
                    if (result != 0) {
                        ((A5LLayer) aggregate.getlLayer()).resetFile();
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    ((A5LLayer) aggregate.getlLayer()).resetFile();
                    ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).put(DataUtils.hexStringToBytes("AA01")).put((byte) 0xFA).put((byte) 0x01);
                    A5TLFrame a5TLFrame = new A5TLFrame();
                    // The confirm frame carries serial number 80 00, the FILE_DIAL_CONFIRM command
                    // and no ack flag. Recovery is cleared on the peripheral before the write is
                    // attempted.
                    a5TLFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, (byte) 0x00});
                    a5TLFrame.setPayload(buffer.array());
                    a5TLFrame.setCommand(A5Command.FILE_DIAL_CONFIRM);
                    a5TLFrame.setAckFrame(false);
                    aggregate.setRecovery(false);
                    try {
                        ((A5LLayer) aggregate.getlLayer()).writeValue(a5TLFrame, null);
                    } catch (Exception exception) {
                        Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                        aggregate.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }
                    // SUCCESS is reported only if writeValue returns. A throw there is logged and
                    // reported to the receiver as FILE_ERROR.
                    aggregate.getDialPlateReceiver().accept(ConfigStatus.SUCCESS);
                } catch (Exception exception) {
                    Log.e(EventType.NOR, aggregate.getId(), exception.getMessage());
                }
            });
        }
    },
    ;

    /**
     * Set only by the constructor. The six values (0x02, 0x10, 0x03, 0x04, 0x05, 0x06) are
     * distinct.
     */
    private int commandValue;

    FileSenderCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public IAction<A5Peripheral> getAction() {
        return null;
    }

    @Override
    public BasicCommand nextCommand(A5Peripheral aggregate) {
        return null;
    }

    @Override
    public BasicCommand getWaitCommand(A5Peripheral aggregate) {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(A5TLFrame frame, A5Peripheral aggregate) {
        return null;
    }

    /**
     * Linear scan over values(). Because the values are distinct, at most one constant matches.
     * For example, 0x0010 gives RECEIVE_FILE_SENDER_RESPONSE, while an unlisted value such as
     * 0x0001 gives null, which callers must handle.
     */
    public static FileSenderCommand fromCommand(int commandValue) {
        for (FileSenderCommand each : FileSenderCommand.values()) {
            if (each.commandValue == commandValue) {
                return each;
            }
        }
        return null;
    }
}
