/*
 * Pairs a message type with a flag saying whether that type is enabled.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 这个类 是消息类型开关
 */
public class MessageSwitch {
    @Getter
    @Setter
    MessageType messageType;
    @Getter
    @Setter
    boolean enable;
}
