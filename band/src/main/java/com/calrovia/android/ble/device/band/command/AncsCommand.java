/*
 * Handles ANCS frames sent by the band: requests to answer or hang up a call, requests for an app
 * message's content, and the band's delivery result for a sent message. Each constant overrides
 * getAction to return a DataAction that parses the frame payload and replies through
 * device.sendANCSMessage. The enum-level methods return null for decode, getAction, nextCommand
 * and getWaitCommand. Message state lives in the AncsManager singleton and is looked up by a
 * 32-bit id read from payload bytes 4–7. The handlers then change the AppMessage that is returned
 * (content flag, lengths, write result, resend count). fromCommand maps a command value to a
 * constant and falls back to UNKNOWN.
 */
package com.calrovia.android.ble.device.band.command;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.device.band.ancs.AncsManager;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.telephony.PhoneCallHelper;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * ANCS 相关命令: 挂断/接听电话控制, APP信息内容请求及发送结果响应
 */
public enum AncsCommand implements MeasureCommand<BandDevice, CommandFrame> {

    /**
     * Returned by fromCommand for unmatched values; it keeps the enum-level getAction, which
     * returns null.
     */
    UNKNOWN(-1),
    CALL_STOP(0xA0) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (frame, device) -> {
                byte[] payload = frame.getPayload();
                // Bytes 0–6 are read below, so a shorter or null payload is dropped with no reply
                // at all.
                if (payload == null || payload.length < 7) {
                    return;
                }
                byte[] ackPayload = new byte[5];
                // The received check code is big-endian in bytes 5–6 and must equal the plain sum
                // of bytes 2–4. For example, A0 01 01 sums to 0xA2, so bytes 5–6 must be 00 A2.
                final int readCheckCode = ((payload[5] & 0xFF) << 8) + (payload[6] & 0xFF);
                final int calCheckCode = (payload[2] & 0xFF) + (payload[3] & 0xFF) + (payload[4] & 0xFF);
                // Reply layout is 0xC0, an echo of byte 3, a result flag, a reserved 0, then the
                // check byte. The flag stays 0 on a checksum mismatch, when byte 3 is not 1, or
                // when answering fails.
                ackPayload[0] = (byte) 0xC0;
                ackPayload[1] = payload[3];
                ackPayload[2] = 0;
                ackPayload[3] = 0;
                if (readCheckCode == calCheckCode && payload[3] == 0x01) {
                    if (payload[4] == 0x01) { //receive call
                        // Answering sets the flag only when receiveCall returns true, whereas the
                        // hang-up branch always sets it.
                        if (PhoneCallHelper.receiveCall()) {
                            ackPayload[2] = 1;
                        }
                    } else { //stop call
                        PhoneCallHelper.stopCall(ApplicationContext.context);
                        ackPayload[2] = 1;
                    }
                }
                //计算校验码
                int checkCode = (ackPayload[0] & 0xFF) + (ackPayload[1] & 0xFF) + (ackPayload[2] & 0xFF);
                // Only the low byte of the sum is kept; an answered call gives the reply C0 01 01
                // 00 C2.
                ackPayload[4] = (byte) checkCode;
                device.sendANCSMessage(ackPayload);
            };

        }
    },

    GET_APP_MSG_CONTENT(0xA1) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (frame, device) -> {
                byte[] payload = frame.getPayload();
                if (payload == null || payload.length < 8) {
                    return;
                }
                // The parser returns null when AncsManager does not know the id, and then nothing
                // is sent.
                AppMessage appMessage = parseAppMessageRequest(payload);
                if (appMessage == null) {
                    return;
                }
                // request app message title
                device.sendANCSMessage(appMessage.serialize());
                // get next app message
                AppMessage nextAppMessage = AncsManager.getInstance().queryNextAppMessage(appMessage.getId());
                if (nextAppMessage != null) {
                    device.sendANCSMessage(nextAppMessage.serialize());
                }
            };
        }

        private AppMessage parseAppMessageRequest(byte[] payload) {
            //2、短信信息编号
            byte[] smsMessageId = new byte[4];
            System.arraycopy(payload, 4, smsMessageId, 0, smsMessageId.length);
            ByteBuffer byteBufferId = ByteBuffer.allocate(4).put(smsMessageId);
            byteBufferId.flip();
            // ByteBuffer defaults to big-endian, so bytes 01 00 00 02 give the id 16777218.
            int appMessageId = byteBufferId.getInt();
            AppMessage appMessage = AncsManager.getInstance().queryAppMessage(appMessageId);
            if (appMessage == null) {
                return null;
            }
            // The flag and the lengths below are set on the object queryAppMessage returned, and
            // the caller serializes that same object, so they shape what is sent.
            appMessage.setGetContent(true);
            //3、数据内容
            int contentLength = payload.length - 8 - 2;
            if (contentLength > 0) {
                byte[] tlvBodyChecks = new byte[contentLength];
                System.arraycopy(payload, 8, tlvBodyChecks, 0, tlvBodyChecks.length);
                // Each entry is 3 bytes: a tag and a big-endian 16-bit value that is taken as the
                // length itself, so there are no value bytes to skip. A trailing partial entry is
                // ignored. For example, 02 00 20 03 01 00 sets title length 32 and content length
                // 256.
                for (int i = 0; i + 3 <= tlvBodyChecks.length; ) {
                    byte tlvCmd = tlvBodyChecks[i];
                    byte[] tlvLengthByte = new byte[2];
                    System.arraycopy(tlvBodyChecks, i + 1, tlvLengthByte, 0, tlvLengthByte.length);
                    ByteBuffer byteBufferLength = ByteBuffer.allocate(tlvLengthByte.length).put(tlvLengthByte);
                    byteBufferLength.flip();
                    short length = byteBufferLength.getShort();
                    //TLV内容重组
                    i += 1 + tlvLengthByte.length;
                    switch (tlvCmd) {
                        case 0x02:
                            appMessage.setTitleLength(length);
                            break;
                        case 0x03:
                            appMessage.setContentLength(length);
                            break;
                        default:
                            // Any tag other than 0x02 or 0x03 ends the scan, and later entries are
                            // not read.
                            i = tlvBodyChecks.length;
                            break;
                    }
                }
            }
            return appMessage;
        }
    },

    APP_MSG_RESPONSE(0x04) {

        // Byte 1 gives the frame length n. Bytes 2..n-1 are summed and compared with the
        // big-endian 16-bit value at positions n and n+1. An n that reaches past the payload
        // throws, and the exception is logged and counted as invalid.
        private boolean checksumValid(byte[] payload, String id) {
            boolean checksumValid = false;
            try {
                int sum = 0;
                int frameLength = payload[1] & 0xFF; //帧长
                for (int i = 2; i < frameLength; i++) { // 从命令开始
                    sum += payload[i] & 0xFF;
                }
                int receivedSum = ((payload[frameLength] & 0xFF) << 8) + (payload[frameLength + 1] & 0xFF);
                checksumValid = (sum == receivedSum);
            } catch (Exception e) {
                Log.e(EventType.NOR, id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            return checksumValid;
        }

        @Override
        public DataAction<BandDevice> getAction() {
            return (frame, device) -> {
                byte[] payload = frame.getPayload();
                if (payload == null || payload.length < 9) {
                    return;
                }
                //发送失败，重新发
                //2、短信信息编号
                byte[] smsMessageId = new byte[4];
                System.arraycopy(payload, 4, smsMessageId, 0, smsMessageId.length);
                ByteBuffer byteBufferId = ByteBuffer.allocate(4).put(smsMessageId);
                byteBufferId.flip();
                int appMessageId = byteBufferId.getInt();
                // Only status 1 or 4 in byte 8 counts as delivered. Because && short-circuits, the
                // checksum is computed only for those.
                boolean delivered = (payload[8] == 1 || payload[8] == 4);
                boolean valid = delivered && checksumValid(payload, device.getId());
                AppMessage appMessage = AncsManager.getInstance().queryAppMessage(appMessageId);
                // Unknown ids are ignored, so they get neither a write result nor a resend.
                if (appMessage == null) {
                    return;
                }
                appMessage.setWriteSuccess(valid);
                if (!valid) {
                    // Counts 0, 1 and 2 resend and then increment, which gives up to three
                    // resends. At 3 the count resets to 0 without sending, so a later failure
                    // starts a new round.
                    if (appMessage.getResendCount() < 3) {
                        device.sendANCSMessage(appMessage.serialize());
                        appMessage.setResendCount(appMessage.getResendCount() + 1);
                    } else {
                        appMessage.setResendCount(0);
                    }
                }
            };
        }
    };

    int commandValue;

    AncsCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * No constant overrides decode, so ANCS frames never yield measurement data.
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

    @Override
    public MeasureCommand getWaitCommand(BandDevice device) {
        return null;
    }

    /**
     * Returns the first constant whose value matches, or UNKNOWN instead of null.
     */
    public static AncsCommand fromCommand(int commandValue) {
        for (AncsCommand command : AncsCommand.values()) {
            if (command.commandValue == commandValue) {
                return command;
            }
        }
        return UNKNOWN;
    }

}
