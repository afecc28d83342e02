/*
 * Runs the band SDK end to end under Robolectric against a GattPeer built by BandStandIn. Each
 * test either binds (bind()) or binds and connects (connect()), then sends band frames with send()
 * and checks two results: the commands the SDK wrote, decoded by commands(), and the records it
 * handed the consumer in sdk.data. connect() stores in connectedAt how many commands exist once
 * connected, so since() returns only those a test causes. The dial file tests install
 * dialPlateBand as the band's write hook through setDialPlate, and it answers each transfer step
 * with the statuses held in headerStatus and blockStatus. release() ends the session and closes
 * the band after every test.
 */
package com.calrovia.android.ble.device.band;

import static com.calrovia.android.ble.device.band.BandStandIn.HEART_RATE_MEASUREMENT;
import static com.calrovia.android.ble.device.band.BandStandIn.LOGIN;
import static com.calrovia.android.ble.device.band.BandStandIn.NOTIFY;
import static com.calrovia.android.ble.device.band.BandStandIn.WRITE;
import static com.calrovia.android.ble.device.band.BandStandIn.crc32;
import static com.calrovia.android.ble.device.band.BandStandIn.frames;
import static com.calrovia.android.ble.device.band.BandStandIn.hexBytes;
import static com.calrovia.android.ble.device.band.BandStandIn.FILE_NOTIFY;
import static com.calrovia.android.ble.device.band.BandStandIn.FILE_WRITE;
import static com.calrovia.android.ble.device.band.BandStandIn.FILE_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.BloodOxygen;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.model.Step;
import com.calrovia.android.ble.device.band.model.ControlCommand;
import com.calrovia.android.ble.device.band.model.SportApplyResult;
import com.calrovia.android.ble.device.band.model.SportNotify;
import com.calrovia.android.ble.device.band.model.SportReport;
import com.calrovia.android.ble.device.band.model.config.AutoRecognitionSport;
import com.calrovia.android.ble.device.band.model.config.Clock;
import com.calrovia.android.ble.device.band.model.config.Control;
import com.calrovia.android.ble.device.band.model.config.DialPlate;
import com.calrovia.android.ble.device.band.model.config.EventReminder;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.HeartRateAlert;
import com.calrovia.android.ble.device.band.model.config.HeartRateSwitch;
import com.calrovia.android.ble.device.band.model.config.Language;
import com.calrovia.android.ble.device.band.model.config.LengthUnitConfig;
import com.calrovia.android.ble.device.band.model.config.LongSit;
import com.calrovia.android.ble.device.band.model.config.NewEventReminder;
import com.calrovia.android.ble.device.band.model.config.NightMode;
import com.calrovia.android.ble.device.band.model.config.Page;
import com.calrovia.android.ble.device.band.model.config.Silence;
import com.calrovia.android.ble.device.band.model.config.SportConfig;
import com.calrovia.android.ble.device.band.model.config.StandUpTime;
import com.calrovia.android.ble.device.band.model.config.StepEncourage;
import com.calrovia.android.ble.device.band.model.config.SwimPool;
import com.calrovia.android.ble.device.band.model.config.SwitchBasedTLVConfig;
import com.calrovia.android.ble.device.band.model.config.TLVConfig;
import com.calrovia.android.ble.device.band.model.config.TargetEncourage;
import com.calrovia.android.ble.device.band.model.config.TimeFormat;
import com.calrovia.android.ble.device.band.model.config.Music;
import com.calrovia.android.ble.device.band.model.config.RealTimeHeartRateSwitch;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;
import com.calrovia.android.ble.device.band.model.config.Weathers;
import com.calrovia.android.ble.device.band.model.enums.ControlState;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.SportMode;
import com.calrovia.android.ble.stubs.SdkServerStub;
import com.calrovia.android.ble.SdkSession;
import com.calrovia.android.ble.stubs.GattPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The band (003) through BleDeviceManager and Band against a band stand-in: service A500, writes on
 * A502, LOGIN indicated on A501, other frames notified on A503; frames {@code AA 01 cmd body} plus a
 * CRC-32, split 16 + 19 behind a 4-byte first header and a 1-byte index. Dial files go on A700:
 * notices on A701, header and descriptors on A702, data on A703.
 */
@RunWith(RobolectricTestRunner.class)
public class BandTest {
    /**
     * Address given to every band built here and the key for every manager lookup.
     */
    private static final String MAC = "C0:FF:EE:00:00:03";
    /** The packed UTC and time zone the SDK writes, as hex. */
    private static final String UTC_TZ = "[0-9A-F]{10}";

