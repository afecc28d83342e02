/*
 * Decodes a heart rate measurement packet: a flags byte followed by either an 8-bit or a 16-bit
 * rate. It keeps the rate and the sensor-contact bits of the flags.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;

public class RealTimeHr extends AbstractMeasureData {
    private int hr;

    private int status;

    @Override
    public void decode(byte[] values) {
        int offset = 0;

        int flag = values[offset];

        int hrValueFormat = (flag & 0x01);
        // Bits 0x02 and 0x08 are kept in place, so status can be 0, 2, 8 or 10.
        int sensorContact = (flag & 0x02) | (flag & 0x08);

        offset += 1;

        status = sensorContact;

        if (hrValueFormat == 0) {
            // Example: flags 0x00 followed by byte 0x48 gives hr 72.
            hr = values[offset] & 0xFF;
        } else {
            // A two-byte rate is read low byte first. Shorter input leaves hr unchanged.
            if (values.length >= 3) {
                hr = (values[offset++] & 0xFF) | ((values[offset++] & 0xFF) << 8);
            }
        }
    }
}
