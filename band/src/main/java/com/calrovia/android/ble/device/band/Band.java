/*
 * Plugs the band device type into the BLE core as a DeviceEntry and serves as the phone-side entry
 * point for band-specific operations. init receives the shared BleDeviceManager and must run
 * before the operations that read it. It registers the band's measurement models, its peripheral
 * class and its serializer exclusions, then subscribes this object to ANCS packets. ANCS packets
 * then arrive through accept and are forwarded to band peripherals. The other public operations
 * look up a peripheral by MAC in the manager's map, check that it is a BandDevice, and delegate to
 * it. getWeathers instead fetches weather over HTTPS on an IO thread and reports the result on the
 * main thread.
 */
package com.calrovia.android.ble.device.band;

import android.annotation.SuppressLint;

import com.annimon.stream.Optional;
import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.util.HttpsUtils;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.SerializerIgnoreList;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.command.BandDevice;
import com.calrovia.android.ble.device.band.command.BandService;
import com.calrovia.android.ble.device.band.uuid.BandUuid;
import com.calrovia.android.ble.device.band.ancs.AncsManager;
import com.calrovia.android.ble.device.band.ancs.model.Packet;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.BloodOxygen;
import com.calrovia.android.ble.device.band.model.Calories;
import com.calrovia.android.ble.device.band.model.ControlCommand;
import com.calrovia.android.ble.device.band.model.DailyMeasureData;
import com.calrovia.android.ble.device.band.model.HeartRateStatistic;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.model.Meditation;
import com.calrovia.android.ble.device.band.model.Pace;
import com.calrovia.android.ble.device.band.model.Pitch;
import com.calrovia.android.ble.device.band.model.Pressure;
import com.calrovia.android.ble.device.band.model.RestingHeartRate;
import com.calrovia.android.ble.device.band.model.Sleep;
import com.calrovia.android.ble.device.band.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.band.model.SleepBloodOxygen;
import com.calrovia.android.ble.device.band.model.SportApplyResult;
import com.calrovia.android.ble.device.band.model.SportNotify;
import com.calrovia.android.ble.device.band.model.SportReport;
import com.calrovia.android.ble.device.band.model.Step;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;
import com.calrovia.android.ble.device.band.model.config.Weathers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * AutoService generates a ServiceLoader registration for DeviceEntry, so the core can find this
 * class without a direct reference; the implicit no-argument constructor is what the loader uses.
 */
@AutoService(DeviceEntry.class)
public
class Band implements DeviceEntry, Consumer<Packet> {
    /**
     * Set only by init and read by accept, syncData, readBatteryInfo, inputRandomNumber and
     * setDialPlate; until init runs it is null, and those calls throw NullPointerException.
     */
    private BleDeviceManager deviceManager;
    @Override
    public void init(BleDeviceManager deviceManager) {
        // Assigned before the ANCS subscription because a delivered packet goes to accept, which
        // reads deviceManager.
        this.deviceManager = deviceManager;
        //初始化ANCS
        AncsManager.getInstance().subscribe(ApplicationContext.context, this);

        // Each register call maps a band command to the model class for its payload, and several
        // commands share one class; for example, the plain, running, sports, today and all-data
        // heart-rate commands all map to HeartRates.
        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_CALORIE_DATA, Calories.class);//运动卡路里

