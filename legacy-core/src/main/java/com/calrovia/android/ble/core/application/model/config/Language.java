/*
 * Holds the device display language and writes its code as a NUL-terminated byte string for
 * PUSH_LANGUAGE.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class Language extends AbstractConfig {

    private LanguageCode languageCode;

    @Override
    public ByteBuffer createBuffer() {
        // The buffer holds the code, a NUL and 4 more bytes left at zero. For "en" that is "en\0"
        // followed by four zeros, 7 bytes in all. languageCode must be set first or this line
        // throws.
        return ByteBuffer.allocate(4 + (languageCode.getCode() + "\0").getBytes().length)
                .put((languageCode.getCode() + "\0").getBytes());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Sets this instance to CHINESE_CN and returns it, so asking for the default overwrites
        // the current language.
        this.languageCode = LanguageCode.CHINESE_CN;
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_LANGUAGE;
    }

    public LanguageCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
    }

    public enum LanguageCode {
        CHINESE_CN("zh-CN"),
        CHINESE_TW("zh-TW"),
        ENGLISH("en"),
        JAPANESE("ja"),
        KOREAN("ko"),
        FRENCH("fr"),
        ;

        private String code;

        LanguageCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
