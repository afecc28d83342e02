package com.calrovia.android.ble.core.application.model.enums;

public enum ConfigStatus {
    SUCCESS,
    FAILED,
    SETTING_TIMEOUT,
    DEVICE_NOT_FOUND,
    DEVICE_NOT_CONNECTED,
    UN_SUPPORT_CONFIG_ITEM,
    FILE_ERROR
}
