/*
 * Screen states a meter reports in real-time frames, each tied to a one-byte code.
 */
package com.calrovia.android.ble.device.bloodsugar.model;

public enum State {
    /**
     * 上一次实时测量结果
     */
    LAST(0x10),
    /**
     * 测试界面
     */
    TEST_PAGE(0x11),
    /**
     * 等待放血界面
     */
    WAIT_BLOOD(0x22),
    /**
     * 已经放血界面
     */
    ALREADY(0x33),
    /**
     * 实时测量结果界面
     */
    RESULT(0x44),
    /**
     * 警告界面
     */
    WARN(0x55);

    int cmd;

    State(int cmd) {
        this.cmd = cmd;
    }

    /**
     * Checks each state for a matching code and returns null when none matches, for example 0x66.
     */
    public static State fromCmd(int cmd) {
        for (State state : State.values()) {
            if (state.cmd == cmd) {
                return state;
            }
        }
        return null;
    }
}
