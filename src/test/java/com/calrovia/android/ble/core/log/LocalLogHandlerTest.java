/*
 * Checks that setDebug sends the SDK's records to android.util.Log: with debug on, an unBind
 * leaves an "unbind device" record under the NOR tag in ShadowLog; with debug off after the log is
 * cleared, a second unBind leaves none.
 */
package com.calrovia.android.ble.core.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * setDebug switches the SDK's records to android.util.Log on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLogHandlerTest {
    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();

    @After
    public void release() {
        // Turned off before release so the next case starts with debug logging off.
        manager.setDebug(false);
        manager.releaseResource();
    }

    @Test
    public void setDebugSwitchesTheAndroidLog() {
        manager.init(RuntimeEnvironment.getApplication(), "app", "user", Collections.emptyList(), d -> { });

        manager.setDebug(true);
        // A MAC that was never bound is enough, since unBind logs its record either way.
        manager.unBind("C0:FF:EE:00:00:02");
        assertTrue(unbindLogged());

        // Cleared so the check after debug off cannot see the first record.
        ShadowLog.clear();
        manager.setDebug(false);
        manager.unBind("C0:FF:EE:00:00:03");
        assertFalse(unbindLogged());
    }

    private boolean unbindLogged() {
        // unBind logs "unbind device" with the NOR tag.
        return Stream.of(ShadowLog.getLogsForTag(EventType.NOR.getTag()))
                .anyMatch(item -> item.msg.equals("unbind device"));
    }
}
