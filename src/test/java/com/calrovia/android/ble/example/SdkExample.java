/*
 * Runs one end-to-end pass through the SDK against a simulated band, with the servers and the peer
 * started before the manager is initialised. Each step waits for the previous step's callback
 * before making the next call. Callbacks append to CopyOnWriteArrayLists, which may be filled from
 * threads other than the test's, and band.await polls them while idling the main looper. The first
 * device found is the one bound, and the weather request is made only once a bind state has
 * arrived.
 */
package com.calrovia.android.ble.example;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.model.config.Weathers;
import com.calrovia.android.ble.stubs.GattPeer;
import com.calrovia.android.ble.stubs.SdkServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's use of the SDK, run on Robolectric: start the manager, search, bind, ask for the
 * weather. A band stand-in (GattPeer) and the servers' stand-in (SdkServerStub) play the device and
 * the servers. Run it with {@code mvn -q test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The write (0xA502) and notify (0xA501) characteristics sit under this service; the notify
     * one gets a CCC descriptor and so becomes the characteristic the peer's replies are sent on.
     */
    private static final UUID BAND_SERVICE = GattPeer.uuid16(0xA500);

    @Test
    public void run() {
        SdkServerStub.start();
        // start() must come before search: it enables the adapter the SDK holds and offers the
        // advertisement to each new scan every 20 ms.
        GattPeer band = new GattPeer("C0:FF:EE:00:00:01", "Band")
                .advertise(BAND_SERVICE)
                .characteristic(BAND_SERVICE, GattPeer.uuid16(0xA502), PROPERTY_WRITE)
                .characteristic(BAND_SERVICE, GattPeer.uuid16(0xA501), PROPERTY_NOTIFY)
                .deviceInformation("B-01", "1.0", "2.0")
                .start();

        // The app's part.
        BleDeviceManager manager = BleDeviceManager.getDefaultManager();
        manager.init(RuntimeEnvironment.getApplication(), "example-app", "example-user",
                Collections.emptyList(), data -> System.out.println("data: " + data));

        List<DeviceInfo> found = new CopyOnWriteArrayList<>();
        manager.search(5000, info -> {
            System.out.println("search found: " + info.getDeviceName() + " " + info.getMac());
            found.add(info);
        });
        // If nothing is found within 5000 ms, await throws an AssertionError.
        band.await("a device found", () -> !found.isEmpty());
        manager.stopSearch();

        List<BindState> bindStates = new CopyOnWriteArrayList<>();
        // found.get(0) relies on the await above having seen at least one entry.
        manager.bind(found.get(0), new BindReceiver() {
            @Override
            public void onReceiveRandomNumberRequest() {
                System.out.println("bind: the band asks for the number it shows");
            }

            @Override
            public void onReceiveBindState(BindState bindState) {
                System.out.println("bind: " + bindState);
                bindStates.add(bindState);
            }

            @Override
            public void onReceiveDeviceIdRequest() {
            }
        });
        // Any BindState ends the wait, a failed one included; which state came is not checked.
        band.await("a bind result", () -> !bindStates.isEmpty());

        List<Weathers> weathers = new CopyOnWriteArrayList<>();
        // Each Weathers result is appended, but only the first one is printed below.
        manager.getDevice(Band.class).getWeathers(116.40, 39.90, "110000", weathers::add);
        band.await("the weather", () -> !weathers.isEmpty());
        for (Weathers.Weather day : weathers.get(0).getWeatherList()) {
            System.out.println("weather: " + day.getWeatherState() + " " + day.getTemperatureLow() + ".."
                    + day.getTemperatureHigh() + " C, aqi " + day.getAqi());
        }

        // The peer is closed last, and close() lets queued peer callbacks run for up to 5000 ms
        // before it stops the peer thread.
        manager.releaseResource();
        band.close();
    }
}
