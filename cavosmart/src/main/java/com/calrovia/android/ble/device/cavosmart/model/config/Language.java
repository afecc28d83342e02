/*
 * Encodes the device language as one byte taken from LanguageCode.getCode and sends it with the
 * language command; defaultValue picks CHINESE_CN.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.model.enums.LanguageCode;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class Language extends AbstractConfig {

    private LanguageCode languageCode;

    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        // languageCode must be set, through the setter or defaultValue, before this runs, because
        // its code is read directly. The cast keeps only the low 8 bits, so a code of 256 would
        // arrive as 0.
        buffer.put((byte) languageCode.getCode());
        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        this.languageCode = LanguageCode.CHINESE_CN;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.LANGUAGE;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
    }
}