    /**
     * The default manager the session runs on; band-specific calls go through
     * getDevice(Band.class).
     */
    private final BleDeviceManager manager = BleDeviceManager.getDefaultManager();
    /**
     * Not final, because bindCodeFiveSkipsTheNumberAndTheBandMayCancel replaces it with a fresh
     * session for its second bind.
     */
    private SdkSession sdk = new SdkSession();
    private GattPeer band;
    /**
     * Count of decoded commands right after connect(); since() starts from here.
     */
    private int connectedAt;
    /** The status the band gives a dial file's header and its blocks. */
    private volatile int headerStatus;
    /**
     * Both statuses are volatile because dialPlateBand may read them on another thread than the
     * one setting them; the default 0 gives SUCCESS in the first dial test, while 1 and 2 give
     * FILE_ERROR.
     */
    private volatile int blockStatus;

    @After
    public void release() {
        // Releases whatever session and band the fields hold at the end, which in the two-part
        // bind test is the second pair.
        sdk.release();
        if (band != null) {
            band.close();
        }
    }

    @Test
    public void bindWithRandomNumber() {
        // Bind code 01 makes the SDK answer the login with AA0101 and, on the 0x7B digits, ask the
        // app for a random number instead of binding at once.
        band = band(0x01).start();
        bind();
        send(LOGIN, 0x62, 0x01);
        awaitCommand("AA0101");
        send(NOTIFY, 0x7B, '1', '2', '3', '4', '5', '6');
        band.await("random number request", () -> sdk.randomNumberRequests.get() == 1);

        // The typed number goes back as 7B 00 followed by the ASCII of 123456, bytes 31 to 36.
        manager.getDevice(Band.class).inputRandomNumber(MAC, "123456");
        awaitCommand("AA017B00313233343536");
        send(NOTIFY, 0xE3, 0x00);
        band.await("bind success", () -> sdk.bindStates.contains(BindState.BIND_SUCCESS));
        awaitCommand("AA01A90000000000");
        // Index 2 comes after AA0101 and the 7B answer, so the E3 write is expected before the A9
        // one.
        assertMatches("AA01E300" + UTC_TZ + "02429600003FE66666", commands().get(2));
        assertEquals(MAC, manager.getBondedDeviceInfo().get(0).getMac());

        // Only the 0x50 frame moves the state to CONNECTED, and the SDK's answer to it is then the
        // last command written.
        send(NOTIFY, 0x50, 0x00);
        band.await("connected", () -> manager.getDeviceConnectState(MAC) == ConnectionState.CONNECTED);
        band.await("device info answer", () -> last().startsWith("AA0150"));
        assertMatches("AA0150[0-9A-F]{8}429600003FE66666" + "01" + "00001B58" + "00000000" + "000108001600", last());
    }

    @Test
    public void bindCodeFiveSkipsTheNumberAndTheBandMayCancel() {
        // Bind code 05 binds on the 0x7B digits alone, here 654321, with no random-number request,
        // so E3 is the second command.
        band = band(0x05).start();
        bind();
        send(LOGIN, 0x62, 0x01);
        awaitCommand("AA0105");
        send(NOTIFY, 0x7B, '6', '5', '4', '3', '2', '1');
        band.await("bind success", () -> sdk.bindStates.contains(BindState.BIND_SUCCESS));
        assertEquals(0, sdk.randomNumberRequests.get());
        band.awaitIdle();
        assertMatches("AA01E300" + UTC_TZ + "02429600003FE66666", commands().get(1));
        // The first session and band are released here because release() only sees the fields'
        // final values.
        sdk.release();
        band.close();

        sdk = new SdkSession();
        // A new band with code 01 cancels with E3 01 before any number is asked for; the SDK
        // reports CANCELED_BY_DEVICE, drops the link and never writes an E3 command.
        band = band(0x01).start();
        bind();
        send(NOTIFY, 0xE3, 0x01);
        band.await("cancelled", () -> sdk.bindStates.contains(BindState.CANCELED_BY_DEVICE));
        band.await("link dropped", () -> !band.isConnected());
        assertFalse(commands().stream().anyMatch(command -> command.startsWith("AA01E3")));
    }

