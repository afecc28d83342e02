/*
 * Starts real-time measurement 100 ms after dispatch. It uses the measure-setting command for fat
 * scales and the blood-pressure data command for every other type, writing it on the A6 data
 * characteristic. It then leaves bind mode and marks the connection CONNECTED. LoginProcessor
 * dispatches here for blood-pressure devices outside a bind.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.DataUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 开始测量处理器
 */
@Process(Workflow.START_MEASURE_DATA)
public class StartMeasureProcessor extends IProcessor {
    @Override
    public void doWorkflow(final BleDevice bleDevice, final Frame frame) {
        /**
         * 延迟100ms，进行发送指令
         */
        Observable.timer(100, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                // The command is chosen by device type and turned into hex before the two
                // single-byte fields are appended.
                final String command = DataUtils.byte2hexString(DataUtils.to4Bytes((short) (bleDevice.getDeviceInfo().getDeviceType() == DeviceType.FatScale ? Command.DEVICE_A6_MEASURE_SETTING.getCommndValue() : Command.GET_BP_MEASURE_DATA.getCommndValue())));
                final StringBuffer sb = new StringBuffer();
                sb.append(command);
                sb.append("01"); // 数据长度
                sb.append("01"); // 实时测试模式
                byte[] bytes = DataUtils.decodeHex(sb.toString().toCharArray());
                bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(),
                        bleDevice.getSerializer(bleDevice.getDeviceInfo().getProtocolService()).serializer(null, bytes), false, false);
                // Clearing the bind flag after the write means a later login on this device takes
                // the non-bind path and skips the pairing notice.
                bleDevice.setBindProcess(false);
                /**
                 * 数据开始同步，等待获取数据
                 */
                bleDevice.updateConnectStatus(ConnectionState.CONNECTED);
            }
        });
    }
}
