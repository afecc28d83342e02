/*
 * Configures one kind of notification reminder on the band and builds the bytes that push it. A
 * built-in reminder type goes out as a seven-byte record on the calls-reminder command. CUSTOM
 * goes out as a five-byte record keyed by an app id, on the app-id-enable command. getCommand and
 * createBuffer both branch on the same CUSTOM test. createBuffer also registers the package name
 * with AncsManager when no app id is set yet, and ReminderType maps each type to its wire value
 * and, for app-backed types, an AncsManager app id.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.device.band.ancs.AncsManager;
import com.calrovia.android.ble.device.band.ancs.type.AppType;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 来电设置
 */
@DataType(value = 1)
public class Call extends AbstractConfig {

    /**
     * Sent as a single byte, so only the low 8 bits of the short reach the device.
     */
    private short delay;
    /**
     * 震动时间
     */
    private short vibrationTime = 60;
    /**
     * 震动模式
     */
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    /**
     * 震动强度
     */
    private int vibrationLevel = 9;

    /**
     * 震动强度1
     */
    private int vibrationLevel1 = 9;


    /**
     * Written as 1 or 0 in both record layouts, and handed to AncsManager each time createBuffer
     * runs.
     */
    private boolean enable = true;
    /**
     * Must be set before createBuffer, which reads its value and app id; it also selects the
     * command and the record layout.
     */
    private ReminderType reminderType;
    /**
     * -1 means no id is assigned yet; createBuffer then registers appPackageName with AncsManager
     * and keeps the returned id, so later calls reuse it. In a CUSTOM record it is written as a
     * two-byte short.
     */
    private int appId = -1;

    //用于注册ANCS通知
    private String appPackageName;


    @Override
    public ByteBuffer createBuffer() {
        // The check ignores the reminder type, so any instance whose appId is still -1 registers
        // appPackageName here.
        if (appId == -1) {
            appId = AncsManager.getInstance().registerMessageType(appPackageName);
        }
        // The size matches the branch below: seven one-byte fields for built-in types, or three
        // bytes plus a two-byte app id for CUSTOM.
        ByteBuffer buffer = ByteBuffer.allocate(reminderType == ReminderType.CUSTOM ? 5 : 7).order(ByteOrder.BIG_ENDIAN);
        if (reminderType != ReminderType.CUSTOM) {
            // Wire order is type value, enable flag, delay, vibration mode, vibration time, level,
            // level1. Each is cast to a byte, so SEWELLNESS's value 254 goes out as 0xFE.
            buffer.put((byte) reminderType.value)
                    .put((byte) (enable ? 1 : 0))
                    .put((byte) delay)
                    .put((byte) vibrationMode.getValue())
                    .put((byte) vibrationTime)
                    .put((byte) vibrationLevel)
                    .put((byte) vibrationLevel1);
        } else {
            // The CUSTOM record has no type byte: the enable flag, the fixed bytes 0xff and 0x02,
            // then the app id big-endian, so app id 300 becomes 0x01 0x2C.
            buffer
                    .put((byte) (enable ? 1 : 0))
                    .put((byte) 0xff)
                    .put((byte) 0x02)
                    .putShort((short) appId);
        }
        // Building the buffer also pushes the enable state to AncsManager, even if the buffer is
        // never sent: a CUSTOM entry under its registered app id.
        AncsManager.getInstance().setAppMessageEnable(reminderType == ReminderType.CUSTOM ? appId : reminderType.getAppId(), enable);
        return buffer;
    }

    @Override
    public MeasureCommand getCommand() {
        // Uses the same CUSTOM test as createBuffer, so the payload layout and the command always
        // agree.
        return reminderType == ReminderType.CUSTOM ? BandCommand.PUSH_MESSAGE_REMINDER_APP_ID_ENABLE : BandCommand.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
    }

