/*
 * Answers device messages in an ANCS-style exchange. fromCommand maps a command byte to a
 * constant, or to UNKNOWN, whose action is null. Each other action reads the raw packet payload
 * and replies through the device's sendANCSMessage. CALL_STOP answers or ends a call.
 * GET_APP_MSG_CONTENT and APP_MSG_RESPONSE read and update AppMessage objects that AncsManager
 * holds by id.
 */
package com.calrovia.android.ble.core.protocol;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.ancs.AncsManager;
import com.calrovia.android.ble.core.ancs.CallControl;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.command.CommandPacket;
import com.calrovia.android.ble.core.command.PedometerDevice;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.Logger;

import java.nio.ByteBuffer;
import java.util.List;

public enum AncsCommand implements Command<PedometerDevice, CommandPacket> {
    UNKNOWN(-1),
    CALL_STOP(0xA0) {
        @Override
        public DataAction<PedometerDevice> getAction() {

            return (packet, owner) -> {
                final byte[] data = packet.getPayload();
                // Bytes 5 and 6 hold a big-endian 16-bit check that must equal the plain sum of
                // bytes 2 to 4. Example: bytes 2 to 4 of 05 01 01 sum to 7, matched by bytes 5 and
                // 6 of 00 07. A payload shorter than 7 bytes throws
                // ArrayIndexOutOfBoundsException.
                final int stop = ((data[5] & 0xff) << 8) + (data[6] & 0xff);
                final int sum = (data[2] & 0xff) + (data[3] & 0xff) + (data[4] & 0xff);
                // The reply is C0, the request's byte 3, a result flag, a zero byte, then the low
                // 8 bits of the first three bytes' sum. Example: C0+01+01 gives C2 on success, and
                // C0+01+00 gives C1 when nothing was done.
                final byte[] response = new byte[5];
                final byte head = (byte) 0xC0;
                response[0] = head;
                response[1] = data[3];
                response[2] = 0x00;
                // Only a matching check with byte 3 equal to 1 touches the call. Any other request
                // is still answered, with result 0.
                final boolean checkSum = stop == sum && data[3] == (byte) 0x01;
                if (checkSum) {
                    // Byte 4 of 1 answers the call and reports success only if receiveCall returns
                    // true. Any other value ends the call and always reports success.
                    if (data[4] == 1) {
                        if (CallControl.receiveCall()) {
                            response[2] = 0x01;
                        }
                    } else {
                        CallControl.stopCall(ApplicationContext.context);
                        response[2] = 0x01;
                    }
                }
                response[3] = 0x00;
                response[4] = (byte) ((response[0] & 0xFF) + (response[1] & 0xFF) + (response[2] & 0xFF));
                owner.sendANCSMessage(response);
            };
        }
    },

