/*
 * Names each step of the device connection and bind flow; ProcessorFactory keys its processors by
 * these names, and each processor's Process annotation refers to one constant. The numbered
 * comments give the step order, where 4.1/4.2 and 7.1/7.2 are alternatives at the same step.
 */
package com.calrovia.android.ble.core.workflow;

/**
 * 绑定流程
 */
public enum Workflow {
    CONNECT_DEVICE,                       // 1. 设备连接
    REQUEST_DEVICE_ID,                    // 2. 向设备请求设备ID
    WRITE_DEVICE_ID,                      // 3. 写入设备ID到蓝牙设备
    RECEIVE_REGISTER_RESULT,              // 4.1 设备反馈注册成功
    RECEIVE_LOGIN_REQUEST,                // 4.2 设备请求登陆
    RECEIVE_INIT_REQUEST,                 // 5. 设备请求初始化
    RECEIVE_ACK_REQUEST,                  // 6. 设备执行成功
    RECEIVE_BIND_RESULT,                  // 7.1 接收设备绑定结果
    /**
     * No processor is registered for this constant, so dispatching it only logs an error.
     */
    RECEIVE_UNBIND_RESULT,                // 7.2 接收设备解除绑定结果
    START_MEASURE_DATA,                   // 8. 开始测量数据
    DISCONNECT_DEVICE,                    // 9. 关闭设备连接
    COMMON_SETTINGS,                      // 10.通用设置
    A5_LOGIN_REQUEST,                     // 11. A5设备初始化请求
    A5_BIND_RESULT,                       // 12. A5设备绑定结果
    RANDOM_NUMBER,                        // 13. 接收随机数
    RANDOM_CHECK,                         // 14. 随机数校验
    A5_INITIALIZE_DEVICE_INFO,            // 15. 初始化计步器设备信息
    RESET,                                // 16. 重置
}