        MeasureDataFactory.getInstance().register(BandCommand.RUNNING_CALORIE_DATA, Calories.class);//跑步卡路里
        MeasureDataFactory.getInstance().register(BandCommand.DAILY_MEASUREMENT_DATA, DailyMeasureData.class);//每天测量数据
        MeasureDataFactory.getInstance().register(BandCommand.PER_HOUR_MEASUREMENT_DATA, DailyMeasureData.class);//每小时测量数据
        MeasureDataFactory.getInstance().register(BandCommand.HEART_RATE_DATA, HeartRates.class);//心率数据
        MeasureDataFactory.getInstance().register(BandCommand.RUNNING_HEART_RATE_DATA, HeartRates.class);//跑步心率数据
        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_HEART_RATE_DATA, HeartRates.class);//运动心率数据
        MeasureDataFactory.getInstance().register(BandCommand.HEART_RATE_STATISTICS, HeartRateStatistic.class);//心率统计数据
        MeasureDataFactory.getInstance().register(BandCommand.PEDOMETER_CONTROL, ControlCommand.class);//计步器控制指令
        MeasureDataFactory.getInstance().register(BandCommand.RUNNING_STATUS_DATA, SportReport.class);//跑步状态数据
        MeasureDataFactory.getInstance().register(BandCommand.SLEEP_DATA, Sleep.class);//睡眠数据
        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_PACE_DATA, Pace.class);//配速数据
        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_MODE_NOTIFY, SportNotify.class);//运动模式通知
        MeasureDataFactory.getInstance().register(BandCommand.PEDOMETER_REPORT_APPLY_SPORT_STATUS, SportApplyResult.class);//上报应用运动的结果
        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_STATUS_DATA, SportReport.class);//运动状态数据
        MeasureDataFactory.getInstance().register(BandCommand.PEDOMETER_REPORT_APPLY_SPORT_STATUS, SportApplyResult.class);

        MeasureDataFactory.getInstance().register(BandCommand.SLEEP_ANALYSIS_RESULT, SleepAnalysisResult.class);//睡眠分析结果

        MeasureDataFactory.getInstance().register(BandCommand.BLOOD_OXYGEN, BloodOxygen.class);//血氧

        MeasureDataFactory.getInstance().register(BandCommand.MEDITATION, Meditation.class);//冥想

        MeasureDataFactory.getInstance().register(BandCommand.RESTING_HEART_RATE, RestingHeartRate.class);//静息心率
        MeasureDataFactory.getInstance().register(BandCommand.SLEEP_BLOOD_OXYGEN, SleepBloodOxygen.class);//睡眠血氧
        MeasureDataFactory.getInstance().register(BandCommand.PITCH_DATA, Pitch.class);
        MeasureDataFactory.getInstance().register(BandCommand.SPORT_REPORT_NEW, SportReport.class);//运动报告
        MeasureDataFactory.getInstance().register(BandCommand.PRESSURE_DATA, Pressure.class);//压力

        MeasureDataFactory.getInstance().register(BandCommand.PEDOMETER_CONTROL, ControlCommand.class);
        MeasureDataFactory.getInstance().register(BandCommand.NEW_DAILY_MEASURE_DATA, DailyMeasureData.class);//每日测量数据

        MeasureDataFactory.getInstance().register(BandCommand.STEP_HISTORY, Step.class);//历史步数据记录

        MeasureDataFactory.getInstance().register(BandCommand.STEP_TODAY, Step.class);//今日步数
        MeasureDataFactory.getInstance().register(BandCommand.HEARTRATE_TODAY, HeartRates.class);//今日心率
        MeasureDataFactory.getInstance().register(BandCommand.HEART_RATE_ALL, HeartRates.class);//全部心率数据

        MeasureDataFactory.getInstance().register(BandCommand.SPORTS_PACE_DATA, Pace.class);//配速数据

        // Registers BandDevice under the key from getDeviceType, which is "Band" for this class;
        // accept uses the same string to pick out band peripherals before casting them to
        // BandDevice.
        PeripheralFactory.register(getDeviceType(), BandDevice.class);
        //以下特征的数据不参与序列化
        SerializerIgnoreList.addIgnore(BandUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_PRODUCT_TESTING_UUID.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_504.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_505.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_506.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_507.getUuid());
        SerializerIgnoreList.addIgnore(BandUuid.PEDOMETER_A5_508.getUuid());

        Log.i(EventType.NOR, "band module initialized");
    }

    /**
     * ANCS通信
     */
    @Override
    public void accept(Packet packet) throws Exception {
        // Null packets are dropped before serialize is called.
        if (packet == null) {
            return;
        }
        // Without a peripheral map there is nothing to forward to.
        if (deviceManager.getPeripheral() == null) {
            return;
        }

        // Only peripherals whose device type equals "Band" get the serialized packet; other types
        // are skipped, so the cast below only meets peripherals registered under the band type.
        for (Peripheral aggregate : deviceManager.getPeripheral().values()) {
            if (getDeviceType().equals(aggregate.getDeviceInfo().getDeviceType())) {
                ((BandDevice) aggregate).sendANCSMessage(packet.serialize());
            }
        }
    }

    /**
     手机端手动同步数据
     */
    public void syncData(String mac, SynchronizeData data) {
        // data.getType() is read for the log line, so a null data throws NullPointerException
        // here, before any check.
        Log.i(EventType.NOR,mac, "start sync data,type = " +data.getType());
        Map<String, Peripheral> peripherals = deviceManager.getPeripheral();
        // An uninitialized manager or an unknown MAC is reported by throwing to the caller, not
        // through a callback, unlike readBatteryInfo.
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        if (!peripherals.containsKey(mac)) {
            throw new IllegalStateException("illegal mac address");
        }
        Peripheral aggregate = peripherals.get(mac);
        // Only BandDevice peripherals take the sync; updateConfig is called with null as its
        // second argument.
        if (!(aggregate instanceof BandDevice)) {
            throw new IllegalArgumentException("当前设备无需随机数配对");
        }
        aggregate.updateConfig(data,null);
    }
    /**
     * 读取电池信息
     */
    public void readBatteryInfo(String mac, Consumer<BatteryInfo> consumer) {
        // Unlike syncData, lookup failures are reported by passing null to the consumer; only the
        // uninitialized-manager check still throws.
        Log.i(EventType.NOR,mac, "read battery info");
        Map<String, Peripheral> peripherals = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        // With no consumer there is nowhere to report a result, so no read is started.
        if (consumer == null) {
            return;
        }
        // Any exception from the lookup or the read, including one thrown by the consumer itself,
        // is logged and turned into a null result; if that second delivery also throws, it is only
        // logged.
        try {
            if (!peripherals.containsKey(mac)) {
                consumer.accept(null);
                return;
            }
            Peripheral aggregate = peripherals.get(mac);
            if (!(aggregate instanceof BandDevice)) {
                consumer.accept(null);
                return;
            }
            ((BandDevice) aggregate).readBatteryInfo(consumer);
        } catch (Exception e) {
            // Optional supplies "NPE" when the exception has no message, as is usual for
            // NullPointerException.
            Log.e(EventType.NOR,mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(null);
            } catch (Exception ex) {
                Log.e(EventType.NOR,mac, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
            }
        }

    }

    /**
     * 设置配对随机数
     */
    public void inputRandomNumber(String mac, String randomNumber) {
        // Same lookup and exceptions as syncData; randomNumber is handed as-is to
        // writeRandomNumber.
        Log.i(EventType.NOR,mac, "input random number");
        Map<String, Peripheral> peripherals = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        if (!peripherals.containsKey(mac)) {
            throw new IllegalStateException("illegal mac address");
        }
        Peripheral aggregate = peripherals.get(mac);
        if (!(aggregate instanceof BandDevice)) {
            throw new IllegalArgumentException("当前设备无需随机数配对");
        }
        ((BandDevice) aggregate).writeRandomNumber(randomNumber);
    }

    @SuppressLint("CheckResult")
    public void setDialPlate(String mac, FileDialPlate dialPlateFile, Consumer<ConfigStatus> consumer) {
        Log.i(EventType.NOR,mac, "set dialPlate, fileDialPlate = " + dialPlateFile);
        Map<String, Peripheral> peripherals = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        Log.i(EventType.NOR,mac, "update config "+(dialPlateFile == null ? null : dialPlateFile.getCommand()));
        // Results go to the consumer as ConfigStatus values. UN_SUPPORT_CONFIG_ITEM is sent for a
        // null file, checked before the MAC. DEVICE_NOT_FOUND is sent for an unknown MAC, and
        // DEVICE_NOT_CONNECTED for any state other than CONNECTED. FAILED is sent for any
        // exception. Otherwise BandDevice.setDialPlate reports through the same consumer.
        try {
            if(dialPlateFile==null){
                consumer.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }
            if (!peripherals.containsKey(mac)) {
                consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }
            // The cast is unchecked: a non-band peripheral at this MAC throws ClassCastException,
            // which the catch below reports as FAILED.
            BandDevice bandDevice = (BandDevice) peripherals.get(mac);
            if (bandDevice.getConnectionState() != ConnectionState.CONNECTED) {
                consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }
            bandDevice.setDialPlate(dialPlateFile,consumer);



        } catch (Exception e) {
            // A null consumer makes the first accept throw NullPointerException; the second accept
            // in the catch then throws too and is only logged.
            Log.e(EventType.NOR,mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(ConfigStatus.FAILED);
            } catch (Exception ex) {
                Log.e(EventType.NOR,mac, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
            }
        }
    }



    /**
     * The Disposable returned by subscribe is discarded, and the annotation keeps lint from
     * flagging that.
     */
    @SuppressLint("CheckResult")
    public void getWeathers(double lng,double lat , String adCode, Consumer<Weathers> consumer) {
        // The request is built and sent inside Observable.create, so it runs on the io scheduler
        // chosen below rather than on the caller's thread.
        Observable.create((ObservableEmitter<Weathers> emitter) -> {
            // A failure while creating the connection happens before the try, so there is nothing
            // to disconnect and the error goes straight to the error handler.
            HttpsURLConnection connection = HttpsUtils.createPostConnection("https://api.example/device-rest/api/weather/v1.0/local/weather/get");
            try {

                JSONObject params = new JSONObject();


                params.put("lng", lng);
                params.put("lat", lat);
                params.put("adCode",adCode);

                HttpsUtils.setRequestBody(connection, params);
                // getResponseCode sends the request and waits for the status; -1 means no valid
                // HTTP status line was read.
                int responseCode = connection.getResponseCode();

                if (responseCode == -1 || responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(EventType.NET, "Could not retrieve response code from HttpUrlConnection." + responseCode);
                    // In RxJava 2 a null passed to onNext is turned into a NullPointerException
                    // error, so a non-200 response reaches the error handler and the consumer
                    // receives null.
                    emitter.onNext(null);
                    return ;
                }
                String body = HttpsUtils.getResponseBody(connection);

                JSONObject responseJson = new JSONObject(body);

                // Only the "data" member is parsed; optJSONObject gives null when that member is
                // missing or is not an object.
                Weathers weathers = Weathers.fromJSONObject(responseJson.optJSONObject("data"));

                emitter.onNext( weathers);
            } finally {
                // Runs on success and on every error path, including a JSON parse failure, so the
                // connection is always released once created.
                connection.disconnect();
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(weathers -> {

                    // Only non-null values reach this handler, because RxJava 2 turns a null
                    // emission into an error.
                    Log.i(EventType.NOR, "get weather response:"+weathers.toString());

                    if (consumer != null) {
                        consumer.accept(weathers);
                    }
                }, throwable -> {
                    // Every error in the chain, whether network, HTTP status or parsing, becomes a
                    // null result, so the consumer cannot tell them apart.
                    if (consumer != null) {
                        consumer.accept(null);
                    }
                });

    }



    @Override
        public UUID getService(){
        return BandService.PROTOCOL.getUuid();
    }

    @Override
    public String getDeviceType(){
        // getSimpleName yields "Band" here, the shared key used by PeripheralFactory.register in
        // init and by the type match in accept.
        return this.getClass().getSimpleName();
    }

    @Override
    public void destroy(){
        Log.i(EventType.NOR, "band module destroy");
        try {
            // Exceptions from unsubscribe are swallowed so destroy always completes; the
            // registrations made in init stay in place.
            AncsManager.getInstance().unsubscribe();
        }catch (Exception ignored){

        }

    }
}
