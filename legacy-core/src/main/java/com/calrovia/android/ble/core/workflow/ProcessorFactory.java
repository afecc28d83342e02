/*
 * Maps each Workflow to a processor through a lazily created singleton. Keys are the enum
 * constants' names, and create looks the name up. When no entry exists it falls back to a new
 * processor that only logs, so callers always get a non-null IProcessor. Each registered processor
 * is one instance, reused for every device and frame.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备通信业务处理程序
 */
public class ProcessorFactory {

    /**
     * A new Workflow constant needs an entry here; RECEIVE_UNBIND_RESULT has none, so it receives
     * the logging fallback.
     */
    private Map<String, IProcessor> map = new HashMap<String, IProcessor>() {{
        put(Workflow.A5_BIND_RESULT.name(), new A5BindResultProcessor());
        put(Workflow.A5_INITIALIZE_DEVICE_INFO.name(), new A5InitializeDeviceInfoProcessor());
        put(Workflow.A5_LOGIN_REQUEST.name(), new A5LoginProcessor());
        put(Workflow.RECEIVE_ACK_REQUEST.name(), new AckProcessor());
        put(Workflow.RECEIVE_BIND_RESULT.name(), new BindResultProcessor());
        put(Workflow.CONNECT_DEVICE.name(), new ConnectProcessor());
        put(Workflow.DISCONNECT_DEVICE.name(), new DisconnectProcessor());
        put(Workflow.RECEIVE_INIT_REQUEST.name(), new InitProcessor());
        put(Workflow.RECEIVE_LOGIN_REQUEST.name(), new LoginProcessor());
        put(Workflow.RANDOM_CHECK.name(), new RandomCheckProcessor());
        put(Workflow.RANDOM_NUMBER.name(), new RandomNumberProcessor());
        put(Workflow.RECEIVE_REGISTER_RESULT.name(), new RegisterResultProcessor());
        put(Workflow.REQUEST_DEVICE_ID.name(), new RequestDeviceIdProcessor());
        put(Workflow.COMMON_SETTINGS.name(), new SettingProcessor());
        put(Workflow.START_MEASURE_DATA.name(), new StartMeasureProcessor());
        put(Workflow.WRITE_DEVICE_ID.name(), new WriteDeviceIdProcessor());
        put(Workflow.RESET.name(), new ResetProcessor());
    }};

    private ProcessorFactory() {
    }

    private static ProcessorFactory processorFactory;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ProcessorFactory getInstance() {
        if (processorFactory == null) {
            processorFactory = new ProcessorFactory();
        }
        return processorFactory;
    }

    public IProcessor create(final Workflow workflow) {
        // The fallback only logs an error naming the workflow; nothing is written to the device.
        return map.get(workflow.name()) == null ? new IProcessor() {
            @Override
            public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
                Log.e("error process for workflow :" + workflow + " : missing definition");
            }
        } : map.get(workflow.name());
    }
}
