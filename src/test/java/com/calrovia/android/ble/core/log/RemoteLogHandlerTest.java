/*
 * Checks that records reach the server only for a user it debugs. Each case starts and resets
 * SdkServerStub, inits the manager for a user and calls unBind to produce one record. The debugged
 * case polls the uploaded logs for that record and checks its fields; the other case waits and
 * checks that the debug state was asked for and that nothing of that user was uploaded.
 */
package com.calrovia.android.ble.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.stubs.SdkServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

/**
 * Remote debug log: records go to the server only for a user it debugs. The handler keeps the
 * server's answer for the life of its class loader, so each case asks for a sandbox of its own
 * (an instrumented package that holds no class).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogHandlerTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();

    @Before
    public void startServer() {
        SdkServerStub.start();
        // Reset after start so a previous case's debugged users, requests and uploads do not carry
        // over.
        SdkServerStub.reset();
    }

    @After
    public void release() {
        manager.releaseResource();
    }

    @Test
    @Config(instrumentedPackages = "sandbox.debugged.user")
    public void recordsOfADebuggedUserAreUploaded() throws InterruptedException {
        // Marked before init, since the handler keeps the answer it gets.
        SdkServerStub.debugUser("user-debug");
        manager.init(RuntimeEnvironment.getApplication(), "app-remote", "user-debug", Collections.emptyList(), d -> { });
        manager.unBind(MAC);

        Map<String, Object> record = null;
        // Polled for up to 20 s, draining the main looper every 50 ms; the loop ends at the first
        // uploaded record with this MAC.
        for (long end = System.currentTimeMillis() + 20000; record == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            record = Stream.of(SdkServerStub.uploadedLogs()).filter(r -> MAC.equals(r.get("mac"))).findFirst().orElse(null);
            Thread.sleep(50);
        }
        // Checked before the fields are read, so a timeout fails with this message instead of a
        // NullPointerException.
        assertTrue("a record with the device's mac was uploaded", record != null);
        assertEquals("app-remote", record.get("appKey"));
        assertEquals("user-debug", record.get("userIdent"));
        assertEquals("unbind device", record.get("logContent"));
        // logType and logLevel are compared as enum ordinals, read through Number so any numeric
        // type decoded from the body passes.
        assertEquals((long) EventType.NOR.ordinal(), ((Number) record.get("logType")).longValue());
        assertEquals((long) LogRecord.Priority.INFO.ordinal(), ((Number) record.get("logLevel")).longValue());
        assertTrue(((Number) record.get("logTime")).longValue() > 0);
    }

    @Test
    @Config(instrumentedPackages = "sandbox.plain.user")
    public void recordsOfAnotherUserStayLocal() throws InterruptedException {
        manager.init(RuntimeEnvironment.getApplication(), "app-remote", "user-plain", Collections.emptyList(), d -> { });
        manager.unBind(MAC);
        // 3 s of draining gives the handler time to query the server and to upload, if it were
        // going to.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The query was sent, so the absence of uploads below follows from the server's answer
        // rather than from no question being asked.
        assertTrue(SdkServerStub.requests().stream().anyMatch(r -> r.contains("queryUserDebugState")));
        // The debugged-user case's handler may still send its own queued records (release logs) now.
        assertTrue(Stream.of(SdkServerStub.uploadedLogs()).noneMatch(r -> "user-plain".equals(r.get("userIdent"))));
    }
}