    @Test
    public void readBatteryInfo() {
        connect();
        List<BatteryInfo> battery = new CopyOnWriteArrayList<>();
        manager.getDevice(Band.class).readBatteryInfo(MAC, battery::add);
        band.await("battery", () -> !battery.isEmpty());
        // FCC8: state 1 at byte 6, 0x0F3C mV; model 405 with firmware after V59 counts from 3.55 V to 4.1 V
        assertEquals(1, battery.get(0).getState());
        // 0x0F3C is 3900 mV, which is 0.35 V into the 0.55 V span, about 63.6 percent, reported as
        // 64.
        assertEquals(3.9f, battery.get(0).getVoltage(), 0.0001f);
        assertEquals(64, battery.get(0).getBatteryPercent());

        // After the link drops, the second read is checked without any wait, so its callback has
        // to run during the call and give the same 64.
        band.dropLink();
        band.await("link down", () -> manager.getDeviceConnectState(MAC) != ConnectionState.CONNECTED);
        manager.getDevice(Band.class).readBatteryInfo(MAC, battery::add);
        assertEquals(64, battery.get(1).getBatteryPercent());
    }

    @Test
    public void syncDataStreamsRecordsToTheConsumer() {
        connect();
        SynchronizeData request = new SynchronizeData();
        request.setType(SynchronizeData.Type.ALL_DATA);
        // ALL_DATA goes out as command F0 with body FE 00 00 00 00.
        manager.getDevice(Band.class).syncData(MAC, request);
        awaitCommand("AA01F0FE00000000");

        // Step record: the first four body bytes, 65 00 00 00, give utc 0x65000000, and the last
        // eight give the counts 100 and 200.
        send(NOTIFY, 0x86, 0x65, 0, 0, 0, 0x0F, 0, 0, 0, 0, 0, 2, 0, 0, 0, 100, 0, 0, 0, 200);
        // Heart-rate record of 39 body bytes: byte 0 is 0x65, bytes 4 and 8 are 12 and 30, then 30
        // readings from 60 up to 89.
        int[] heartRate = new int[9 + 30];
        heartRate[0] = 0x65;
        heartRate[4] = 12;
        heartRate[8] = 30;
        for (int i = 0; i < 30; i++) {
            heartRate[9 + i] = 60 + i;
        }
        send(NOTIFY, 0x53, heartRate);
        // SpO2 record: body bytes 6 to 9 (65 00 00 10) give utc 0x65000010, followed by 98 and 70.
        send(NOTIFY, 0x83, 0, 0, 0, 0, 0, 1, 0x65, 0, 0, 0x10, 98, 70);
        // 0x8B FE ends the sync; the final list expects every record acknowledged with its command
        // and 01, in arrival order.
        send(NOTIFY, 0x8B, 0xFE);
        awaitCommand("AA018B01");

        Step step = first(Step.class);
        assertEquals(0x65000000, step.getUtc());
        assertEquals(Arrays.asList(100, 200), step.getSteps());
        HeartRates heartRates = first(HeartRates.class);
        assertEquals(60, heartRates.getUtcOffSet());
        assertEquals(30, heartRates.getHeartRates().size());
        assertEquals(89, (int) heartRates.getHeartRates().get(29));
        BloodOxygen.BloodOxygenStatus spo2 = first(BloodOxygen.class).getBloodOxygenStatuses().get(0);
        assertEquals(0x65000010, spo2.getUtc());
        assertEquals(98, spo2.getBloodOxygenValue());
        assertEquals(70, spo2.getHeartRate());
        assertEquals(Arrays.asList("AA01F0FE00000000", "AA018601", "AA015301", "AA018301", "AA018B01"), since());
    }

