/*
 * Builds measurement objects by command. register maps a command to a class, and create returns a
 * new instance of the mapped class. Lookup relies on the command's equals and hashCode. Commands
 * that were never registered give null.
 */
package com.calrovia.android.ble.core.serializer;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.util.HashMap;
import java.util.Map;

public class MeasureDataFactory {

    private Map<MeasureCommand, Class> typeMap = new HashMap<>();
    private static MeasureDataFactory instance;

    private MeasureDataFactory() {

    }

    /**
     * The single instance is created on the first call.
     */
    public static MeasureDataFactory getInstance() {
        if (instance == null) {
            instance = new MeasureDataFactory();
        }
        return instance;
    }

    public void register(MeasureCommand command, Class clazz) {
        typeMap.put(command, clazz);
    }

    public AbstractMeasureData create(MeasureCommand type) {
        Class clazz = typeMap.get(type);
        if (null == clazz) {
            return null;
        }
        try {
            // The class needs an accessible no-arg constructor. Any failure is logged, with "NPE"
            // when the exception has no message, and null is returned.
            return (AbstractMeasureData) clazz.newInstance();
        } catch (Exception e) {
            Log.e(EventType.APP, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return null;
        }
    }
}
