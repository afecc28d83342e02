/*
 * Gives each of three languages an integer code: English 0, Chinese variants 1 and 2.
 */
package com.calrovia.android.ble.device.cavosmart.model.enums;

public enum LanguageCode {
    CHINESE_CN(1),
    CHINESE_TW(2),
    ENGLISH(0);

    LanguageCode(int code) {
        this.code = code;
    }

    private int code;

    public int getCode() {
        return code;
    }
}
