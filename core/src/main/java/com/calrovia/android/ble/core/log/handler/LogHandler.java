package com.calrovia.android.ble.core.log.handler;

import com.calrovia.android.ble.core.log.LogRecord;

/**
 * 日志处理
 *
 */
public interface LogHandler {
    /**
     * 处理日志
     *
     * @param logRecord
     */
    void handle(LogRecord logRecord);
}