    @Test
    public void eachSettingWritesItsCommandAndBody() {
        connect();
        TimeFormat timeFormat = new TimeFormat();
        timeFormat.setType(1);
        Clock clock = new Clock();
        clock.setIndex((short) 1);
        clock.setEnable(true);
        clock.setHour((short) 7);
        clock.setMin((short) 30);
        clock.setRepeatDays(Arrays.asList(Day.MONDAY, Day.FRIDAY));
        clock.setVibrationDuration((short) 5);
        clock.setVibrationLevel((short) 2);
        EventReminder reminder = new EventReminder();
        reminder.setIndex(2);
        reminder.setContent("Meet");
        reminder.setEnable(true);
        reminder.setHour((short) 9);
        reminder.setRepeatDays(Collections.singletonList(Day.SUNDAY));
        LongSit longSit = new LongSit();
        longSit.setEnable(true);
        longSit.setStartHour((short) 9);
        longSit.setEndHour((short) 18);
        longSit.setDuration((short) 60);
        SportConfig sportConfig = new SportConfig();
        sportConfig.setPace((short) 300);
        sportConfig.setDistance(5000);
        NightMode nightMode = new NightMode();
        nightMode.setEnable(true);
        nightMode.setStartHour((short) 22);
        nightMode.setEndHour((short) 7);
        Silence silence = new Silence();
        silence.setEnable(true);
        silence.setStartHour((short) 23);
        silence.setEndHour((short) 6);
        silence.setEnableRaise(true);
        SwitchBasedTLVConfig findPhone = new SwitchBasedTLVConfig();
        findPhone.setType(TLVConfig.Type.FIND_MOBILE_SWITCH);
        findPhone.setEnable(true);
        SwitchBasedTLVConfig bloodOxygen = new SwitchBasedTLVConfig();
        bloodOxygen.setType(TLVConfig.Type.BLOOD_OXYGEN_SWITCH);
        bloodOxygen.setEnable(true);
        StandUpTime standUp = new StandUpTime();
        standUp.setValue(60);
        TLVConfig batch = new TLVConfig();
        batch.setBatchTlvConfigs(Arrays.asList(bloodOxygen, standUp));

        // Each config is written only after the previous result, and the checked list holds one
        // command per config in the same order.
        write(timeFormat, new LengthUnitConfig().defaultValue().get(0), new Language().defaultValue().get(0), clock,
                reminder, longSit, new HeartRateSwitch().defaultValue().get(0), new HeartRateAlert().defaultValue().get(0),
                new StepEncourage().defaultValue().get(0), new TargetEncourage().defaultValue().get(0), sportConfig,
                new SwimPool().defaultValue().get(0), new AutoRecognitionSport().defaultValue().get(0),
                new DialPlate().defaultValue().get(0), new Page().defaultValue().get(0), nightMode, silence, findPhone, batch);
        // Worked values: the clock's 07 1E are 7:30, 4D656574 is Meet in ASCII, the sport config's
        // 012C and 00001388 are 300 and 5000, and the two-entry batch goes out as the single final
        // FB command ending in 003C, the stand-up value 60.
        assertEquals(Arrays.asList("AA0179010000", "AA017800", "AA01AA7A682D434E0000000000",
                "AA016901010101071E110005020000", "AA01A30102044D6565740109004000000000",
                "AA016E0101010001090012003C0000000000", "AA016D01", "AA01A800000001B42801",
                "AA01700100001B58", "AA01A5010100001B58", "AA01AB00000000012C00001388", "AA01AC0000000014",
                "AA01A2010106010201", "AA01A100", "AA017E091B0104190506070D0C", "AA01770116000700",
                "AA01B301170006000000000100000000", "AA01FB01320101", "AA01FB022001012D02003C"), since());
    }

    @Test
    public void realTimeDataReachesTheConsumer() {
        connect();
        RealTimeHeartRateSwitch heartRateSwitch = new RealTimeHeartRateSwitch();
        heartRateSwitch.setEnable(true);
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        // The real-time switch is turned on first; a 2A37 notification with flags 00 then carries
        // the 8-bit value 72.
        manager.updateConfig(MAC, heartRateSwitch, statuses::add);
        band.await("switch result", () -> !statuses.isEmpty());
        assertEquals(ConfigStatus.SUCCESS, statuses.get(0));
        band.notify(HEART_RATE_MEASUREMENT, (byte) 0x00, (byte) 72);

        send(NOTIFY, 0xE1, 1, 1, 1);
        // In this report 0x0E10 gives sport time 3600 and the end 0x65000E10, 0x1388 gives 5000
        // steps and 0x0FA0 the distance 4000, alongside 200, 150 and 80 as asserted below.
        send(NOTIFY, 0xE2, 2, 0, 0, 0, 1, 0x65, 0, 0, 0, 0x65, 0, 0x0E, 0x10, 0x0E, 0x10, 0, 0x13, 0x88,
                0, 0, 0, 200, 150, 120, 0, 100, 0, 80, 0, 0, 0x0F, 0xA0);
        send(NOTIFY, 0xEB, 1, 2, 0);
        send(NOTIFY, 0xC0, 1);
        // Only the ControlCommand from the last frame is awaited; the records from the earlier
        // frames are then expected to be present.
        band.await("control command", () -> sdk.data.stream().anyMatch(ControlCommand.class::isInstance));

        HeartRates heartRates = first(HeartRates.class);
        assertEquals(HeartRates.HEART_RATE_TYPE_REALTIME, heartRates.getType());
        assertEquals(Collections.singletonList(72), heartRates.getHeartRates());
        assertEquals(1, first(SportNotify.class).getRequestGPS());
        assertEquals(SportMode.RUNNING, first(SportNotify.class).getSportMode());
        SportReport report = first(SportReport.class);
        assertEquals(SportMode.HEALTH_WALKING, report.getSportMode());
        assertEquals(0x65000E10, report.getStates().get(0).getEnd());
        assertEquals(3600, report.getSportTime());
        assertEquals(5000, report.getStep());
        assertEquals(200, report.getCalories());
        assertEquals(150, report.getMaxHr());
        assertEquals(80, report.getAvgSpeed());
        assertEquals(4000, report.getDistance());
        assertEquals(SportMode.HEALTH_WALKING, first(SportApplyResult.class).getSportMode());
        assertEquals(ControlState.PAUSE, first(ControlCommand.class).getControlState());
    }

