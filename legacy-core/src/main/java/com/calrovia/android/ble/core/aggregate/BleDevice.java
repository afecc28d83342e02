/*
 * Represents one BLE peripheral, keyed by its MAC address, and drives its connection,
 * configuration, battery, ANCS and Wi-Fi exchanges. Connect and disconnect go through a static
 * request queue shared by every instance. A Request is queued, doNextRequest starts the head only
 * while no operation is in progress, and Request.execute calls process, which hands the device to
 * an IProcessor chosen by ProcessorFactory for the workflow. Most config, battery and Wi-Fi calls
 * instead write a serialized payload to a GATT characteristic. They then wait on
 * settingCountDownLatch on an io thread for up to five seconds before reporting to the consumer on
 * the main thread, and while that latch is non-null later calls are turned away.
 */
package com.calrovia.android.ble.core.aggregate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.ancs.model.ANCSMessage;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.model.BatteryInfo;
import com.calrovia.android.ble.core.application.model.config.RealTimeHeartRateSwitch;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.application.model.wifi.req.AbstractReq;
import com.calrovia.android.ble.core.application.model.wifi.req.ConnectState;
import com.calrovia.android.ble.core.application.model.wifi.req.ConnectWifi;
import com.calrovia.android.ble.core.application.model.wifi.req.ResetConfig;
import com.calrovia.android.ble.core.application.model.wifi.req.ScanWifi;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.core.listener.InnerConnectionStatusReceiver;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ISerializer;
import com.calrovia.android.ble.core.serializer.SerializerFactory;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.valueobject.BluetoothGattAttributes;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.core.workflow.IProcessor;
import com.calrovia.android.ble.core.workflow.ProcessorFactory;
import com.calrovia.android.ble.core.workflow.Workflow;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleDevice extends AggregateRoot {

	/*
	 * 基础设备属性
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Starts as UN_KNOWN and is changed through updateConnectStatus (which also notifies
	 * listeners) or setConnectState (which does not).
	 */
	private ConnectionState connectState = ConnectionState.UN_KNOWN;

	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt gatt;
	private BluetoothGattAttributes bluetoothGattAttributes;
	/**
	 * Held here with its getter and setter for the connection workflow; this class itself never
	 * emits on it.
	 */
	private ObservableEmitter<BluetoothGatt> connectEmitter;
	private Disposable connectionDisposable;
	/**
	 * One latch per device, shared by updateConfig, readBatteryInfo and the Wi-Fi calls; non-null
	 * means an exchange is waiting for its reply, and each waiter sets it back to null after at
	 * most DEFAULT_SETTING_TIMEOUT seconds.
	 */
	private CountDownLatch settingCountDownLatch;

	/**
	 * Static, so connect and disconnect requests for all devices form one sequence, run one at a
	 * time under operationInProgress.
	 */
	private static LinkedBlockingQueue<Request> blockingQueue = new LinkedBlockingQueue<>();
	/**
	 * Timeout in seconds for every latch wait below.
	 */
	private static final int DEFAULT_SETTING_TIMEOUT = 5;

	/**
	 * Per-device cache filled lazily by getSerializer, keyed by the service the serializer encodes
	 * for.
	 */
	private Map<ServiceUuid, ISerializer> serializerCache = new HashMap<>();

	/*
	 * 回调函数
	 */
	private Consumer<List<AbstractMeasureData>> receiver;
	private InnerConnectionStatusReceiver connectionStatusReceivers;
	private BindReceiver bindReceiver;

	private boolean isBindProcess;
	private boolean isBonded;

	/**
	 * Remains INITIALIZED for devices built from a bare MAC; both scan-result constructors set
	 * SEARCH.
	 */
	private DeviceSource source = DeviceSource.INITIALIZED;

	// 上下文信息
	private Map<String, Object> context = new HashMap<>();

	// WIFI 相关设置
	private Emitter<WifiInfo> wifiInfoEmitter;
	/**
	 * Wi-Fi entries already delivered by the current scan; scanWifi uses it to drop repeats and
	 * configWifi to find the full entry for a BSSID.
	 */
	private List<WifiInfo> wifiScanCache = new ArrayList<>();

	private Frame randomFrame;

	private LinkedBlockingQueue<Workflow> workflowQueue = new LinkedBlockingQueue<>();

	/**
	 * Set by doNextRequest so doRemoveCurrentRequest knows which queued Request to remove.
	 */
	private Request currentRequest;
	private boolean userDisconnect;

	private boolean initConnect, systemConnected, receivedLoginPackage;

	/**
	 * The id is the MAC address, so two instances built for the same device share an id.
	 */
	public BleDevice(ScanResult result) {
		source = DeviceSource.SEARCH;
		this.id = result.getDevice().getAddress();
		this.bluetoothDevice = result.getDevice();
		this.deviceInfo = new DeviceInfo(result);
	}

	/**
	 * No BluetoothDevice is attached here, so getBluetoothDevice returns null until
	 * setBluetoothDevice is called.
	 */
	public BleDevice(String mac) {
		this.id = mac;
		this.deviceInfo = new DeviceInfo(mac);
	}

	public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.source = DeviceSource.SEARCH;
		this.id = device.getAddress();
		this.bluetoothDevice = device;
		this.deviceInfo = new DeviceInfo(device, rssi, scanRecord);
	}

	/**
	 * Only one connection subscription is tracked: a live previous one is disposed before being
	 * replaced, and an already disposed one is just dropped.
	 */
	public void addDisposable(Disposable disposable) {
		if (connectionDisposable != null && !connectionDisposable.isDisposed()) {
			connectionDisposable.dispose();
		}
		this.connectionDisposable = disposable;
	}

	/**
	 * Queues first, then calls doNextRequest on a new thread; if another request is running, that
	 * call only logs and this request waits in the queue.
	 */
	public void connect() {
		Request request = new Request(this, Workflow.CONNECT_DEVICE);
		// 当发起一次请求时，先放入队列，保证顺序运行，经过过程处理，最终驱动BLE设置运行
		blockingQueue.offer(request);
		// The observable never emits; subscribing only serves to run doNextRequest off the
		// caller's thread.
		Observable.create(s -> {
			doNextRequest(null);
		}).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe();

	}

	/**
	 * Follows the same queued path as connect, so a disconnect never overlaps a running connect.
	 */
	public void disconnect() {
		Request request = new Request(this, Workflow.DISCONNECT_DEVICE);
		// 当发起一次请求时，先放入队列，保证顺序运行，经过过程处理，最终驱动BLE设置运行
		blockingQueue.offer(request);
		Observable.create(s -> {
			doNextRequest(null);
		}).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe();

	}

	public void close() {
		if (gatt != null) {
			gatt.close();
		}
	}

	/**
	 * Synchronized on the class so two threads cannot both see operationInProgress as false and
	 * start two requests.
	 */
	public synchronized static void doNextRequest(Frame frame) {
		if (!blockingQueue.isEmpty() && !operationInProgress) {
			// peek, not poll: the head stays queued until doRemoveCurrentRequest removes it and
			// clears the flag, and until then every call here only logs.
			Request req = blockingQueue.peek();
			if (req != null) {
				req.bleDevice.currentRequest = req;
				operationInProgress = true;
				req.execute(frame);
			}
		} else {
			Log.i("doNextRequest fail, blockingQueue size = " + blockingQueue.size() + ", operationInProgress = "
					+ operationInProgress);
		}
	}

	/**
	 * Removes by the device's current request rather than the head; the flag is cleared even if
	 * that request was not found.
	 */
	public static void doRemoveCurrentRequest(BleDevice bleDevice) {
		blockingQueue.remove(bleDevice.currentRequest);
		operationInProgress = false;
	}

	/**
	 * The frame is passed unchanged to the chosen processor.
	 */
	public void process(Workflow workflow, Frame frame) {
		Log.i("process:" + workflow.name() + ",mac = " + deviceInfo.getMac());
		// 已连接的情况
		if (this.connectState == ConnectionState.CONNECTED && workflow == Workflow.CONNECT_DEVICE) {
			return;
		}

		if (workflow == Workflow.CONNECT_DEVICE) {
			// The status changes before the processor lookup, so listeners see CONNECTING even
			// when no processor exists for the workflow.
			this.updateConnectStatus(ConnectionState.CONNECTING);
		}

		if (workflow == Workflow.DISCONNECT_DEVICE) {
			this.updateConnectStatus(ConnectionState.DISCONNECTING);
		}

		IProcessor processor = ProcessorFactory.getInstance().create(workflow);
		if (processor == null) {
			return;
		}
		processor.doWorkflow(this, frame);
	}

	/**
	 * The new state is stored even when no listener is set.
	 */
	public void updateConnectStatus(ConnectionState state) {
		this.connectState = state;
		if (state == ConnectionState.CONNECTED)
			Log.i("Connected:" + this.id);
		if (connectionStatusReceivers == null) {
			return;
		}
		connectionStatusReceivers.updateConnectStatus(id, state);
	}

	/**
	 * Exceptions from the receiver are logged and swallowed; a null exception message is logged as
	 * "NPE".
	 */
	public void notifyMeasureData(List<AbstractMeasureData> datas) {
		if (receiver != null) {
			try {
				receiver.accept(datas);
			} catch (Exception e) {
				Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
			}
		}
	}

	/**
	 * Each early rejection reports through the consumer on the caller's thread; only the latch
	 * path reports on the main thread.
	 */
	public void updateConfig(AbstractConfig data, Consumer<ConfigStatus> consumer) throws Exception {
		if (this.connectState != ConnectionState.CONNECTED) {
			consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
			return;
		}
		// 有上一次的设置未完成，新的设置进来。驳回执行.
		if (settingCountDownLatch != null) {
			consumer.accept(ConfigStatus.REJECT_BY_PREVIOUS);
			return;
		}

		// Every config except the heart-rate switch is wrapped by the protocol service's
		// serializer and written to that service's write characteristic.
		if (!(data instanceof RealTimeHeartRateSwitch)) {
			byte[] payload = data.serialize();
			ServiceUuid serviceUuid = deviceInfo.getProtocolService();
			ISerializer serializer = getSerializer(serviceUuid);
			if (serializer == null) {
				consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
				return;
			}
			byte[] value = serializer.serializer("8000", payload);
			bluetoothGattAttributes.writeValueForCharacteristics(serviceUuid.getWriteCharacteristic().getUuid(), value,
					false, false);
		} else {
			// The heart-rate switch writes no payload; it toggles notifications on the standard
			// heart rate measurement characteristic.
			RealTimeHeartRateSwitch rtHeartRateSwitch = (RealTimeHeartRateSwitch) data;
			boolean result = false;
			if (rtHeartRateSwitch.isEnable()) {
				result = bluetoothGattAttributes
						.enableForCharacteristics(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid());
			} else {
				result = bluetoothGattAttributes
						.disableForCharacteristics(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid());
			}
			// A failed toggle returns FAILED before any latch is created, so the next config is
			// not rejected.
			if (!result) {
				consumer.accept(ConfigStatus.FAILED);
				return;
			}
		}

		// Example: if the latch is counted down two seconds after the write, the consumer gets
		// SUCCESS; if not within five seconds, it gets SETTING_TIMEOUT. In both cases the latch is
		// cleared first, so the next call is accepted.
		this.settingCountDownLatch = new CountDownLatch(1);
		Observable.create(s -> {
			if (settingCountDownLatch.await(DEFAULT_SETTING_TIMEOUT, TimeUnit.SECONDS)) {
				// 返回成功包时
				settingCountDownLatch = null;
				s.onNext(ConfigStatus.SUCCESS);
			} else {
				settingCountDownLatch = null;
				s.onNext(ConfigStatus.SETTING_TIMEOUT);
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(s -> consumer.accept((ConfigStatus) s));
	}

	/**
	 * The random value reaches the RANDOM_CHECK workflow through context, together with the frame
	 * stored by setRandomFrame.
	 */
	public void writeRandomNumber(String random) {
		this.context.put("random", random);
		this.process(Workflow.RANDOM_CHECK, this.randomFrame);
	}

	public void writeDeviceId(String deviceId) {
		this.context.put("deviceId", deviceId);
		this.process(Workflow.WRITE_DEVICE_ID, null);
	}

	/**
	 * Fire-and-forget: the payload is serialized with an empty command string and written, and
	 * there is no latch or reply handling.
	 */
	public void sendAncsMessage(ANCSMessage message) {
		if (message == null) {
			return;
		}

		ISerializer serializer = getSerializer(deviceInfo.getAncsService());
		if (serializer == null) {
			return;
		}

		ServiceUuid serviceUuid = deviceInfo.getAncsService();
		if (serviceUuid == null) {
			return;
		}

		byte[] value = serializer.serializer("", message.serialize());
		bluetoothGattAttributes.writeValueForCharacteristics(serviceUuid.getWriteCharacteristic().getUuid(), value,
				false, false);
	}

	/**
	 * In every early return the consumer gets whatever BatteryInfo deviceInfo already holds.
	 */
	public void readBatteryInfo(Consumer<BatteryInfo> consumer) throws Exception {
		if (this.connectState != ConnectionState.CONNECTED) {
			consumer.accept(deviceInfo.getBatteryInfo());
			return;
		}
		// 有上一次的设置未完成，新的设置进来。驳回执行.
		if (settingCountDownLatch != null) {
			consumer.accept(deviceInfo.getBatteryInfo());
			return;
		}

		ServiceUuid serviceUuid = deviceInfo.getAncsService();
		// The battery is read from the ANCS service's read characteristic (fcc8); without that
		// service the consumer is never called.
		if (serviceUuid == null) {
			return;
		}

		settingCountDownLatch = new CountDownLatch(1);
		bluetoothGattAttributes.readValueFromCharacteristics(serviceUuid.getReadCharacteristic().getUuid());
		Observable.create(s -> {
			// The await result is ignored, so a timeout still delivers the stored BatteryInfo,
			// which may be the previous reading.
			settingCountDownLatch.await(DEFAULT_SETTING_TIMEOUT, TimeUnit.SECONDS);
			settingCountDownLatch = null;
			s.onNext(deviceInfo.getBatteryInfo());
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				s -> consumer.accept((BatteryInfo) s));
	}

	/**
	 * Returns silently when sendBleWifiReq refuses. Otherwise results arrive whenever something
	 * pushes them through wifiInfoEmitter during the five-second window.
	 */
	public void scanWifi(Consumer<WifiInfo> consumer) throws Exception {
		ScanWifi scanWifi = new ScanWifi();
		if (!sendBleWifiReq(scanWifi)) {
			return;
		}
		settingCountDownLatch = new CountDownLatch(1);
		// Clearing before subscribing lets a new scan deliver networks already reported by an
		// earlier one.
		wifiScanCache.clear();
		Observable.<WifiInfo>create(s -> {
			// Publishes this emitter so incoming scan replies can push WifiInfo items into this
			// stream.
			wifiInfoEmitter = s;
			settingCountDownLatch.await(DEFAULT_SETTING_TIMEOUT, TimeUnit.SECONDS);
			settingCountDownLatch = null;
		}).distinct().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).filter(info -> wifiScanCache.indexOf(info) < 0).subscribe(info -> {
					wifiScanCache.add(info);
					consumer.accept(info);
				});
	}

	public void configWifi(byte[] bssid, String password, int apConnectStatus, Consumer<WifiConnectState> consumer)
			throws Exception {
		ConnectWifi connectWifi = new ConnectWifi();
		connectWifi.setBssid(bssid);
		connectWifi.setPassword(password);
		connectWifi.setApConnectStatus(apConnectStatus);

		// Looks up the full scanned entry by BSSID through indexOf, so it relies on WifiInfo
		// equality, and the BSSID must come from a previous scanWifi result.
		WifiInfo wifiInfo = new WifiInfo();
		wifiInfo.setBssid(bssid);
		int index = wifiScanCache.indexOf(wifiInfo);
		wifiInfo = wifiScanCache.get(index);
		// Stored before sending so that the status read after the wait comes from this entry.
		deviceInfo.setWifiInfo(wifiInfo);

		if (!sendBleWifiReq(connectWifi)) {
			consumer.accept(WifiConnectState.UNKNOWN);
			return;
		}

		settingCountDownLatch = new CountDownLatch(1);
		Observable.create(s -> {
			settingCountDownLatch.await(DEFAULT_SETTING_TIMEOUT, TimeUnit.SECONDS);
			settingCountDownLatch = null;
			// Whatever status deviceInfo's WifiInfo holds after the reply or the timeout is
			// reported; no separate timeout value is used.
			s.onNext(deviceInfo.getWifiInfo().getStatus());
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

				.subscribe(s -> consumer.accept((WifiConnectState) s));
	}

	/**
	 * Shares the five-second latch pattern of configWifi and reads the same deviceInfo WifiInfo
	 * status.
	 */
	public void getWifiConnectStatus(Consumer<WifiConnectState> consumer) throws Exception {
		ConnectState connectState = new ConnectState();

		if (!sendBleWifiReq(connectState)) {
			consumer.accept(WifiConnectState.UNKNOWN);
			return;
		}

		settingCountDownLatch = new CountDownLatch(1);
		Observable.create(s -> {
			settingCountDownLatch.await(DEFAULT_SETTING_TIMEOUT, TimeUnit.SECONDS);
			settingCountDownLatch = null;
			s.onNext(deviceInfo.getWifiInfo().getStatus());
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(s -> consumer.accept((WifiConnectState) s));
	}

	/**
	 * Sends the reset request without a latch or reply; a refused send is ignored.
	 */
	public void resetWifi() {
		ResetConfig resetConfig = new ResetConfig();
		if (!sendBleWifiReq(resetConfig)) {
			return;
		}
	}

	/**
	 * Checks run in this order: connected, serializer found, no pending latch. True only means the
	 * write was issued, and callers create their own latch afterwards.
	 */
	public boolean sendBleWifiReq(AbstractReq req) {
		if (this.connectState != ConnectionState.CONNECTED) {
			return false;
		}

		byte[] payload = req.serialize();
		ServiceUuid serviceUuid = deviceInfo.getBleWifiService();
		ISerializer serializer = getSerializer(serviceUuid);
		if (serializer == null) {
			return false;
		}

		// 有上一次的设置未完成，新的设置进来。驳回执行.
		if (settingCountDownLatch != null) {
			return false;
		}

		byte[] value = serializer.serializer("", payload);
		bluetoothGattAttributes.writeValueForCharacteristics(serviceUuid.getWriteCharacteristic().getUuid(), value,
				false, false);

		return true;
	}

	/**
	 * Only non-null serializers are cached, so a service the factory cannot handle is asked for
	 * again on each call.
	 */
	public ISerializer getSerializer(ServiceUuid serviceUuid) {
		ISerializer serializer = this.serializerCache.get(serviceUuid);
		if (serializer == null) {
			serializer = SerializerFactory.getInstance().create(this, serviceUuid);
			if (serializer != null)
				serializerCache.put(serviceUuid, serializer);
		}
		return serializer;
	}

	/**
	 * Empties the queue for every device but leaves operationInProgress as it is.
	 */
	public static void clearRequestQueue() {
		blockingQueue.clear();
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public ConnectionState getConnectState() {
		return connectState;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public BluetoothGattAttributes getBluetoothGattAttributes() {
		return bluetoothGattAttributes;
	}

	public ObservableEmitter<BluetoothGatt> getConnectEmitter() {
		return connectEmitter;
	}

	public Disposable getConnectionDisposable() {
		return connectionDisposable;
	}

	public CountDownLatch getSettingCountDownLatch() {
		return settingCountDownLatch;
	}

	public Map<ServiceUuid, ISerializer> getSerializerCache() {
		return serializerCache;
	}

	public Consumer<List<AbstractMeasureData>> getReceiver() {
		return receiver;
	}

	public InnerConnectionStatusReceiver getConnectionStatusReceivers() {
		return connectionStatusReceivers;
	}

	public BindReceiver getBindReceiver() {
		return bindReceiver;
	}

	public boolean isBindProcess() {
		return isBindProcess;
	}

	public boolean isBonded() {
		return isBonded;
	}

	public DeviceSource getSource() {
		return source;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public Emitter<WifiInfo> getWifiInfoEmitter() {
		return wifiInfoEmitter;
	}

	public List<WifiInfo> getWifiScanCache() {
		return wifiScanCache;
	}

	public Frame getRandomFrame() {
		return randomFrame;
	}

	public LinkedBlockingQueue<Workflow> getWorkflowQueue() {
		return workflowQueue;
	}

	public Request getCurrentRequest() {
		return currentRequest;
	}

	public boolean isUserDisconnect() {
		return userDisconnect;
	}

	public boolean isInitConnect() {
		return initConnect;
	}

	public boolean isSystemConnected() {
		return systemConnected;
	}

	public boolean isReceivedLoginPackage() {
		return receivedLoginPackage;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setConnectState(ConnectionState connectState) {
		this.connectState = connectState;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	public void setBluetoothGattAttributes(BluetoothGattAttributes bluetoothGattAttributes) {
		this.bluetoothGattAttributes = bluetoothGattAttributes;
	}

	public void setConnectEmitter(ObservableEmitter<BluetoothGatt> connectEmitter) {
		this.connectEmitter = connectEmitter;
	}

	public void setConnectionDisposable(Disposable connectionDisposable) {
		this.connectionDisposable = connectionDisposable;
	}

	public void setSettingCountDownLatch(CountDownLatch settingCountDownLatch) {
		this.settingCountDownLatch = settingCountDownLatch;
	}

	public void setSerializerCache(Map<ServiceUuid, ISerializer> serializerCache) {
		this.serializerCache = serializerCache;
	}

	public void setReceiver(Consumer<List<AbstractMeasureData>> receiver) {
		this.receiver = receiver;
	}

	public void setConnectionStatusReceivers(InnerConnectionStatusReceiver connectionStatusReceivers) {
		this.connectionStatusReceivers = connectionStatusReceivers;
	}

	public void setBindReceiver(BindReceiver bindReceiver) {
		this.bindReceiver = bindReceiver;
	}

	public void setBindProcess(boolean isBindProcess) {
		this.isBindProcess = isBindProcess;
	}

	public void setBonded(boolean isBonded) {
		this.isBonded = isBonded;
	}

	public void setSource(DeviceSource source) {
		this.source = source;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public void setWifiInfoEmitter(Emitter<WifiInfo> wifiInfoEmitter) {
		this.wifiInfoEmitter = wifiInfoEmitter;
	}

	public void setWifiScanCache(List<WifiInfo> wifiScanCache) {
		this.wifiScanCache = wifiScanCache;
	}

	public void setRandomFrame(Frame randomFrame) {
		this.randomFrame = randomFrame;
	}

	public void setWorkflowQueue(LinkedBlockingQueue<Workflow> workflowQueue) {
		this.workflowQueue = workflowQueue;
	}

	public void setCurrentRequest(Request currentRequest) {
		this.currentRequest = currentRequest;
	}

	public void setUserDisconnect(boolean userDisconnect) {
		this.userDisconnect = userDisconnect;
	}

	public void setInitConnect(boolean initConnect) {
		this.initConnect = initConnect;
	}

	public void setSystemConnected(boolean systemConnected) {
		this.systemConnected = systemConnected;
	}

	public void setReceivedLoginPackage(boolean receivedLoginPackage) {
		this.receivedLoginPackage = receivedLoginPackage;
	}

	/**
	 * Static and volatile: one flag for all devices, set by doNextRequest and cleared only by
	 * doRemoveCurrentRequest.
	 */
	public static volatile boolean operationInProgress = false;

}
