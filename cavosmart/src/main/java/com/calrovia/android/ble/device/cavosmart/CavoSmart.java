/*
 * Plugs the CavoSmart watch into the BLE core as a discoverable device entry. init keeps the
 * manager and maps this entry's type name to CavoDevice in PeripheralFactory. It also maps each
 * data-carrying CavoCommand to the model class that CavoCommand.decode instantiates, so it must
 * run before packets arrive. syncData then pushes a configuration to one connected watch found by
 * its MAC address.
 */
package com.calrovia.android.ble.device.cavosmart;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.cavosmart.model.DailyMeasureData;
import com.calrovia.android.ble.device.cavosmart.model.HeartRates;
import com.calrovia.android.ble.device.cavosmart.model.Sleep;
import com.calrovia.android.ble.device.cavosmart.model.SportReport;
import com.calrovia.android.ble.device.cavosmart.model.SyncHistoryFinish;
import com.calrovia.android.ble.device.cavosmart.model.SyncHistoryStart;
import com.calrovia.android.ble.device.cavosmart.model.config.SynchronizeData;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoDevice;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoService;

import java.util.Map;
import java.util.UUID;

/**
 * AutoService generates the ServiceLoader registration for DeviceEntry, so the core can find this
 * class without a direct reference to it.
 */
@AutoService(DeviceEntry.class)
public class CavoSmart implements DeviceEntry {

    /**
     * Set only by init; syncData reads the peripheral map and the init state through it, so
     * syncData needs init to have run first.
     */
    private BleDeviceManager deviceManager;

    @Override
    public void init(BleDeviceManager bleDeviceManager) {
        this.deviceManager = bleDeviceManager;
        PeripheralFactory.register(getDeviceType(), CavoDevice.class);
        // Two commands share HeartRates, so batch and temperature heart-rate packets decode into
        // the same model.
        MeasureDataFactory.getInstance().register(CavoCommand.BATCH_HEART_RATE, HeartRates.class);
        MeasureDataFactory.getInstance().register(CavoCommand.TEMPERATURE_HEART_RATE, HeartRates.class);
        MeasureDataFactory.getInstance().register(CavoCommand.DAILY_MEASURE_DATA, DailyMeasureData.class);
        MeasureDataFactory.getInstance().register(CavoCommand.SLEEP, Sleep.class);
        MeasureDataFactory.getInstance().register(CavoCommand.SPORT_REPORT, SportReport.class);
        MeasureDataFactory.getInstance().register(CavoCommand.SYNC_HISTORY_START, SyncHistoryStart.class);
        MeasureDataFactory.getInstance().register(CavoCommand.SYNC_HISTORY_FINISH, SyncHistoryFinish.class);
        Log.i(EventType.NOR, "cavosmart module initialized");
    }

    public void syncData(String mac, SynchronizeData data) {
        Log.i(EventType.NOR, mac, "start sync data,type = " + data.getType());
        // Keyed by MAC address; the raw map's value is cast to Peripheral below.
        final Map peripherals = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        if (!peripherals.containsKey(mac)) {
            throw new IllegalStateException("illegal mac address");
        }

        Peripheral device = (Peripheral) peripherals.get(mac);
        // Only a CavoDevice takes this configuration; any other connected peripheral type is
        // rejected with an IllegalArgumentException.
        if (!(device instanceof  CavoDevice)) {
            throw  new IllegalArgumentException("当前设备无需随机数配对");
        }
        // The null second argument passes no callback, so the caller gets no completion result
        // from this method.
        device.updateConfig(data, null);
    }

    @Override
    public UUID getService() {
        return CavoService.PROTOCOL.getUuid();
    }

    @Override
    public String getDeviceType() {
        // Yields "CavoSmart", the same key init registers with PeripheralFactory, so renaming the
        // class changes that key.
        return this.getClass().getSimpleName();
    }

    @Override
    public void destroy() {
        Log.i(EventType.NOR, "cavosmart module destroy");
    }
}
