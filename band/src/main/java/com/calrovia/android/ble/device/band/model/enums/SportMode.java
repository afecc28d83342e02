/*
 * Lists sport modes, each with a mode id and a second global type code, and tells a parser which
 * fields a workout record carries for each mode. The default methods describe the common layout,
 * and constants with bodies override only what differs. getFlag reads the mode's flag word from
 * the buffer, and the has... methods that take an int test bits of that word, so getFlag is called
 * first and its result passed on.
 */
package com.calrovia.android.ble.device.band.model.enums;

import java.nio.ByteBuffer;

/**
 * <p>
 * 运动模式
 * </p>
 */
public enum SportMode {
    UN_KNOW(0, 0),
    /**
     * Running reports frequency whatever the flag holds, reports neither speed nor distance, and
     * returns 2 from skip() instead of 0.
     */
    RUNNING(1, 1) {
        @Override
        public boolean hasSpeed() {
            return false;
        }

        @Override
        public boolean hasDistance(int distanceFlag) {
            return false;
        }

        @Override
        public boolean hasFrequency(int flag) {
            return true;
        }

        @Override
        public int skip() {
            return 2;
        }
    },
    HEALTH_WALKING(2, 2),
    RIDING(3, 3) {
        @Override
        public boolean hasStep() {
            return false;
        }
    },
    /**
     * Swimming drops steps, heart rates, speed and status and adds laps. It takes distance from
     * bit 0 of the distance flag and reads a 4-byte flag instead of 2.
     */
    SWIMMING(4, 4) {
        @Override
        public boolean hasStep() {
            return false;
        }

        @Override
        public boolean hasHeartRates() {
            return false;
        }

        @Override
        public boolean hasDistance(int distanceFlag) {
            return (distanceFlag & 1) == 1;
        }

        @Override
        public boolean hasLap() {
            return true;
        }

        @Override
        public boolean hasTarget(int flag) {
            // Bit meanings of the flag differ per mode. By default bit 0 is frequency and
            // bit 1 is target. For swimming, bits 1, 2 and 3 are stroke, swolf and arm pull, and
            // target moves to bit 4. For 0b1_0010, swimming reports stroke and target but no swolf
            // or arm pull.
            return ((flag >> 4) & 1) == 1;
        }

        @Override
        public boolean hasSpeed() {
            return false;
        }

        @Override
        public boolean hasStatus() {
            return false;
        }

        @Override
        public boolean hasSwimStoke(int flag) {
            return ((flag >> 1) & 1) == 1;
        }

        @Override
        public boolean hasSwimSwolf(int flag) {
            return ((flag >> 2) & 1) == 1;
        }

        @Override
        public boolean hasArmPull(int flag) {
            return ((flag >> 3) & 1) == 1;
        }

        @Override
        public int getFlag(ByteBuffer byteBuffer) {
            return byteBuffer.getInt();
        }
    },
    BODYBUILDING(5, 5),
    /**
     * NEW_RUNNING shares global type 1 with RUNNING but keeps the default field set, since it has
     * no overriding body.
     */
    NEW_RUNNING(6, 1),
    TREADMILL(7, 15),
    ELLIPTICAL(8, 16),
    AEROBIC(9, 0) {

    },
    BASKETBALL(10, 6),
    /**
     * Football keeps frequency on bit 0 and moves target to bit 2. Flag 0b1010 means frequency
     * absent, max pitch heart rate present, target absent and max sprint speed present.
     */
    FOOTBALL(11, 7) {
        @Override
        public boolean hasMaxPitchHeartRate(int flag) {
            return ((flag >> 1) & 1) == 1;
        }

        @Override
        public boolean hasTarget(int flag) {
            return ((flag >> 2) & 1) == 1;
        }

        @Override
        public boolean hasMaxSprintSpeed(int flag) {
            return ((flag >> 3) & 1) == 1;
        }
    },
    BADMINTON(12, 8),
    VOLLEYBALL(13, 9),
    PING_PONG(14, 10),
    YOGA(15, 11),
    E_SPORT(16, 12),
    AEROBICS_RUN_12MINS(17, 0),
    AEROBICS_WALK_6MINS(18, 0),
    FITNESS_DANCE(19, 19),
    TAIJI(20, 20),
    CRICKET(21, 0),
    ROWING_MACHINE(22, 0),
    SPINNING(23, 0),
    INDOOR_RIDING(24, 0),
    FREE_SPORT(25, 0),
    SKIPPING_ROPE(27, 0),
    CLIMBING(28, 0),
    hockey(29, 0),
    tennis(30, 0),
    HILT(31, 0),
    INDOOR_WALKER(32, 0),
    RIDING_HORSE(33, 0),
    shuttlecock(34, 0),
    BOXING(35, 0),
    FIELD_RUN(36, 0),
    SKIING(37, 0),
    gymnastics(38, 0),
    ICE_HOCKEY(39, 0),
    Taekwondo(40, 0),
    WALKING_MACHINE(41, 0),
    ON_FOOT(42, 0),
    DANCE(43, 0),
    track_and_field(44, 0),
    ABS_BACK(45, 0),
    KARATE(46, 0),
    RELAX(47, 0),
    CROSS(48, 0),
    Pilates(49, 0),
    CROSS_MATCHING(50, 0),
    FUNCTIONAL(51, 0),
    PYGSICAL(52, 0),
    SHOTTING(53, 0),
    softness(54, 0),
    MIX_OXYGEN(55, 0),
    LATIN(56, 0),
    STREET_DANCE(57, 0),
    FREE_BOXING(58, 0),
    BALLET(59, 0),
    AUSTRIA_FOOTBALL(60, 0),
    KONGFU(61, 0),
    CLIMB_FLOOR(62, 0),
    HAND_BALL(63, 0),
    BASE_BALL(64, 0),
    BOWLING(65, 0),
    Squash(66, 0),
    CURLING(67, 0),
    HUNTING(68, 0),
    BOARD_SKIING(69, 0),
    ARDER_SPORT(70, 0),
    AMERICA_FOOTBALL(71, 0),
    handcar(72, 0),
    FISHING(73, 0),
    Frisbee(74, 0),
    rugby(75, 0),
    GOLF(76, 0),
    STYLE_DANCE(77, 0),
    MOUNT_SKIING(78, 0),
    ON_SNOW_SPORT(79, 0),
    MEDIATION(80, 0),
    CORE_TRAINING(81, 0),
    SKATING(82, 0),
    FITNESS_GAME(83, 0),
    FITNESS_gymnastics(84, 0),
    GROUP_gymnastics(85, 0),
    BOXING_gymnastics(86, 0),
    LONG_HOCKEY(87, 0),
    FOAM_ROLLER(88, 0),
    Wrestling(89, 0),
    SWORD(90, 0),
    SOFTBALL(91, 0),
    horizontal_bar(92, 0),
    horizontal_double_bar(93, 0),
    SKIDDING(94, 0),
    HULA_HOOP(95, 0),
    dart(96, 0),
    pickleball(97, 0),
    sit_up(98, 0),
    Stepping(99, 0),
    /**
     * Type values run from 0 to 100 with 26 absent, so fromType(26) returns UN_KNOW; many modes
     * use global type 0.
     */
    INDOOR_SWIM(100, 0); // 室内游泳