    GET_APP_MSG_CONTENT(0xA1) {
        @Override
        public DataAction<PedometerDevice> getAction() {

            return (packet, owner) -> {
                // The requested message goes out first, then the next cached message for the same
                // id, if there is one.
                AppMessage appMessage = parseMessageRequest(packet.getPayload());

                owner.sendANCSMessage(appMessage.serialize());
                //发送下一包内容
                AppMessage appMessageNext = AncsManager.getInstance().queryNextAppMessage(appMessage.getId());//消息id还是之前的
                if (appMessageNext != null) {
                    owner.sendANCSMessage(appMessageNext.serialize());
                }
            };
        }

        private AppMessage parseMessageRequest(byte[] payload) {
            //解析消息内容
            int messageIdStart = 4;
            byte[] messageIdByte = new byte[4];
            System.arraycopy(payload, messageIdStart, messageIdByte, 0, messageIdByte.length);
            ByteBuffer byteBuffer = ByteBuffer.allocate(4).put(messageIdByte);
            byteBuffer.flip();
            int messageId = byteBuffer.getInt();

            //查询消息缓存
            AppMessage appMessage = AncsManager.getInstance().queryAppMessage(messageId);
            appMessage.setGetContent(true);//设置已经获得消息内容

            int paramsBytesStart = messageIdStart + messageIdByte.length;
            // This holds the length of the parameter area, from byte 8 up to the two check bytes.
            // Example: a 16-byte payload leaves 6 bytes, enough for two parameters.
            int paramsBytesEnd = payload.length - paramsBytesStart - 2;//最后两位校验码，去除
            if (paramsBytesEnd > 0) {//有参数

                byte[] paramsBytes = new byte[paramsBytesEnd];
                System.arraycopy(payload, paramsBytesStart, paramsBytes, 0, paramsBytes.length);

                // Each parameter is an id byte and a big-endian 16-bit length, with no value bytes
                // after it. Id 2 sets the title length and id 3 the content length. Any other id
                // ends parsing. A leftover of fewer than 3 bytes makes arraycopy throw
                // ArrayIndexOutOfBoundsException.
                loop:
                for (int index = 0; index < paramsBytes.length; ) {
                    //解析参数
                    byte paramId = paramsBytes[index];
                    byte[] paramLengthBytes = new byte[2];
                    System.arraycopy(paramsBytes, index + 1, paramLengthBytes, 0, paramLengthBytes.length);
                    ByteBuffer byteBufferLength = ByteBuffer.allocate(paramLengthBytes.length).put(paramLengthBytes);
                    byteBufferLength.flip();
                    short paramLength = byteBufferLength.getShort();
                    index += 1 + paramLengthBytes.length;
                    switch (paramId) {
                        case 2:
                            appMessage.setTitleLength(paramLength);
                            break;
                        case 3:
                            appMessage.setContentLength(paramLength);
                            break;
                        default:
                            index = paramsBytes.length;
                            break loop;
                    }
                }

            }
            return appMessage;
        }
    },
    APP_MSG_RESPONSE(0x04) {
        @Override
        public DataAction<PedometerDevice> getAction() {

            return (packet, owner) -> {

                byte[] payload = packet.getPayload();
                //解析消息内容
                int messageIdStart = 4;
                byte[] messageIdByte = new byte[4];
                System.arraycopy(payload, messageIdStart, messageIdByte, 0, messageIdByte.length);
                ByteBuffer byteBuffer = ByteBuffer.allocate(4).put(messageIdByte);
                byteBuffer.flip();
                int messageId = byteBuffer.getInt();
                byte responseState = payload[8];
                // State 1 or 4 counts as delivered, but only if the frame check also passes.
                boolean success = (responseState == (byte) 0x01 || responseState == (byte) 0x04) && isPayloadValid(payload);

                //查询消息缓存
                AppMessage appMessage = AncsManager.getInstance().queryAppMessage(messageId);
                appMessage.setWriteSuccess(success);
                if (success) {//写成功
                    return;
                }


                //重发
                if (appMessage.getResendCount() < 3) {
                    owner.sendANCSMessage(appMessage.serialize());//重发
                    appMessage.setResendCount(appMessage.getResendCount() + 1);
                } else {
                    appMessage.setResendCount(0);
                }

            };
        }

        // Byte 1 gives the offset of a big-endian 16-bit check equal to the sum of bytes 2 up to
        // that offset. Example: offset 6, with bytes 01 02 03 04 summing to 10, is matched by 00
        // 0A. An out-of-range offset is logged and counts as invalid.
        private boolean isPayloadValid(byte[] payload) {
            boolean valid = false;
            try {
                int length = payload[1] & 0xff;
                int sum = 0;
                for (int i = 2; i < length; i++) {
                    sum = sum + (payload[i] & 0xff);
                }
                int crc = ((payload[length] & 0xff) << 8) + (payload[length + 1] & 0xff);
                valid = crc == sum;
            } catch (Exception e) {
                Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            return valid;
        }
    };

    int commandValue;

    AncsCommand(int data) {
        this.commandValue = data;
    }

    @Override
    public DataAction<PedometerDevice> getAction() {
        return null;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public Command nextCommand(PedometerDevice owner) {
        return null;
    }

    @Override
    public Command getWaitCommand(PedometerDevice owner) {
        return null;
    }

    /**
     * Callers get UNKNOWN, never null, for unmatched values.
     */
    public static AncsCommand fromCommand(int command) {
        for (AncsCommand value : values()) {
            if (value.commandValue == command) return value;
        }
        return UNKNOWN;
    }

    /**
     * No constant decodes data or names a next or wait command. The actions work from the raw
     * payload.
     */
    @Override
    public List<AbstractMeasureData> decode(CommandPacket packet, PedometerDevice owner) {
        return null;
    }
}