    @Test
    public void realTimeHeartRateOfSixteenBitsIsReadLowByteFirst() {
        connect();
        RealTimeHeartRateSwitch heartRateSwitch = new RealTimeHeartRateSwitch();
        heartRateSwitch.setEnable(true);
        write(heartRateSwitch);
        // 2A37: flags bit 0 marks a 16-bit value, sent low byte first
        band.notify(HEART_RATE_MEASUREMENT, (byte) 0x01, (byte) 72, (byte) 0x00);
        band.await("heart rate", () -> sdk.data.stream().anyMatch(HeartRates.class::isInstance));

        // Read high byte first, 48 00 would give 18432; read low byte first it gives 72.
        assertEquals(Collections.singletonList(72), first(HeartRates.class).getHeartRates());
    }

    @Test
    public void aHeartRateAlertSentAgainKeepsItsType() {
        connect();
        HeartRateAlert alert = new HeartRateAlert();
        // Writing the same object twice has to give the same A8 command both times, equal to the
        // default alert's command in the settings test.
        write(alert, alert);
        assertEquals(Arrays.asList("AA01A800000001B42801", "AA01A800000001B42801"), since());
    }

    @Test
    public void newAndSwitchedOffEventRemindersAreWritten() {
        connect();
        NewEventReminder newReminder = new NewEventReminder();
        newReminder.setIndex(3);
        newReminder.setType(2);
        newReminder.setContent("Meet");
        newReminder.setEnable(true);
        newReminder.setHour((short) 9);
        newReminder.setRepeatDays(Collections.singletonList(Day.SUNDAY));
        EventReminder switchedOff = new EventReminder();
        switchedOff.setIndex(2);
        switchedOff.setContent("Meet");
        switchedOff.setHour((short) 9);
        switchedOff.setRepeatDays(Collections.singletonList(Day.SUNDAY));
        switchedOff.setEnableDelaySleep(true);

        // NewEventReminder goes out as B8 with the type byte 02 after index 03, and EventReminder
        // goes out as A3 without a type.
        write(newReminder, switchedOff);
        // 01, index, (type,) length, content, switches (delay sleep 02 adds its rule byte 0F), hour,
        // minute, days, vibration mode, duration and two levels
        assertEquals(Arrays.asList("AA01B8" + "01030204" + "4D656574" + "01" + "09004000000000",
                "AA01A3" + "010204" + "4D656574" + "020F" + "09004000000000"), since());
    }

    @Test
    public void controlAndMusicAreWrittenAndTheBandsControlAnswered() {
        connect();
        Control control = new Control();
        control.setState(Control.State.FIND);
        Music music = new Music();
        music.setPlayStatus(1);
        music.setVolume(8);
        music.setPlayTime((short) 30);
        music.setSongTime((short) 200);
        music.setSongName("Song");
        music.setArtistName("Band");
        music.setEditionName("LP");
        music.setMusicVolumeMax(16);
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        // Both updates are issued without waiting on the first; the wait is for two results.
        manager.updateConfig(MAC, control, statuses::add);
        manager.updateConfig(MAC, music, statuses::add);
        band.await("results", () -> statuses.size() == 2);
        assertEquals(Arrays.asList(ConfigStatus.SUCCESS, ConfigStatus.SUCCESS), statuses);

        // The band's A9 with last byte 6 is answered with A9 and zeros and gives the consumer no
        // data, as the empty sdk.data shows.
        send(NOTIFY, 0xA9, 0, 0, 0, 0, 6);
        band.await("control answer", () -> since().size() == 3);
        band.awaitIdle();
        // Control FIND gives A9 ending in 09; the music command carries play status 01, volume 08,
        // times 001E and 00C8 (30 and 200), each name as length, bytes and a zero, and 0010 for
        // the maximum volume 16.
        assertEquals(Arrays.asList("AA01A90000000009",
                "AA01F20108001E00C800" + "04536F6E6700" + "0442616E6400" + "024C5000" + "00100000",
                "AA01A90000000000"), since());
        assertTrue(sdk.data.isEmpty());
    }