    SportMode(int type, int globalType) {
        this.type = type;
        this.globalType = globalType;
    }

    public boolean hasStep() {
        return true;
    }

    public boolean hasDistance(int distanceFlag) {
        return true;
    }

    public boolean hasSpeed() {
        return true;
    }

    public boolean hasLap() {
        return false;
    }

    public boolean hasHeartRates() {
        return true;
    }

    public boolean hasStatus() {
        return true;
    }

    public boolean hasMaxPitchHeartRate(int flag) {
        return false;
    }

    /**
     * In the default layout, bit 0 of the flag is frequency and bit 1 is target (hasTarget), so
     * flag 0b11 reports both.
     */
    public boolean hasFrequency(int flag) {
        return (flag & 1) == 1;
    }

    public boolean hasMaxSprintSpeed(int flag) {
        return false;
    }

    public boolean hasTarget(int flag) {
        return ((flag >> 1) & 1) == 1;
    }

    public boolean hasSwimStoke(int flag) {
        return false;
    }

    public boolean hasSwimSwolf(int flag) {
        return false;
    }

    public boolean hasArmPull(int flag) {
        return false;
    }

    /**
     * Reads a signed 2-byte short, moving the position by 2, and widens it to int. 0x8001 becomes
     * -32767, and the bit tests still see bits 0 and 15 set.
     */
    public int getFlag(ByteBuffer byteBuffer) {
        return byteBuffer.getShort();
    }

    public int skip() {
        return 0;
    }

    /**
     * Scans by type only: globalType is not consulted, and unknown types return UN_KNOW.
     */
    public static SportMode fromType(int type) {
        for (SportMode sportMode : SportMode.values()) {
            if (sportMode.type == type) {
                return sportMode;
            }
        }
        return UN_KNOW;
    }

    public int getType() {
        return type;
    }

    public int getGlobalType() {
        return globalType;
    }

    /**
     * type identifies the mode for fromType and is unique per constant, while globalType repeats
     * across modes.
     */
    private int type;
    private int globalType;
}
