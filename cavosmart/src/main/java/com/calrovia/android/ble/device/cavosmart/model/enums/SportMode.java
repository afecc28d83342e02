/*
 * Pairs each sport mode with two integer codes, a type and a global type, and looks a mode up by
 * its type.
 */
package com.calrovia.android.ble.device.cavosmart.model.enums;

public enum SportMode {
    UN_KNOW(-1, -1),
    RUNNING(0, 1),
    //徒步
    HEALTH_WALKING(7, 2),
    //户外骑行
    RIDING(6, 3),
    //跑步机
    TREADMILL(8, 15),
    //自由训练
    FREE_SPORT(9, 24),
    //   平板支撑
    PLANK(10, 31);


    SportMode(int type, int globalType) {
        this.type = type;
        this.globalType = globalType;
    }

    private int type;

    private int globalType;

    /**
     * Scans values() in order for the first matching type; an unmatched value falls back to
     * UN_KNOW, so fromType(5) gives UN_KNOW while fromType(7) gives HEALTH_WALKING.
     */
    public static SportMode fromType(int type) {
        for (SportMode mode : values()) {
            if (mode.type == type) {
                return mode;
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
}