    @Test
    public void weatherFromTheServerIsPushed() {
        // getWeathers is answered by SdkServerStub, so the stub runs before the call.
        SdkServerStub.start();
        SdkServerStub.reset();
        connect();
        List<Weathers> weathers = new CopyOnWriteArrayList<>();
        manager.getDevice(Band.class).getWeathers(116.4, 39.9, "110000", weathers::add);
        band.await("weathers", () -> !weathers.isEmpty());
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        // The first returned Weathers object is sent as a config and must produce exactly one A6
        // command.
        manager.updateConfig(MAC, weathers.get(0), statuses::add);
        band.await("result", () -> !statuses.isEmpty());

        assertEquals(ConfigStatus.SUCCESS, statuses.get(0));
        assertEquals(Collections.singletonList("AA01A6" + "6553F100" + "03" + "00FD08004B" + "02FE06003C" + "0B00050028"),
                since());
    }

    /**
     * The band offers MTU 20 and 4 frames a block from offset 120 (after the 120-byte header), so a
     * 420-byte file goes as blocks of 80, 80, 80 and 60 bytes, each followed by its descriptor.
     */
    @Test
    public void dialPlateFileGoesOutInBlocksThenConfirm() throws Exception {
        connect();
        // Byte i is i * 7 cut to eight bits, so the blocks differ from one another and a misplaced
        // block would fail the data check.
        byte[] file = new byte[420];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        List<ConfigStatus> statuses = setDialPlate(dialFile(file));

        band.await("dial plate result", () -> !statuses.isEmpty());
        band.awaitIdle();
        assertEquals(Collections.singletonList(ConfigStatus.SUCCESS), statuses);
        // F9 announces the dial with index 01, u1 as length 02 and ASCII 7531, dial type 02, then
        // n and b each with length 01; FA01 follows the transfer.
        assertEquals(Arrays.asList("AA01F9" + "01" + "027531" + "02" + "016E" + "0162" + "0000", "AA01FA01"), since());
        List<String> fileWrites = band.writesTo(FILE_WRITE);
        assertEquals(GattPeer.hex(Arrays.copyOf(file, 120)), header(fileWrites));
        List<String> descriptors = new ArrayList<>();
        // Descriptors for offsets 120, 200, 280 and 360; the last block is 420 - 360 = 60 bytes.
        for (int offset = 120; offset < file.length; offset += 80) {
            byte[] block = Arrays.copyOfRange(file, offset, Math.min(offset + 80, file.length));
            descriptors.add(String.format("03010C%08X%08X%08X", block.length, crc32(block), offset));
        }
        descriptors.addAll(Arrays.asList("040100", "050100", "060100"));
        // The seven header writes come first, so the descriptors and the closing 04, 05 and 06
        // steps start at index 7.
        assertEquals(descriptors, fileWrites.subList(7, fileWrites.size()));
        // Together the data frames on A703 must equal file bytes 120 to 419, without any header
        // byte.
        assertEquals(GattPeer.hex(Arrays.copyOfRange(file, 120, 420)), String.join("", band.writesTo(FILE_DATA)));
    }

