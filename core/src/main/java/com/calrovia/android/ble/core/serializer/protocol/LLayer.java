/*
 * Reassembles incoming link-layer frames from a peripheral into one transport-layer frame, and
 * sends outgoing commands one frame per GATT write. acceptData collects frames by serial number
 * and, once totalFrame of them are present, concatenates and trims their payloads, builds an R,
 * then passes it to onReceiveFullPackage and then to process. Outgoing commands queue in
 * commandCacheQueue: writeCommand enqueues, writeNext writes the head command's next frame, and
 * onLLFrameWriteDone marks that frame done, then writes the next frame or retires the command. The
 * frame classes are read from the subclass's generic arguments, so a concrete subclass must bind T
 * and R directly.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.util.ByteArrayUtils;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public abstract class LLayer<T extends LLFrame, R extends TLFrame, P extends Peripheral> {

    /**
     * Keyed by frame serial number. Cleared when frame 0 arrives, when a packet completes and when
     * a gap is found.
     */
    protected Map<Integer, T> llFrames = new HashMap<>();
    /**
     * -1 means no packet is in progress; frame 0 sets the real count.
     */
    protected int totalFrame = -1;
    protected int totalLength = 0;
    /**
     * Default MTU handed to each frame's fromBytes.
     */
    protected int mtu = 20;
    protected P peripheral;
    protected Queue<CommandCache> commandCacheQueue = new ConcurrentLinkedQueue<>();
    /**
     * The head command being written, still left in the queue; null when idle.
     */
    protected CommandCache currentCommand = null;
    /**
     * The last frame written. writeNext does nothing until its writeDone flag is set.
     */
    protected T currentLLFrame;

    public LLayer(P peripheral) {
        this.peripheral = peripheral;
    }

    /**
     * Subclasses may return true to consume data before reassembly; the default lets everything
     * through.
     */
    public boolean interceptorAccept(P peripheral, byte[] data, UUID characteristicUuid) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public void acceptData(P peripheral, byte[] data, UUID characteristicUuid) {
        Log.i(EventType.BLE, peripheral.getId(), "accept data from uuid : " + characteristicUuid.toString() + " data package: " + DataUtils.byte2hexString(data));
        if (interceptorAccept(peripheral, data, characteristicUuid)) {
            return;
        }
        // Only the direct superclass's type arguments are read: pType[0] is the link frame class
        // and pType[1] is the transport frame class. If the subclass is not directly
        // parameterized, data is dropped without a log.
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return;
        }
        Type[] pType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        if (pType == null || pType.length == 0) {
            return;
        }
        Class<T> llClazz = (Class) pType[0];
        T llFrame = null;
        try {
            // Needs a public no-arg constructor. Any failure is logged and leaves llFrame null, so
            // the chunk is discarded.
            llFrame = (T) llClazz.newInstance().fromBytes(data, getMtu());
        } catch (Exception ex) {
            Log.e(EventType.NOR, peripheral.getId(), "could not create instance");
        }
        // A serial number may exceed the stored count by at most one. With 2 frames stored, serial
        // 3 is accepted and serial 4 is dropped.
        if (llFrame == null || llFrame.getFrameSerialNumber() > llFrames.size() + 1) {
            Log.i(EventType.NOR, peripheral.getId(), "illegal deSerializer, unreginized value");
            return;
        }
        // Frame 0 starts a new packet: it discards any partial frames and takes the frame count
        // from itself.
        if (llFrame.getFrameSerialNumber() == 0) {
            llFrames.clear();
            totalFrame = llFrame.getTotalFrame();
            if (totalFrame == 0) {
                return;
            }
        }
        // A repeated serial number overwrites its earlier frame, so the count does not grow. If
        // frame 1 arrives while totalFrame is still -1, it passes the size check but fails the gap
        // check below, because key 0 is missing.
        llFrames.put(llFrame.getFrameSerialNumber(), llFrame);
        if (llFrames.size() < totalFrame) {
            return;
        }
        // The keys must run from 0 to size-1. Any gap resets all reassembly state.
        for (int j = 0; j < llFrames.size(); j++) {
            if (llFrames.get(j) == null) {
                Log.i(EventType.NOR, peripheral.getId(), "illegal deSerializer, incomplete frames");
                llFrames.clear();
                totalLength = totalFrame = -1;
                return;
            }
        }
        // The packet serial number and the sid come only from frame 0.
        byte[] result = llFrames.get(0).getPayload();
        byte[] packetNumber = llFrames.get(0).getPacketSerialNumber();
        short sid = llFrames.get(0).getSid();
        int i = 1;
        while (i < llFrames.size()) {
            result = ByteArrayUtils.concat(result, llFrames.get(i).getPayload());
            i++;
        }
        // The subclass works out the declared length. trimPayload must run before the reset below,
        // because it reads totalFrame.
        totalLength = getTotalLength(result.length, llFrames.get(0), characteristicUuid);
        result = LLFrame.trimPayload(totalLength, totalFrame, result);
        llFrames.clear();
        totalLength = totalFrame = -1;
        Class<R> tlClazz = (Class) pType[1];
        R tlFrame = null;
        try {
            // R also needs a no-arg constructor. The payload is parsed before mac, serial and sid
            // are set, so parsing cannot use them. Any exception is logged and the packet is lost.
            tlFrame = tlClazz.newInstance();
            tlFrame.acceptPayloadFromDevice(result);
            tlFrame.setMac(peripheral.getId());
            tlFrame.setPacketSerialNumber(packetNumber);
            tlFrame.setSid(sid);
            onReceiveFullPackage(tlFrame, characteristicUuid);
            tlFrame.process(peripheral);
            return;
        } catch (Exception ex) {
            Log.e(EventType.NOR, peripheral.getId(), "could not create instance:" + ex.getMessage());
        }
    }

    public abstract void onReceiveFullPackage(R tlFrame, UUID characteristicUuid);

    /**
     * nextCommand(peripheral) is evaluated once for the check and again for use. Only the
     * resulting command's action runs, and it receives tlFrame.
     */
    public void afterAccept(P peripheral, R tlFrame) {
        if (tlFrame.getBasicCommand() != null && tlFrame.getBasicCommand().nextCommand(peripheral) != null) {
            MeasureCommand nextCommand = tlFrame.getBasicCommand().nextCommand(peripheral);
            if (nextCommand.getAction() != null) {
                nextCommand.getAction().doAction(tlFrame, peripheral);
            }
        }
    }

    public abstract void writeValue(R tlFrame, CountDownLatch countDownLatch);

    public abstract int getTotalLength(int length, LLFrame llFrame, UUID characteristicUuid);

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Enqueues, then tries to write at once. If a frame is still in flight, writeNext returns
     * false and the command waits for onLLFrameWriteDone.
     */
    protected void writeCommand(CommandCache commandCache) {
        Log.i(EventType.NOR, peripheral.getId(), "write command to queue:" + commandCache.command);
        commandCacheQueue.offer(commandCache);
        writeNext();
    }

    /**
     * Returns true when it took a step: set up a notification, wrote a frame, or, if the
     * peripheral was not connected, cleared the queue. Returns false when idle, busy or out of
     * frames.
     */
    public boolean writeNext() {
        if (null == currentCommand) {
            // 判断是否有命令包需要处理
            if (commandCacheQueue.isEmpty()) {
                Log.i(EventType.NOR, peripheral.getId(), "当前无需要处理的写命令包");
                return false;
            }
            // peek keeps the command in the queue; onLLFrameWriteDone removes it once all its
            // frames are written.
            currentCommand = commandCacheQueue.peek();
        }
        // 判断当前命令是否执行完成
        if (null != currentLLFrame && !currentLLFrame.isWriteDone()) {
            Log.i(EventType.NOR, peripheral.getId(), "当前有正在执行的命令：" + currentCommand.command);
            return false;
        }
        // Notify-type commands call notify, with true for indication, and never advance a frame
        // index.
        if (currentCommand.getType() == CommandCache.TYPE_ENABLE_INDICATION || currentCommand.getType() == CommandCache.TYPE_ENABLE_NOTIFICATION) {
            peripheral.getBluetoothGattAttributes().notify(currentCommand.characteristic, currentCommand.getType() == CommandCache.TYPE_ENABLE_INDICATION);
            return true;
        }
        LLFrame llFrame = currentCommand.getNext();
        if (null != llFrame) {
            Log.i(EventType.BLE, peripheral.getId(), "write value to characteristic " + currentCommand.characteristic.getUuid().toString() + "payload " + DataUtils.byte2hexString(llFrame.getPayload()));
            // The value is set before writeCharacteristic, and currentLLFrame is recorded so the
            // next call waits for this write.
            currentCommand.characteristic.setValue(llFrame.getPayload());
            currentLLFrame = (T) llFrame;
            // Writes only in CONNECTED or CONNECT_GATT. Otherwise clear() drops every queued
            // command.
            if (peripheral.getConnectionState() == ConnectionState.CONNECTED || peripheral.getConnectionState() == ConnectionState.CONNECT_GATT) {
                peripheral.getBluetoothGatt().writeCharacteristic(currentCommand.characteristic);
            } else {
                clear();
            }
            return true;
        } else {
            Log.i(EventType.NOR, peripheral.getId(), "没有要写入的帧：" + currentCommand);
        }
        return false;
    }


    /**
     * For a command with 2 frames: frame 0 is written; on its completion writeNext writes frame 1
     * and returns true; on the next completion getNext yields null. The latch is then counted
     * down, nextCommand is taken, the command is removed, and writeNext starts the next queued
     * command.
     */
    public void onLLFrameWriteDone() {
        if (currentLLFrame != null) {
            currentLLFrame.setWriteDone(true);
        }
        boolean next = writeNext();
        if (next){
           return;
        }
        if (currentCommand == null) {
            return;
        }
        if (currentCommand.countDownLatch != null && currentCommand.countDownLatch.getCount() > 0) {
            try {
                Log.i(EventType.NOR, peripheral.getId(), "countDownLatch");
                currentCommand.countDownLatch.countDown();
            } catch (Exception e) {
                Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
            }
        }
        // nextCommand is read before currentCommand is cleared, since it is needed after the
        // removal.
        MeasureCommand nextCommand = null;
        if (currentCommand.command != null) {
            nextCommand = currentCommand.command.nextCommand(peripheral);
        }
        commandCacheQueue.remove(currentCommand);
        currentCommand = null;
        writeNext();
        // The follow-up action runs, with a null frame, only when no other command is queued.
        if (commandCacheQueue.isEmpty() && nextCommand != null && nextCommand.getAction() != null) {
            nextCommand.getAction().doAction(null, peripheral);
        }
    }

    /**
     * Resets only the outgoing side; the reassembly state in llFrames is kept.
     */
    public void clear() {
        commandCacheQueue.clear();
        currentCommand = null;
        currentLLFrame = null;
    }

    /**
     * One outgoing command: the target characteristic, its prepared frames in write order, the
     * MeasureCommand, and an optional latch counted down when the last frame is written.
     */
    public static class CommandCache {
        private final static int TYPE_COMMAND = 0;
        private final static int TYPE_ENABLE_INDICATION = 1;
        private final static int TYPE_ENABLE_NOTIFICATION = 2;

        private int type = TYPE_COMMAND;

        private BluetoothGattCharacteristic characteristic;
        private List<? extends LLFrame> llFrames;
        private MeasureCommand command;
        private int nextWriteIndex;
        private CountDownLatch countDownLatch;


        public CommandCache(BluetoothGattCharacteristic characteristic, List<? extends LLFrame> llFrames, MeasureCommand command, CountDownLatch countDownLatch) {
            this.characteristic = characteristic;
            this.llFrames = llFrames;
            this.command = command;
            this.countDownLatch = countDownLatch;
        }

        /**
         * Advances nextWriteIndex, so each frame is handed out once, in list order.
         */
        LLFrame getNext() {
            if (nextWriteIndex < llFrames.size()) {
                return llFrames.get(nextWriteIndex++);
            }
            return null;
        }

        public int getType() {
            return type;
        }
    }
}
