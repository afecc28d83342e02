/*
 * Checks the default manager's lifecycle under Robolectric: search and bind throw
 * IllegalStateException before init, a second init is ignored until releaseResource, and release
 * unregisters the broadcast receiver init registered, so a later init takes its own parameters.
 * receiverRegistered looks for that exact receiver in Robolectric's record of the application's
 * receivers.
 */
package com.calrovia.android.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

/**
 * The manager's start: nothing runs before init, init runs once until releaseResource.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerStartTest {
    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();

    @After
    public void release() {
        manager.releaseResource();
    }

    @Test
    public void searchAndBindThrowBeforeInit() {
        try {
            manager.search(1000, info -> { });
            fail("search before init");
        } catch (IllegalStateException expected) {
        }
        try {
            // The null receiver is passed on purpose: the case passes only if the state check
            // throws before the receiver is used.
            manager.bind(new DeviceInfo("00:11:22:33:44:55"), null);
            fail("bind before init");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void initOnceUntilReleased() {
        Application application = RuntimeEnvironment.getApplication();
        manager.init(application, "app-1", "user-1", Collections.emptyList(), data -> { });
        assertTrue(manager.isInitialized());
        assertTrue(receiverRegistered(application));

        manager.init(application, "app-2", "user-2", Collections.emptyList(), data -> { });
        // The second init changed nothing: appId is still the first one.
        assertEquals("app-1", ApplicationContext.getParams("appId"));

        manager.releaseResource();
        assertFalse(manager.isInitialized());
        assertFalse(receiverRegistered(application));

        manager.init(application, "app-3", "user-3", Collections.emptyList(), data -> { });
        // After release, init takes effect again with the new parameters.
        assertEquals("app-3", ApplicationContext.getParams("appId"));
    }

    private boolean receiverRegistered(Application application) {
        BroadcastReceiver receiver = manager.getBleBroadcastReceiver();
        // Compared by identity, so only the receiver instance the manager holds counts.
        return Stream.of(Shadows.shadowOf(application).getRegisteredReceivers())
                .anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
    }
}