    @Test
    public void refusedDialPlateHeaderOrBlockGivesFileError() throws Exception {
        connect();
        // A file that is not there goes out as a header of 120 zero bytes, which the band refuses.
        headerStatus = 1;
        List<ConfigStatus> statuses = setDialPlate(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.lsf"));
        band.await("dial plate result", () -> !statuses.isEmpty());
        band.awaitIdle();
        assertEquals(Collections.singletonList(ConfigStatus.FILE_ERROR), statuses);
        assertEquals(GattPeer.hex(new byte[120]), header(band.writesTo(FILE_WRITE)));
        // Only the 7 header writes happen, because the refused header stops the transfer before
        // any descriptor or data.
        assertEquals(7, band.writesTo(FILE_WRITE).size());
        assertTrue(band.writesTo(FILE_DATA).isEmpty());

        // For the second transfer the header is accepted and the first block is refused.
        headerStatus = 0;
        blockStatus = 2;
        List<ConfigStatus> second = setDialPlate(dialFile(new byte[420]));
        band.await("dial plate result", () -> !second.isEmpty());
        band.awaitIdle();
        assertEquals(Collections.singletonList(ConfigStatus.FILE_ERROR), second);
        List<String> fileWrites = band.writesTo(FILE_WRITE);
        // The last A702 write is the first block's descriptor, 80 zero bytes at offset 120, so no
        // descriptor follows the refusal.
        assertEquals(String.format("03010C%08X%08X%08X", 80, crc32(new byte[80]), 120), fileWrites.get(fileWrites.size() - 1));
        // The first transfer wrote no data, so these 4 writes are the refused block's 4 frames.
        assertEquals(4, band.writesTo(FILE_DATA).size());
    }

    @Test
    public void writtenCommandsCarryTheCrcSplitSixteenThenNineteen() {
        connect();
        Music music = new Music();
        music.setSongName("A longer song title");
        music.setArtistName("");
        music.setEditionName("");
        write(music);

        // 13 is the title's length, 19; the empty artist and edition names leave only zero bytes.
        String command = "AA01F2" + "00000000000000" + "13" + GattPeer.hex("A longer song title".getBytes()) + "00"
                + "0000" + "0000" + "00000000";
        int crc = crc32(hexBytes(command));
        String packet = command + String.format("%08X", crc);
        List<String> frames = band.writesTo(WRITE);
        // 39 command bytes plus 4 CRC bytes make 43 (0x2B), sent as 16, 19 and 8 bytes: hex 0 to
        // 32, 32 to 70 and the rest.
        assertEquals(Arrays.asList("8000" + "2B" + "01" + packet.substring(0, 32), "02" + packet.substring(32, 70),
                "03" + packet.substring(70)), frames.subList(frames.size() - 3, frames.size()));
    }

    @Test
    public void incomingFramesReassembleAndUnknownCommandsAreAcknowledged() {
        connect();
        // This 15-byte body makes a 22-byte packet, so it needs two frames.
        List<byte[]> step = frames(0x86, 0x65, 0, 0, 0, 0x0F, 0, 0, 0, 0, 0, 1, 0, 0, 0, 100);
        // Only the first frame goes out; a complete 0x83 packet then arrives before the step
        // packet is sent again in full.
        band.notify(NOTIFY, step.get(0));
        send(NOTIFY, 0x83, 0, 0, 0, 0, 0, 1, 0x65, 0, 0, 0x10, 98, 70);
        for (byte[] frame : step) {
            band.notify(NOTIFY, frame);
        }
        // 0x5A serves as an unknown command, which the SDK acknowledges as FE01.
        send(NOTIFY, 0x5A, 1, 2, 3);
        band.await("acknowledgements", () -> since().size() == 3);
        band.awaitIdle();

        // One acknowledgement and one record each for SpO2 and step: the half-sent step packet
        // produces nothing of its own, and the step holds the single count 100.
        assertEquals(Arrays.asList("AA018301", "AA018601", "AA01FE01"), since());
        assertEquals(2, sdk.data.size());
        assertEquals(Collections.singletonList(100), first(Step.class).getSteps());
    }

    private GattPeer band(int bindCode) {
        return BandStandIn.band(MAC, bindCode);
    }

    /**
     * The write hook is installed before the call so the band answers the very first F9 write.
     */
    private List<ConfigStatus> setDialPlate(File file) {
        FileDialPlate dialPlate = new FileDialPlate();
        dialPlate.setIndex(1);
        dialPlate.setUniqueId("u1");
        dialPlate.setDialPlateType(2);
        dialPlate.setDialPlateName("n");
        dialPlate.setBackgroundImageName("b");
        dialPlate.setFilePath(file.getPath());
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        band.onWrite(this::dialPlateBand);
        manager.getDevice(Band.class).setDialPlate(MAC, dialPlate, statuses::add);
        return statuses;
    }

    /**
     * The band's side of a dial file transfer: it echoes FILE_DIAL_PUSH; after the header's last
     * frame it offers (opcode 0x10, SEND_HEADER) MTU 20, 4 frames a block, start 0, offset 120 and
     * the file's length (420); after each block's descriptor it asks for the next offset; it
     * answers 04, 05 and 06 with status 0.
     */
    private List<byte[]> dialPlateBand(UUID uuid, byte[] value) {
        // A first frame on A502 with command byte F9 at index 6 (after the 4-byte header and AA
        // 01) is echoed as an F9 packet with an empty body.
        if (uuid.equals(WRITE) && (value[0] & 0x80) != 0 && value.length > 6 && (value[6] & 0xFF) == 0xF9) {
            send(NOTIFY, 0xF9);
        } else if (uuid.equals(FILE_WRITE) && value[0] == 0x02 && value[1] == 7) {
            band.notify(FILE_NOTIFY, ByteBuffer.allocate(19).put(new byte[]{0x10, 0, 16, 0x02, (byte) headerStatus, 20, 4})
                    .putInt(0).putInt(120).putInt(420).array());
        } else if (uuid.equals(FILE_WRITE) && value[0] == 0x03) {
            // Descriptor layout is 03 01 0C, then the length at byte 3, the CRC at 7 and the
            // offset at 11; the next offset is offset + length, for example 120 + 80 = 200.
            int next = ByteBuffer.wrap(value).getInt(11) + ByteBuffer.wrap(value).getInt(3);
            band.notify(FILE_NOTIFY, ByteBuffer.allocate(9).put(new byte[]{0x10, 0, 6, 0x03, (byte) blockStatus}).putInt(next).array());
        } else if (uuid.equals(FILE_WRITE) && value[0] >= 0x04 && value[0] <= 0x06) {
            // Steps 04 to 06 are answered with their own opcode and status 0, whatever
            // headerStatus and blockStatus hold.
            band.notify(FILE_NOTIFY, (byte) 0x10, (byte) 0, (byte) 2, value[0], (byte) 0);
        }
        return null;
    }

    private static File dialFile(byte[] content) throws Exception {
        // Both dial tests write dial.lsf in the app's cache directory, and each call replaces its
        // contents.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dial.lsf");
        Files.write(file.toPath(), content);
        return file;
    }

    /** The header carried by the first 7 writes on A702 (02, index and, in the first, the length, cut off). */
    private static String header(List<String> fileWrites) {
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // The first write drops 02, index 01 and length 78 (120); the later ones drop 02 and
            // the index.
            header.append(fileWrites.get(i).substring(i == 0 ? 6 : 4));
        }
        assertTrue(fileWrites.get(0).startsWith("020178"));
        return header.toString();
    }

