/*
 * Handles notification-related messages from the band. Each constant with a handler returns an
 * IAction that parses the received payload and answers through A5Peripheral.sendANCSMessage.
 * CALL_STOP answers or ends a phone call and acknowledges it. GET_APP_MSG_CONTENT sends a stored
 * app message by id and then the next queued one, and APP_MSG_RESPONSE records whether the band
 * accepted a message and resends it on failure. Offsets count from the frame start, because
 * A5TLFrame keeps the header in the payload.
 */
package com.calrovia.android.ble.device.band.a5;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.device.band.ancs.ANCS;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.utils.PhoneCall;

import java.nio.ByteBuffer;
import java.util.List;

public enum ANCSCommand implements BasicCommand<A5Peripheral, A5TLFrame> {
    UNKNOWN(-1), CALL_STOP(0xa0) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, object) -> {
                A5Peripheral a5Peripheral = (A5Peripheral) object;
                byte[] data = frame.getPayload();
                // Needs bytes 2 to 6: three summed bytes and the two checksum bytes.
                if (data == null || data.length < 7) {
                    return;
                }
                byte[] buf = new byte[5];
                // checksum is sent as high byte, low byte
                int crc = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                // Covers bytes 2 to 4 only; for bytes 0xa0, 0x01, 0x01 the sum is 0xA2, so bytes 5
                // and 6 must be 0x00, 0xA2.
                int sum = (data[2] & 0xFF) + (data[3] & 0xFF) + (data[4] & 0xFF);
                buf[0] = (byte) 0xC0;
                buf[1] = data[3];
                buf[2] = 0X00;
                // Acts only on a matching checksum with byte 3 equal to 0x01. A byte 4 of 0x01
                // answers the call and reports success only if receiveCall returns true; any other
                // value ends the call and reports success. A failed check still sends a reply,
                // with status 0x00.
                if ((crc == sum) && data[3] == 0X01) {
                    if (data[4] == 0X01) {
                        boolean success = PhoneCall.receiveCall();
                        if (success) {
                            buf[2] = 0X01;
                        }
                    } else {
                        PhoneCall.stopCall(ApplicationContext.context);
                        buf[2] = 0X01;
                    }
                }
                buf[3] = 0X00;  //默认传0
                // Reply checksum is the sum of bytes 0 to 2 cut to one byte; 0xC0 + 0x01 + 0x01
                // gives 0xC2.
                buf[4] = (byte) ((buf[0] & 0xFF) + (buf[1] & 0xFF) + (buf[2] & 0xFF));
                a5Peripheral.sendANCSMessage(buf);
            };
        }
    },
    GET_APP_MSG_CONTENT(0xa1) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, object) -> {
                A5Peripheral a5Peripheral = (A5Peripheral) object;
                byte[] data = frame.getPayload();
                // Null for a short payload or an unknown id, in which case nothing is sent.
                AppMessage appMessage = parseAppMessage(data);
                if (appMessage == null) {
                    return;
                }
                byte[] bytes = appMessage.serialize();
                a5Peripheral.sendANCSMessage(bytes);
                // Right after the requested message, the one queued after its id is sent too, if
                // there is one.
                AppMessage nextMessage = ANCS.getInstance().queryNextAppMessage(appMessage.getId());
                if (nextMessage != null) {
                    bytes = nextMessage.serialize();
                    a5Peripheral.sendANCSMessage(bytes);
                }
            };
        }

        // Reads a big-endian four-byte id from offsets 4 to 7 and marks that message as
        // content-requested. It then treats the bytes from offset 8 up to, but not including, the
        // last two as length records; a 12-byte payload leaves two record bytes.
        private AppMessage parseAppMessage(byte[] bytes) {
            if (bytes == null || bytes.length < 8) {
                return null;
            }
            byte[] buf = new byte[4];
            System.arraycopy(bytes, 4, buf, 0, buf.length);
            ByteBuffer buffer = ByteBuffer.allocate(4).put(buf);
            buffer.flip();
            int id = buffer.getInt();
            AppMessage appMessage = ANCS.getInstance().queryAppMessage(id);
            if (appMessage == null) {
                return null;
            }
            appMessage.setGetContent(true);

            int contentLengthStart = 8;
            int payloadLength = bytes.length - contentLengthStart - 2;
            if (payloadLength > 0) {
                byte[] content = new byte[payloadLength];
                System.arraycopy(bytes, contentLengthStart, content, 0, payloadLength);
                // records of one code byte followed by a two-byte length
                for (int i = 0; i < content.length; ) {
                    byte code = content[i++];
                    // A code byte with fewer than two bytes after it ends parsing.
                    if (i + 2 > content.length) {
                        break;
                    }
                    byte[] lenBuf = new byte[2];
                    System.arraycopy(content, i, lenBuf, 0, lenBuf.length);
                    ByteBuffer b = ByteBuffer.allocate(lenBuf.length).put(lenBuf);
                    b.flip();
                    // getShort is signed, so lengths above 0x7FFF come out negative.
                    int len = b.getShort();
                    i += lenBuf.length;
                    // Codes 0x02 and 0x03 set the title and content lengths and continue; any
                    // other code jumps i to the end, so records after it are ignored. Example: 02
                    // 00 10 03 00 40 sets title 16 and content 64.
                    switch (code) {
                        case 0X02:
                            appMessage.setTitleLength(len);
                            continue;
                        case 0X03:
                            appMessage.setContentLength(len);
                            continue;
                        default:
                            break;
                    }
                    i = content.length;
                }
            }
            return appMessage;
        }


    },
    APP_MSG_RESPONSE(0x04) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, object) -> {
                A5Peripheral a5Peripheral = (A5Peripheral) object;
                byte[] data = frame.getPayload();
                // Needs the id at offsets 4 to 7 and the status at offset 8.
                if (data == null || data.length < 9) {
                    return;
                }
                byte[] buf = new byte[4];
                System.arraycopy(data, 4, buf, 0, buf.length);
                ByteBuffer buffer = ByteBuffer.allocate(4).put(buf);
                buffer.flip();
                int id = buffer.getInt();
                // Status 0x01 or 0x04 counts as accepted, but only if the frame checksum also
                // holds; an unknown id is ignored after this.
                boolean isSuccess = (data[8] == 0x01 || data[8] == 0x04);
                isSuccess = isSuccess && checkSum(frame.getPayload(), a5Peripheral.getId());
                AppMessage appMessage = ANCS.getInstance().queryAppMessage(id);
                if (appMessage == null) {
                    return;
                }
                appMessage.setWriteSuccess(isSuccess);
                if (!isSuccess) {
                    // A failed message is resent and its count raised while the count is below 3;
                    // at 3 the count is reset to 0 and nothing is sent.
                    if (appMessage.getResendCount() < 3) {
                        byte[] bytes = appMessage.serialize();
                        a5Peripheral.sendANCSMessage(bytes);
                        appMessage.setResendCount(appMessage.getResendCount() + 1);
                    } else {
                        appMessage.setResendCount(0);
                    }
                }
            };
        }

        // The byte at offset 1 gives the index of a big-endian two-byte checksum, which must equal
        // the sum of bytes 2 up to that index. With length 9, bytes 2 to 8 are summed against
        // bytes 9 and 10, so the array needs at least 11 bytes. Shorter arrays return false, and
        // exceptions such as an empty array are logged and give false.
        private boolean checkSum(byte[] item, String mac) {
            try {
                boolean success = false;
                int sum = 0;
                int length = item[1] & 0xff;
                if (length + 1 >= item.length) {
                    return false;
                }
                for (int i = 2; i < length; i++) {
                    sum = sum + (item[i] & 0xff);
                }
                int crc = ((item[length] & 0xFF) << 8) + (item[length + 1] & 0xFF);
                success = crc == sum;
                return success;
            } catch (Exception e) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            return false;
        }
    };
    int command;

    ANCSCommand(int command) {
        this.command = command;
    }

    /**
     * Linear search over all constants; a value no constant carries gives UNKNOWN.
     */
    public static ANCSCommand fromCommand(int value) {
        for (ANCSCommand valueType : values()) {
            if (valueType.command == value) {
                return valueType;
            }
        }
        return UNKNOWN;
    }

    /**
     * UNKNOWN keeps this default, so its null action means there is no handler.
     */
    @Override
    public IAction<A5Peripheral> getAction() {
        return null;
    }

    @Override
    public BasicCommand nextCommand(A5Peripheral a5Peripheral) {
        return null;
    }

    @Override
    public int getCommandValue() {
        return command;
    }

    @Override
    public List<AbstractMeasureData> decode(A5TLFrame tlFrame, A5Peripheral a5Peripheral) {
        return null;
    }

    @Override
    public BasicCommand getWaitCommand(A5Peripheral a5Peripheral) {
        return null;
    }
}
