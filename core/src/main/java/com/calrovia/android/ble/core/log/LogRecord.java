package com.calrovia.android.ble.core.log;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One log entry, built by {@link Log} and handed to every
 * {@link com.calrovia.android.ble.core.log.handler.LogHandler}.
 */
@Getter
@ToString
@AllArgsConstructor
public class LogRecord {
    /**
     * The level of a record; RemoteLogHandler sends its ordinal as the log level.
     */
    public enum Priority {
        ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    private final Priority priority;
    private final EventType type;
    private final String content;
    /**
     * Creation time in milliseconds since the epoch.
     */
    private final long ts;
    private final String appId;
    private final String userId;
    /**
     * The device MAC (or id) the record is about; null when there is none.
     */
    private final String mac;
    /**
     * The device id; may be null.
     */
    private final String deviceId;
}