    /** Writes each config through updateConfig, one after the other's result; each must end in SUCCESS. */
    private void write(AbstractConfig... configs) {
        List<ConfigStatus> statuses = new CopyOnWriteArrayList<>();
        for (AbstractConfig config : configs) {
            int before = statuses.size();
            manager.updateConfig(MAC, config, statuses::add);
            // Waiting for each result before the next update keeps the commands in config order.
            band.await("result", () -> statuses.size() > before);
        }
        // There must be exactly one SUCCESS per config.
        assertEquals(Collections.nCopies(configs.length, ConfigStatus.SUCCESS), statuses);
    }

    /** A band bound with bind code 05 (no digits) and connected; the commands so far are left out of since(). */
    private void connect() {
        band = band(0x05).start();
        BandStandIn.connect(sdk, band);
        // Taken after BandStandIn.connect has waited for idle, so the bind and connect commands
        // stay out of since().
        connectedAt = commands().size();
    }

    private List<String> since() {
        List<String> commands = commands();
        // Decoded afresh on each call, so it reflects all writes up to now.
        return commands.subList(connectedAt, commands.size());
    }

    private <T> T first(Class<T> type) {
        // Returns the earliest record of the type in arrival order; the AssertionError lists what
        // did arrive.
        for (AbstractMeasureData measureData : sdk.data) {
            if (type.isInstance(measureData)) {
                return type.cast(measureData);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + sdk.data);
    }

    private void bind() {
        BandStandIn.bind(sdk, band);
    }

    private void send(UUID channel, int command, int... body) {
        BandStandIn.send(band, channel, command, body);
    }

    private List<String> commands() {
        return BandStandIn.commands(band);
    }

    private String last() {
        List<String> commands = commands();
        // get throws IndexOutOfBoundsException if the SDK has written nothing yet.
        return commands.get(commands.size() - 1);
    }

    private static void assertMatches(String regex, String actual) {
        // String.matches requires the whole command to match, not just a part of it.
        assertTrue(actual + " does not match " + regex, actual.matches(regex));
    }

    private void awaitCommand(String hex) {
        // Needs an exact match on one whole decoded command without its CRC.
        band.await("command " + hex, () -> commands().contains(hex));
    }
}
