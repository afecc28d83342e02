/*
 * Turns command codes received from the device into actions on the phone side. fromCommand maps a
 * numeric code to a constant, and the caller then invokes handle with the BleDevice and the raw
 * packet. CALL_STOP validates a checksum, answers or ends the phone call, and writes a 7-byte
 * reply to the ANCS write characteristic. GET_APP_MSG_CONTENT and APP_MSG_RESPONSE both read a
 * big-endian message id from bytes 4..7 and look it up through the ANCS singleton.
 * GET_APP_MSG_CONTENT records the title and content lengths the device asked for and resends the
 * message in content form, while APP_MSG_RESPONSE records whether the write succeeded and retries
 * on failure.
 */
package com.calrovia.android.ble.core.ancs.enums;

import android.content.Context;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.ancs.ANCS;
import com.calrovia.android.ble.core.ancs.model.AppMessage;
import com.calrovia.android.ble.core.ancs.utils.PhoneCall;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.utils.Log;

import java.nio.ByteBuffer;

public enum ANCSCommand {

    UNKNOWN(-1),
    CALL_STOP(0xA0) {
        @Override
        public void handle(BleDevice bleDevice, byte[] data) {
            // Seven bytes are the minimum, because receivePhoneCommand reads indexes 2 through 6
            // without further checks.
            if (data == null || data.length < 7) {
                Log.e(null, "invalid call command length");
                return;
            }
            byte[] phoneResponse = receivePhoneCommand(data, ApplicationContext.context);
            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID.getUuid(), phoneResponse, false, false);
        }