    /**
     * Returns one new Call per remaining type, 11 in all: CALL, SMS through WHATSAPP, and
     * SEWELLNESS. Each type is also enabled in AncsManager as it is mapped, so calling this has
     * that side effect; this instance's own fields are left unchanged.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Stream.of(ReminderType.values())
                .filter(reminderType -> reminderType != ReminderType.DISCONNECT && reminderType != ReminderType.CUSTOM && reminderType != ReminderType.UNKNOWN && reminderType != ReminderType.MESSAGE)
                .map(reminderType -> {
                    Call call = new Call();
                    call.setReminderType(reminderType);
                    reminderType.enable(true);
                    return call;
                }).collect(Collectors.toList());
    }

    public ReminderType getReminderType() {
        return reminderType;
    }

    public boolean isEnable() {
        return enable;
    }

    public short getDelay() {
        return delay;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public short getVibrationTime() {
        return vibrationTime;
    }

    public int getVibrationLevel() {
        return vibrationLevel;
    }

    public int getVibrationLevel1() {
        return vibrationLevel1;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public int getAppId() {
        return appId;
    }

    public void setReminderType(ReminderType reminderType) {
        this.reminderType = reminderType;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setDelay(short delay) {
        this.delay = delay;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setVibrationTime(short vibrationTime) {
        this.vibrationTime = vibrationTime;
    }

    public void setVibrationLevel(int vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(int vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Call)) return false;
        final Call other = (Call) o;
        // A subclass that overrides canEqual can refuse equality with a plain Call, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$reminderType = this.getReminderType();
        final Object other$reminderType = other.getReminderType();
        // Only the reminder type and package name take part. Delay, vibration settings, the enable
        // flag and the app id are ignored, so Calls that differ only in those are equal.
        if (this$reminderType == null ? other$reminderType != null : !this$reminderType.equals(other$reminderType))
            return false;
        final Object this$appPackageName = this.getAppPackageName();
        final Object other$appPackageName = other.getAppPackageName();
        if (this$appPackageName == null ? other$appPackageName != null : !this$appPackageName.equals(other$appPackageName))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Call;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields as equals. A null field contributes 43, so with both null the
        // result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $reminderType = this.getReminderType();
        result = result * PRIME + ($reminderType == null ? 43 : $reminderType.hashCode());
        final Object $appPackageName = this.getAppPackageName();
        result = result * PRIME + ($appPackageName == null ? 43 : $appPackageName.hashCode());
        return result;
    }

    /**
     * Maps each reminder type to its wire code and to the AncsManager app id it uses; the constant
     * bodies override getAppId for app-backed types.
     */
    public enum ReminderType {
        /**
         * 未知
         */
        UNKNOWN(0),
        /**
         * 来电
         */
        CALL(1),
        /**
         * 消息
         */
        MESSAGE(2),
        /**
         * 断开连接提醒
         */
        DISCONNECT(3),
        /**
         * 短信
         */
        SMS(4) {
            @Override
            int getAppId() {
                return AppType.SMS.getAppId();
            }
        },
        /**
         * 微信
         */
        WECHAT(5) {
            @Override
            int getAppId() {
                return AppType.WECHAT.getAppId();
            }
        },
        /**
         * QQ
         */
        QQ(6) {
            @Override
            int getAppId() {
                return AppType.QQ.getAppId();
            }
        },
        /**
         * Facebook
         */
        FACEBOOK(7) {
            @Override
            int getAppId() {
                return AppType.FACEBOOK.getAppId();
            }
        },
        /**
         * Twitter
         */
        TWITTER(8) {
            @Override
            int getAppId() {
                return AppType.TWITTER.getAppId();
            }
        },
        /**
         * LINE
         */
        LINE(9) {
            @Override
            int getAppId() {
                return AppType.LINE.getAppId();
            }
        },
        /**
         * Gmail
         */
        GMAIL(10) {
            @Override
            int getAppId() {
                return AppType.GMAIL.getAppId();
            }
        },
        /**
         * KakaoTalk
         */
        KAKAOTALK(11) {
            @Override
            int getAppId() {
                return AppType.KAKAO.getAppId();
            }
        },
        /**
         * Whatsapp
         */
        WHATSAPP(12) {
            @Override
            int getAppId() {
                return AppType.WHATSAPP.getAppId();
            }
        },
        /**
         * SE Wellness
         */
        SEWELLNESS(254) {
            @Override
            int getAppId() {
                return AppType.SE_WELLNESS.getAppId();
            }
        },
        /**
         * 自定义消息提醒类型
         */
        CUSTOM(0xff);

        /**
         * For built-in types this is the first byte of the record. createBuffer never reads
         * CUSTOM's 0xff, since the CUSTOM layout has no type byte.
         */
        private int value;

        ReminderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Default for types without an override: UNKNOWN, CALL, MESSAGE, DISCONNECT and CUSTOM all
         * return -1.
         */
        int getAppId() {
            return -1;
        }

        public void enable(boolean enable) {
            // Forwards the flag to AncsManager under getAppId(), so CALL and the other types
            // without an override pass -1.
            AncsManager.getInstance().setAppMessageEnable(getAppId(), enable);
        }

    }
}
