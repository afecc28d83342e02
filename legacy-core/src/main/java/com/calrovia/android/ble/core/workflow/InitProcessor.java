/*
 * Answers an A6 device's init request. The request's hex data is parsed into AuthInitForA6, whose
 * flag byte says which settings follow. The processor replaces a nonzero MTU with 20 and fills the
 * flagged UTC, time-zone and clock fields with current values. It then writes a positive ack to
 * the ack characteristic, writes the serialized reply built by toBytes to the data characteristic,
 * and starts the START_MEASURE_DATA workflow with the same frame.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ISerializer;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Process(Workflow.RECEIVE_INIT_REQUEST)
public class InitProcessor extends IProcessor {

    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) {
        AuthInitForA6 auth = AuthInitForA6.initFromData(DataUtils.hexStringToBytes(frame.getData()));
        // A flagged MTU of 0 counts as absent, so it is neither replaced nor echoed back.
        if (auth.isMtu()) {
            auth.mtu = 20;
        }
        if (auth.isSettingUtc) {
            auth.setUtc((int) (System.currentTimeMillis() / 1000));
        }
        if (auth.isSettingTimeZone) {
            // The time-zone code must be a hex string, or parseInt throws NumberFormatException
            // before anything is written.
            String timezoneCode = DateUtils.getTimezoneCode(DateUtils.getCurrentTimezoneOffset());
            auth.setTimeZone(Integer.parseInt(timezoneCode, 16));
        }
        if (auth.isSettingTimeStamp) {
            auth.setTimeStamp(DateUtils.getCurrentYear(),
                    DateUtils.getCurrentMonth(),
                    DateUtils.getCurrentDay(),
                    DateUtils.getCurrentHour(),
                    DateUtils.getCurrentMin(),
                    DateUtils.getCurrentSecond());
        }
        // The serializer is picked by the device's protocol service, and the reply below is
        // serialized with a null serial number.
        ISerializer serializer = bleDevice.getSerializer(bleDevice.getDeviceInfo().getProtocolService());
        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), serializer.makeAck(true), true, false);
        byte[] value = serializer.serializer(null, auth.toBytes());
        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(), value, false, false);
        bleDevice.process(Workflow.START_MEASURE_DATA, frame);
    }

    /**
     * Mirrors the init request's flag byte and the values that follow it, and is used both to read
     * the request and to build the reply; each setter stores its value and sets the matching flag.
     */
    static class AuthInitForA6 {
        private int mtu; //bit0 0无mtu,1有
        private boolean isSlaveLatency;//bit1 0无Slave Latency Configuration,1有
        /**
         * Read as 2 bytes, but only its low byte is written back.
         */
        private int slaveLatency;
        private boolean isSupervisoryTimeOut; //bit2 0无Supervisory Time-out Configuration,1有
        /**
         * Same as slaveLatency: two bytes are read in and only the low byte goes out.
         */
        private int supervisoryTimeOut;
        private boolean isSettingUtc = false; //bit3 0无UTC设置,1有UTC设置
        private boolean isSettingTimeZone = false;//bit4 0无time zone设置,1有time zone设置
        private boolean isSettingTimeStamp = false;//bit5 0无时间设置,1有时间设置
        private int utc;
        private int timeZone;
        private int year, month, day, hour, min, second;

        public void setSlaveLatency(int slaveLatency) {
            isSlaveLatency = true;
            this.slaveLatency = slaveLatency;
        }

        public void setSupervisoryTimeOut(int supervisoryTimeOut) {
            isSupervisoryTimeOut = true;
            this.supervisoryTimeOut = supervisoryTimeOut;
        }

        public void setUtc(int utc) {
            this.utc = utc;
            isSettingUtc = true;
        }

        public void setTimeZone(int timeZone) {
            this.timeZone = timeZone;
            isSettingTimeZone = true;
        }

        public void setTimeStamp(int year, int month, int day, int hour, int min, int second) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.min = min;
            this.second = second;
            isSettingTimeStamp = true;
        }

        public boolean isMtu() {
            return mtu != 0;
        }

        /**
         * Layout: a 2-byte command (only logged), one flag byte, then a 2-byte unsigned value for
         * each of bits 0, 1 and 2, in that order; bits 3 to 5 only set flags. Example: flag 0x29
         * (binary 101001) reads one MTU value and sets the UTC and timestamp flags. Missing bytes
         * throw BufferUnderflowException.
         */
        public static AuthInitForA6 initFromData(byte[] data) {
            AuthInitForA6 result = new AuthInitForA6();
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            short command = byteBuffer.getShort();
            Log.i(String.valueOf(command));
            int code = UnsignedBytes.toInt(byteBuffer.get());
            if ((code & 1) == 1) {
                result.mtu = byteBuffer.getChar();
            }
            if ((code >> 1 & 1) == 1) {
                result.setSlaveLatency(byteBuffer.getChar());
            }
            if ((code >> 2 & 1) == 1) {
                result.setSupervisoryTimeOut(byteBuffer.getChar());
            }
            result.isSettingUtc = (code >> 3 & 1) == 1;
            result.isSettingTimeZone = (code >> 4 & 1) == 1;
            result.isSettingTimeStamp = (code >> 5 & 1) == 1;
            byteBuffer.clear();
            return result;
        }

        /**
         * Builds the reply as a hex string, then decodes it to bytes: the command, the flag byte,
         * then the flagged values in bit order. Example: an MTU of 20 with UTC and time zone set
         * gives flag 1|8|16 = 25, written as hex 19. Then come the MTU as hex 14, the UTC bytes
         * and the time-zone byte.
         */
        byte[] toBytes() {
            String command = DataUtils.byte2hexString(DataUtils.to4Bytes((short)Command.DEVICE_A6_RESPONSE_INIT.getCommndValue()));
            StringBuilder mutableResult = new StringBuilder();
            mutableResult.append(command);
            int code = 0;
            if (isMtu()) code |= 1;
            if (isSlaveLatency) code |= 1 << 1;
            if (isSupervisoryTimeOut) code |= 1 << 2;
            if (isSettingUtc) code |= 1 << 3;
            if (isSettingTimeZone) code |= 1 << 4;
            if (isSettingTimeStamp) code |= 1 << 5;
            mutableResult.append(DataUtils.formatWithZero(Integer.toHexString(code & 0xff), 2));

            if (isMtu()) {
                mutableResult.append(DataUtils.formatWithZero(Integer.toHexString(mtu), 2));
            }
            if (isSlaveLatency) {
                mutableResult.append(DataUtils.formatWithZero(Integer.toHexString(slaveLatency & 0xff), 2));
            }
            if (isSupervisoryTimeOut) {
                mutableResult.append(DataUtils.formatWithZero(Integer.toHexString(supervisoryTimeOut & 0xff), 2));
            }
            //先放bit位，再放其他位
            if (isSettingUtc) {
                mutableResult.append(DataUtils.byte2hexString(DataUtils.to4Bytes(utc)));
            }
            if (isSettingTimeZone) {
                mutableResult.append(DataUtils.formatWithZero(Integer.toHexString(timeZone), 2));
            }
            if (isSettingTimeStamp) {
                // The 7-byte array takes the year encoding followed by month, day, hour, minute
                // and second as one byte each. So the year must encode in at most 2 bytes, or a
                // later store throws ArrayIndexOutOfBoundsException.
                int index = 0;
                byte[] timeStamp = new byte[7];
                byte[] _year = DataUtils.to4Bytes((short) year);
                System.arraycopy(_year, 0, timeStamp, index, _year.length);
                index+=_year.length;
                timeStamp[index] = (byte)(month&0xff);
                index++;
                timeStamp[index] = (byte)(day&0xff);
                index++;
                timeStamp[index] = (byte)(hour&0xff);
                index++;
                timeStamp[index] = (byte)(min&0xff);
                index++;
                timeStamp[index] = (byte)(second&0xff);
                index++;
                mutableResult.append(DataUtils.byte2hexString(timeStamp));
            }

            return DataUtils.decodeHex(mutableResult.toString().toCharArray());
        }
    }
}
