/*
 * Creates an empty measurement model for a protocol command. A fixed table maps each supported
 * Command to a model class, with several commands sharing one class, and create builds a fresh
 * instance of the mapped class by reflection. The single factory instance is made on the first
 * getInstance call and reused.
 */
package com.calrovia.android.ble.core.serializer;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.model.BloodPressureMeasureData;
import com.calrovia.android.ble.core.application.model.Calories;
import com.calrovia.android.ble.core.application.model.DailyMeasureData;
import com.calrovia.android.ble.core.application.model.HeartRateStatistic;
import com.calrovia.android.ble.core.application.model.HeartRates;
import com.calrovia.android.ble.core.application.model.Sleep;
import com.calrovia.android.ble.core.application.model.Speed;
import com.calrovia.android.ble.core.application.model.SportNotify;
import com.calrovia.android.ble.core.application.model.SportReport;
import com.calrovia.android.ble.core.application.model.WeightMeasureData;
import com.calrovia.android.ble.core.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class MeasureDataFactory {

    /**
     * Filled once, in the instance initializer of an anonymous HashMap subclass, when the factory
     * is built.
     */
    private Map<Command, Class> map = new HashMap<Command, Class>() {
        {
            put(Command.SPORTS_CALORIE_DATA, Calories.class);
            put(Command.RUNNING_CALORIE_DATA, Calories.class);
            put(Command.DAILY_MEASUREMENT_DATA, DailyMeasureData.class);
            put(Command.PER_HOUR_MEASUREMENT_DATA, DailyMeasureData.class);
            put(Command.HEART_RATE_DATA, HeartRates.class);
            put(Command.RUNNING_HEART_RATE_DATA, HeartRates.class);
            put(Command.SPORTS_HEART_RATE_DATA, HeartRates.class);
            put(Command.HEART_RATE_STATISTICS, HeartRateStatistic.class);
            put(Command.RUNNING_STATUS_DATA, SportReport.class);
            put(Command.SLEEP_DATA, Sleep.class);
            put(Command.SPORTS_PACE_DATA, Speed.class);
            put(Command.SPORTS_MODE_NOTIFY, SportNotify.class);
            put(Command.SPORTS_STATUS_DATA, SportReport.class);
            put(Command.DEVICE_A6_WEIGHT_DATA, WeightMeasureData.class);
            put(Command.BP_MEASURE_DATA, BloodPressureMeasureData.class);
        }
    };


    private static MeasureDataFactory measureDataFactory;

    private MeasureDataFactory() {

    }

    /**
     * Builds the instance only on the first call; later calls return the same object.
     */
    public static MeasureDataFactory getInstance() {
        if (measureDataFactory == null) {
            measureDataFactory = new MeasureDataFactory();
        }
        return measureDataFactory;
    }


    public AbstractMeasureData create(Command type) {
        // A null or unmapped command finds no class, so create returns null.
        Class aClass = map.get(type);
        if (aClass == null) return null;
        try {
            // Needs an accessible no-argument constructor and a subtype of AbstractMeasureData;
            // each call returns a new object.
            return (AbstractMeasureData) aClass.newInstance();
        } catch (Exception e) {
            // Any exception, a failed cast included, is logged with its message, or with "NPE"
            // when the message is null, and null is returned.
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return null;
    }
}
