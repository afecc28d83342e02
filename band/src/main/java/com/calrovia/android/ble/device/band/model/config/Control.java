/*
 * Sends one control instruction to the band, such as reboot, unbind or find-phone, on the
 * control-status command. The chosen State goes out as its ordinal after four zero bytes, and
 * equality depends only on the fixed command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 控制设备
 */
public class Control extends AbstractConfig {
    /**
     * 控制指令
     */
    private State state;

    @Override
    public ByteBuffer createBuffer() {
        // state must be set first. ByteBuffer's default big-endian order applies. For example,
        // REBOOT has ordinal 3, giving the bytes 00 00 00 00 03.
        return ByteBuffer.allocate(5).putInt(0x00).put((byte) state.ordinal());
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than a list, so Control supplies no default entries.
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_CONTROL_STATUS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Control that = (Control) o;
        // Every instance shares one command, so all Control objects compare equal regardless of
        // state.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return (getCommand() != null ? getCommand().hashCode() : 0);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * The wire value is the ordinal, LOGIN 0 through FIND 9, so inserting or reordering constants
     * changes the byte sent for every later one.
     */
    public enum State {
        /**
         * 登录
         */
        LOGIN,

        /**
         * 设备断连
         */
        DISCONNECT,

        /**
         * 解除绑定信息
         */
        UNBIND,

        /**
         * 设备会直接重启。
         */
        REBOOT,

        /**
         * 保存的所有设置恢复出厂设置
         */
        RECOVERY,

        /**
         * 关机功能
         */
        SHUTDOWN,

        /**
         * 寻找手机功能
         */
        DISCOVER,

        /**
         * 停止寻找手机功能
         */
        STOP_DISCOVER,

        /**
         * 停止寻找手机功能（手机端主动停止)
         */
        STOP_DISCOVER_MOBILE,
        /**
         * 启动寻找设备
         */
        FIND


    }
}
