/*
 * Serialises a call or app-message reminder setting and keeps AncsManager's per-app enable state
 * in step with it. createBuffer first makes sure an app id exists, then writes one of two layouts:
 * a 7-byte block for built-in reminder types or a 5-byte block keyed by app id for CUSTOM.
 * getCommand picks the command that matches the layout. ReminderType maps each type to its wire
 * byte and, for app types, to an AppType id used for the AncsManager state.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.ancs.AncsManager;
import com.calrovia.android.ble.core.ancs.app.AppType;
import com.calrovia.android.ble.core.application.model.enums.VibrationMode;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 来电/短信 提醒功能
 */
@DataType(1)
@Getter
@Setter
@EqualsAndHashCode(of = {"reminderType", "appPackageName"})
public class Call extends AbstractConfig {

    // Equality and hashing use only this field and appPackageName, so two settings for the same
    // type and package compare equal whatever their other fields.
    private ReminderType reminderType;
    private boolean      enable = true;
    private short        delay;
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    private short        vibrationTime  = 60;
    private int vibrationLevel =9;
    private int vibrationLevel1 =9;
    private String appPackageName;
    // -1 means not yet registered with AncsManager.
    private int appId = -1;

    @Override
    public ByteBuffer createBuffer() {

        // Registration happens for every type, not only CUSTOM, and the returned id is kept so
        // later calls reuse it.
        if(appId == -1){
            appId = AncsManager.getInstance().registerMessageType(appPackageName);
        }

        final ByteBuffer buffer = ByteBuffer.allocate(reminderType == ReminderType.CUSTOM ? 5 : 7).order(ByteOrder.BIG_ENDIAN);

        if(reminderType != ReminderType.CUSTOM){
            // Seven bytes: type code, enable, delay, vibration mode, time and two levels, each cut
            // to its low 8 bits, so a vibrationTime of 300 would be sent as 44.
            buffer.put((byte) reminderType.value).put((byte) (enable ? 1 : 0)).put((byte) delay)
                    .put((byte) vibrationMode.getValue()).put((byte) vibrationTime).put((byte) vibrationLevel).put((byte) vibrationLevel1);
        }else {
            // Five bytes: enable, 0xFF, 2, then the app id as a big-endian short.
            buffer.put((byte) (enable ? 1:0)).put((byte) -1).put((byte) 2).putShort((short)appId);
        }

        // Mirrors the enable state into AncsManager under the id from the type's getAppId, or the
        // registered app id for CUSTOM.
        reminderType.enable(appId, enable);
        return buffer;
    }

    @Override
    public Command getCommand() {
        // Must agree with the layout chosen in createBuffer.
        return reminderType == ReminderType.CUSTOM ? com.calrovia.android.ble.core.command.Command.PUSH_MESSAGE_REMINDER_APP_ID_ENABLE : com.calrovia.android.ble.core.command.Command.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Yields one enabled setting for each of the 11 types left after dropping UNKNOWN,
        // MESSAGE, DISCONNECT and CUSTOM, and marks each enabled in AncsManager; the 0 id is
        // ignored because none of them is CUSTOM.
        return Stream.of(ReminderType.values())
                .filter(r-> r != ReminderType.DISCONNECT && r != ReminderType.CUSTOM && r != ReminderType.UNKNOWN && r != ReminderType.MESSAGE)
                .map(it->{
                    Call result = new Call();
                    result.setReminderType(it);
                    it.enable(0,true);
                    return result;
                }).collect(Collectors.toList());
    }

    public enum ReminderType {
        UNKNOWN(0x00),
        CALL(0x01),
        MESSAGE(0x02),
        DISCONNECT(0x03),
        SMS(0x04){
            @Override
            int getAppId() {
                return AppType.SMS.getAppId();
            }
        },
        WECHAT(0x05){
            @Override
            int getAppId() {
                return AppType.WECHAT.getAppId();
            }
        },
        QQ(0x06){
            @Override
            int getAppId() {
                return AppType.QQ.getAppId();
            }
        },
        FACEBOOK(0x07){
            @Override
            int getAppId() {
                return AppType.FACEBOOK.getAppId();
            }
        },
        TWITTER(0x08){
            @Override
            int getAppId() {
                return AppType.TWITTER.getAppId();
            }
        },
        LINE(0x09){
            @Override
            int getAppId() {
                return AppType.LINE.getAppId();
            }
        },
        GMAIL(0x0A){
            @Override
            int getAppId() {
                return AppType.GMAIL.getAppId();
            }
        },
        KAKAOTALK(0x0B){
            @Override
            int getAppId() {
                return AppType.KAKAO.getAppId();
            }
        },
        WHATSAPP(0x0C){
            @Override
            int getAppId() {
                return AppType.WHATSAPP.getAppId();
            }
        },
        SEWELLNESS(0xFE){
            @Override
            int getAppId() {
                return AppType.SE_WELLNESS.getAppId();
            }
        },
        CUSTOM(0xFF),
        ;
        /**
         * The type code written as the first byte of the 7-byte layout.
         */
        private int value;


        ReminderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns -1 for types without an AppType, such as CALL.
         */
        int getAppId(){return -1;}

        /**
         * CUSTOM uses the id passed in; every other type uses its own getAppId and ignores the
         * argument.
         */
        public void enable(int appId,boolean enable){
            AncsManager.getInstance().setAppMessageEnable(this == CUSTOM ? appId : getAppId(), enable);
        }
    }
}
