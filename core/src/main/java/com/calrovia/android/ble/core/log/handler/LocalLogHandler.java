/*
 * Prints each log record to Android logcat, but only while the "log" application parameter is
 * true. The record's priority is mapped to the matching Log level, and the record type supplies
 * the tag.
 */
package com.calrovia.android.ble.core.log.handler;

import android.util.Log;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.LogRecord;

@AutoService({LogHandler.class})
public class LocalLogHandler implements LogHandler {
    @Override
    public void handle(LogRecord logRecord) {
        // A missing parameter and a false one both suppress output. The null test runs first, so
        // the boolean cast never unboxes null.
        if (ApplicationContext.getParams("log") == null || !(boolean) ApplicationContext.getParams("log")) {
            return;
        }
        int priority;
        switch (logRecord.getPriority()) {
            case ERROR:
                priority = Log.ERROR;
                break;
            case WARNING:
                priority = Log.WARN;
                break;
            case INFO:
                priority = Log.INFO;
                break;
            case DEBUG:
                priority = Log.DEBUG;
                break;
            case VERBOSE:
                priority = Log.VERBOSE;
                break;
            // Any priority outside the five handled ones is printed at debug level.
            default:
                priority = Log.DEBUG;
        }
        Log.println(priority, logRecord.getType().getTag(), logRecord.getContent());
    }
}
