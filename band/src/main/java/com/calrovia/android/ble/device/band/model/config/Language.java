/*
 * Sends the band's display language as its code text followed by a zero byte. Each LanguageCode
 * constant carries that text. Equality depends only on the constant command, so all instances are
 * equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @desc 推送手环语言
 */
@Getter
@Setter
public class Language extends AbstractConfig {
    private LanguageCode languageCode;

    @Override
    public ByteBuffer createBuffer() {
        // The buffer holds the code, its zero terminator and four more bytes that are left as
        // zero. For ENGLISH, "en\0" is 3 bytes and the buffer is 7. A null languageCode throws.
        return ByteBuffer.allocate(4 + (languageCode.getCode() + "\0").getBytes().length)
                .put((languageCode.getCode() + "\0").getBytes());
    }

    public List<? extends AbstractConfig> defaultValue() {
        // The default language is simplified Chinese; this instance is changed and returned in a
        // new list.
        languageCode = Language.LanguageCode.CHINESE_CN;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_LANGUAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            Language language = (Language) o;
            return getCommand() != null ? getCommand().equals(language.getCommand())
                    : language.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    /**
     * Every code string is ASCII, so under UTF-8 its byte count equals its character count.
     */
    public enum LanguageCode {
        CHINESE_CN("zh-CN"),
        CHINESE_TW("zh-TW"),
        ENGLISH("en"),
        JAPANESE("ja"),
        KOREAN("ko"),
        FRENCH("fr");

        private String code;

        private LanguageCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