        public byte[] receivePhoneCommand(byte[] command, Context appContext) {
            byte sumError = 0;
            byte sumSuccess = 1;
            byte[] respon = new byte[7];
            // The device sends a big-endian 16-bit sum of bytes 2..4 in bytes 5..6. For example,
            // bytes 2..4 of 0xA0, 0x01, 0x01 must be followed by 0x00, 0xA2.
            int commandSum = ((command[5] & 0xFF) << 8) + (command[6] & 0xFF);
            int sum = (command[2] & 0xFF) + (command[3] & 0xFF) + (command[4] & 0xFF);
            respon[0] = 0x01;
            respon[1] = 0x05;
            respon[2] = (byte) 0xC0;
            // The reply echoes byte 3 of the request, and byte 4 of the reply carries 1 for
            // success or 0 for error.
            respon[3] = command[3];
            if (commandSum == sum) {
                // Action is taken only when byte 3 is 0x01 and the sum matches. A byte 4 of 0x01
                // answers the call, and any other value ends it, which always counts as success.
                if (command[3] == 0x01) {
                    if (command[4] == 0x01) {
                        if (PhoneCall.receiveCall()) {
                            respon[4] = sumSuccess;
                        } else {
                            respon[4] = sumError;
                        }
                    } else {
                        PhoneCall.stopCall(appContext);
                        respon[4] = sumSuccess;
                    }
                } else {
                    respon[4] = sumError;
                }
            } else {
                respon[4] = sumError;
            }
            respon[5] = 0x00;
            // The reply's checksum is the low byte of the sum of reply bytes 2..4. For example,
            // 0xC0 + 0x01 + 0x01 = 0xC2.
            respon[6] = (byte) ((respon[2] & 0xFF) + (respon[3] & 0xFF) + (respon[4] & 0xFF));
            return respon;
        }
    },
    GET_APP_MSG_CONTENT(0xA1) {
        @Override
        public void handle(BleDevice bleDevice, byte[] data) {
            // Eight bytes are needed so that the 4-byte id at offset 4 can be read.
            if (data == null || data.length < 8) {
                Log.e(null, "invalid app message request length");
                return;
            }
            AppMessage appMessage = parseAppMessage(data);
            if (appMessage == null) {
                return;
            }
            // The message has just been switched to content mode, so this send carries the title
            // and content blocks instead of the summary.
            bleDevice.sendAncsMessage(appMessage);
        }

        /**
         * parse appMessage content length
         */
        private AppMessage parseAppMessage(byte[] data) {
            // The message id is read as a big-endian int from bytes 4..7.
            int messageIdStart = 4;
            int messageLength = 4;
            byte[] messageIdBytes = new byte[messageLength];
            System.arraycopy(data, messageIdStart, messageIdBytes, 0, messageIdBytes.length);
            ByteBuffer bf = ByteBuffer.allocate(4).put(messageIdBytes);
            bf.flip();
            int id = bf.getInt();
            AppMessage appMessage = ANCS.getInstance().queryAppMessage(id);
            if (appMessage == null) {
                return null;
            }
            // The content flag makes AppMessage.serialize build blocks using the lengths recorded
            // below.
            appMessage.setGetContent(true);
            int messageConfigStart = 8;
            int crcLength = 2;
            // Configuration entries lie between byte 8 and the 2 trailing checksum bytes. For
            // example, a 14-byte packet has 4 configuration bytes, and a 10-byte packet has none,
            // so the lengths stay at -1.
            int messageConfigLength = data.length - messageConfigStart - crcLength;
            if (messageConfigLength > 0) {
                byte[] tmp = new byte[messageConfigLength];
                System.arraycopy(data, messageConfigStart, tmp, 0, tmp.length);
                int index = 0;
                // each entry: command byte followed by a 2-byte length
                while (index + 2 < tmp.length) {
                    byte command = tmp[index];
                    byte[] lengthByte = new byte[2];
                    System.arraycopy(tmp, index + 1, lengthByte, 0, lengthByte.length);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(lengthByte.length).put(lengthByte);
                    byteBuffer.flip();
                    // The mask reads the length as unsigned, 0..65535, and it becomes the byte
                    // limit for trimming the title or content.
                    int length = byteBuffer.getShort() & 0xFFFF;
                    index += lengthByte.length + 1;
                    switch (command) {
                        case 2:
                            appMessage.setTitleLength(length);
                            break;
                        case 3:
                            appMessage.setContentLength(length);
                            break;
                        default:
                            // An unrecognised entry type ends parsing, because entries have no
                            // self-describing size beyond this header.
                            index = tmp.length;
                            break;

                    }
                }
            }
            return appMessage;
        }
    },
    APP_MSG_RESPONSE(0x04) {
        @Override
        public void handle(BleDevice bleDevice, byte[] data) {
            if (data == null || data.length < 9) {
                Log.e(null, "invalid app message response length");
                return;
            }
            byte[] idBytes = new byte[4];
            System.arraycopy(data, 4, idBytes, 0, idBytes.length);
            ByteBuffer bf = ByteBuffer.allocate(4).put(idBytes);
            bf.flip();
            int id = bf.getInt();
            // A status byte of 0x01 or 0x04 counts as delivered, but only if the checksum also
            // matches.
            boolean result = (data[8] == 0x01 || data[8] == 0x04);
            result = result && checkSum(data);
            AppMessage appMessage = ANCS.getInstance().queryAppMessage(id);
            if (appMessage == null) {
                return;
            }
            appMessage.setWriteSuccess(result);
            if (!result) {
                // A failed write is resent at most 3 times, counting up after each send. Once the
                // limit is reached the counter returns to 0, so a later failure starts a new round
                // of retries.
                if (appMessage.getResendCount() < 3) {
                    bleDevice.sendAncsMessage(appMessage);
                    appMessage.setResendCount(appMessage.getResendCount() + 1);
                } else {
                    appMessage.setResendCount(0);
                }
            }
        }

        // Byte 1 gives the offset of the checksum. Bytes 2..size-1 are summed and compared with
        // the big-endian value at size and size+1. For example, when data[1] = 9, bytes 2..8 are
        // summed against bytes 9..10. An out-of-range offset throws, which is caught and yields
        // false.
        private boolean checkSum(byte[] data) {
            boolean result = false;
            try {
                int sum = 0;
                int size = (data[1] & 0xFF);
                for (int i = 2; i < size; i++) {
                    sum += (data[i] & 0xFF);
                }
                int commandSum = ((data[size] & 0xFF) << 8) + (data[size + 1] & 0xFF);
                result = (commandSum == sum);
            } catch (Exception e) {
                Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            return result;
        }
    };

    /**
     * This is the wire code that fromCommand matches against.
     */
    int command;

    ANCSCommand(final int command) {
        this.command = command;
    }

    /**
     * The default does nothing, and that is the behaviour UNKNOWN keeps for unrecognised codes.
     */
    public void handle(BleDevice bleDevice, byte[] data) {

    }

    /**
     * The lookup is a linear scan that returns the first constant whose code equals the value, or
     * UNKNOWN when none does.
     */
    public static ANCSCommand fromCommand(int value) {
        for (ANCSCommand command : ANCSCommand.values()) {
            if (command.command == value) {
                return command;
            }
        }
        return UNKNOWN;
    }


}
