package com.calrovia.android.ble.core.log;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.handler.LogHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * The SDK's log facade. Each call builds a {@link LogRecord} and hands it to every
 * {@link LogHandler} registered through {@link ServiceLoader}. Logging never throws.
 */
public final class Log {

    private Log() {
    }

    /**
     * The handlers, loaded once on first use; one instance of each, since handlers keep state.
     */
    private static final class Holder {
        static final List<LogHandler> HANDLERS = load();

        private static List<LogHandler> load() {
            List<LogHandler> handlers = new ArrayList<>();
            try {
                Iterator<LogHandler> it = ServiceLoader.load(LogHandler.class, Log.class.getClassLoader()).iterator();
                while (it.hasNext()) {
                    try {
                        handlers.add(it.next());
                    } catch (ServiceConfigurationError e) {
                        // A provider that cannot be created is skipped; the others are still used.
                    }
                }
            } catch (Throwable ignored) {
                // Keeps whatever was loaded; with no handlers, records are dropped.
            }
            return Collections.unmodifiableList(handlers);
        }
    }

    public static void i(EventType type, String msg) {
        log(LogRecord.Priority.INFO, type, null, msg);
    }

    public static void i(EventType type, String mac, String msg) {
        log(LogRecord.Priority.INFO, type, mac, msg);
    }

    public static void w(EventType type, String msg) {
        log(LogRecord.Priority.WARNING, type, null, msg);
    }

    public static void e(EventType type, String msg) {
        log(LogRecord.Priority.ERROR, type, null, msg);
    }

    public static void e(EventType type, String mac, String msg) {
        log(LogRecord.Priority.ERROR, type, mac, msg);
    }

    /**
     * Info with {@link EventType#NOR}.
     */
    public static void i(String msg) {
        log(LogRecord.Priority.INFO, EventType.NOR, null, msg);
    }

    private static void log(LogRecord.Priority priority, EventType type, String mac, String msg) {
        List<LogHandler> handlers;
        LogRecord record;
        try {
            handlers = Holder.HANDLERS;
            if (handlers == null || handlers.isEmpty()) {
                // Null only when a handler logs while the handlers are being loaded.
                return;
            }
            record = new LogRecord(priority, type == null ? EventType.NOR : type, String.valueOf(msg),
                    System.currentTimeMillis(), param("appId"), param("userId"), mac, null);
        } catch (Throwable ignored) {
            return;
        }
        for (LogHandler handler : handlers) {
            try {
                handler.handle(record);
            } catch (Throwable ignored) {
                // A failing handler must not break the caller or the other handlers.
            }
        }
    }

    private static String param(String key) {
        Object value = ApplicationContext.getParams(key);
        return value == null ? null : String.valueOf(value);
    }
}
