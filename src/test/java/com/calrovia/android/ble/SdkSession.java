package com.calrovia.android.ble;

import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.stubs.GattPeer;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared test set-up: the manager started as an app starts it, a device found by a search and bound,
 * with the measure data and bind states it reports kept in order. Call {@link #release} in {@code @After}.
 */
public final class SdkSession {
    public static final String APP_ID = "app-1";
    public static final String USER_ID = "user-1";

    public final BleDeviceManager manager = BleDeviceManager.getDefaultManager();
    public final List<AbstractMeasureData> data = new CopyOnWriteArrayList<>();
    public final List<BindState> bindStates = new CopyOnWriteArrayList<>();
    /** How often the bind receiver was asked for the device's random number. */
    public final AtomicInteger randomNumberRequests = new AtomicInteger();
    public final List<DeviceInfo> found = new CopyOnWriteArrayList<>();
    /** Keeps the bind states in {@link #bindStates} and counts the random-number requests. */
    public final BindReceiver bindReceiver = new BindReceiver() {
        @Override
        public void onReceiveRandomNumberRequest() {
            randomNumberRequests.incrementAndGet();
        }

        @Override
        public void onReceiveBindState(BindState bindState) {
            bindStates.add(bindState);
        }

        @Override
        public void onReceiveDeviceIdRequest() {
        }
    };

    public SdkSession start() {
        manager.init(RuntimeEnvironment.getApplication(), APP_ID, USER_ID, Collections.emptyList(), data::add);
        return this;
    }

    /** Searches until the peer's device is reported and returns what the search said of it. */
    public DeviceInfo find(GattPeer peer) {
        String mac = peer.device().getAddress();
        manager.search(5000, found::add);
        peer.await(mac + " in the search", () -> info(mac) != null);
        return info(mac);
    }

    /**
     * Binds the peer's device behind the licence check: the SDK's record of a past authorization for
     * its MAC is written first, as an app that authorized it before would have it.
     */
    public void bind(GattPeer peer) {
        PreferenceUtils.addAuthDevice(peer.device().getAddress());
        manager.bind(find(peer), bindReceiver);
    }

    public void release() {
        manager.releaseResource();
    }

    private DeviceInfo info(String mac) {
        for (DeviceInfo info : found) {
            if (mac.equals(info.getMac())) {
                return info;
            }
        }
        return null;
    }
}
