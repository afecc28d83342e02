/*
 * Reassembles device notifications into complete responses and sends outgoing messages one frame
 * at a time. On receipt, acceptData parses each notification into a packet and collects packets by
 * frame serial until expectedFrames are present. It then joins and trims their payloads and builds
 * and processes a response. For sending, enqueue and writeNext hand one frame to the GATT;
 * onLLFrameWriteDone, which must be called after each write completes, releases the next frame,
 * finishes the request and starts the next one. The receive state and the send state (writeQueue,
 * currentRequest, pendingFrame) are separate and reset independently.
 */
package com.calrovia.android.ble.core.serializer.link;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.util.ArrayUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.Command;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * The class that directly extends this one must give the type arguments concretely, because
 * acceptData reads them by reflection. The first is the packet class and the second the response
 * class, and each needs a public no-argument constructor.
 */
public abstract class PacketHandler<T extends Packet, R extends Response, P extends DeviceConnection> {

    protected Map<Integer, T> frames = new HashMap<>();

    /**
     * -1 means no message is in progress; the frame with serial 0 sets it.
     */
    protected int expectedFrames = -1;

    protected int payloadLength = 0;

    /**
     * Passed to fromBytes for each incoming packet; stays 20 until setMtu is called.
     */
    protected int mtu = 20;

    protected P owner;

    protected Queue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * Taken with peek, not poll, so the request stays at the head of the queue until all its
     * frames are written; onLLFrameWriteDone removes it.
     */
    protected WriteRequest currentRequest = null;

    /**
     * The last frame handed to the GATT; writeNext sends nothing more while this frame is not
     * marked written.
     */
    protected T pendingFrame;

    public PacketHandler(P owner) {
        this.owner = owner;
    }

    public boolean interceptorAccept(P connection, byte[] value, UUID characteristicUuid) {
        return false;
    }

    public void acceptData(P connection, byte[] value, UUID characteristicUuid) {
        // characteristicUuid must be non-null; it is dereferenced here.
        Logger.i("accept data from uuid : " + characteristicUuid.toString() + " data package: " + HexUtils.byte2hexString(value));
        // A subclass returning true consumes the data and skips all reassembly.
        if (interceptorAccept(connection, value, characteristicUuid)) {
            return;
        }
        // If the runtime class does not directly extend this one with explicit type arguments, the
        // data is dropped without a log entry.
        Type type = this.getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType))
            return;
        ParameterizedType parameterizedType = (ParameterizedType) type;
        Type[] types = parameterizedType.getActualTypeArguments();
        if (types == null || 0 == types.length)
            return;
        Class<T> packageClass = (Class<T>) types[0];

        T pack = null;
        try {
            // The new instance only serves as a parser, and fromBytes returns the packet. A
            // failure is logged and leaves pack null, which the check below rejects.
            pack = (T) packageClass.newInstance().fromBytes(value, getMtu());
        } catch (Exception e) {
            Logger.e(e, "could not create instance");
        }

        // The serial may run at most one past the count stored so far. Example: with serials 0 and
        // 1 stored, serials up to 3 pass.
        if (null == pack || pack.getFrameSerialNumber() < 0 || pack.getFrameSerialNumber() > frames.size() + 1) {
            Logger.i("illegal deSerializer, unreginized value");
            return;
        }

        // Serial 0 starts a new message and discards any partial one; a total of 0 drops the frame
        // without storing it.
        if (pack.getFrameSerialNumber() == 0) {
            frames.clear();
            expectedFrames = pack.getTotalFrame();
            if (expectedFrames == 0) {
                return;
            }
        }

        // A repeated serial replaces the earlier frame, so the count does not grow.
        frames.put(pack.getFrameSerialNumber(), pack);

        // If no serial-0 frame began this message, expectedFrames is -1, this check passes, and
        // the missing key 0 below causes a drop.
        if (frames.size() < expectedFrames) {
            return;
        } else {
            // Keys 0 to size-1 must all hold a payload; a gap, such as keys 0 and 2 only, discards
            // everything.
            for (int i = 0; i < frames.size(); ++i) {
                if (frames.get(i) == null || frames.get(i).getPayload() == null) {
                    Logger.i("incomplete frames, drop package");
                    frames.clear();
                    expectedFrames = -1;
                    payloadLength = -1;
                    return;
                }
            }
            byte[] payload = frames.get(0).getPayload();
            byte[] packetSerialNumber = frames.get(0).getPacketSerialNumber();
            for (int i = 1; i < frames.size(); ++i) {
                payload = ArrayUtils.concat(payload, frames.get(i).getPayload());
            }

            payloadLength = getTotalLength(payload.length, frames.get(0));
            // Multi-frame messages lose 4 trailing bytes, matching Packet.trimPayload. Example: a
            // length of 30 over 3 frames keeps 26 bytes. The guard keeps trimPayload's copy inside
            // the joined array.
            int trimmedLength = payloadLength - (expectedFrames > 1 ? 4 : 0);
            if (trimmedLength < 0 || trimmedLength > payload.length) {
                Logger.i("illegal payload length: " + payloadLength + ", available: " + payload.length);
                frames.clear();
                expectedFrames = -1;
                payloadLength = -1;
                return;
            }
            payload = Packet.trimPayload(payloadLength, expectedFrames, payload);

            // State is reset before the response is built, so a failure below still leaves the
            // handler ready for the next message.
            frames.clear();
            expectedFrames = -1;
            payloadLength = -1;

            // The steps run in order: parse the payload, attach frame 0's packet serial, notify
            // the subclass, then process. An exception stops the remaining steps and is only
            // logged.
            Class<R> r = (Class<R>) types[1];
            R response = null;
            try {
                response = r.newInstance();
                response.acceptPayloadFromDevice(payload);
                response.setPacketSerialNumber(packetSerialNumber);
                onReceiveFullPackage(response, characteristicUuid);
                response.process(connection);

            } catch (Exception e) {
                Logger.e(e, "could not create instance");
            }
        }
    }

    /**
     * when a full app data package is accepted, notified  app data is arrived
     *
     * @param response    device data response
     */
    public abstract void onReceiveFullPackage(R response, UUID characteristicUuid);

    /**
     * App handler accepted
     */
    public void afterAccept(P connection, R response) {
        // Does nothing unless the response carries a command with a next command; then that next
        // command's action, if any, runs with this response.
        if (response.getBasicCommand() == null
                || response.getBasicCommand().nextCommand(connection) == null) {
            return;
        }

        Command nextCommand = response.getBasicCommand().nextCommand(connection);
        if (null != nextCommand.getAction()) {
            nextCommand.getAction().doAction(response, connection);
        }
    }

    /**
     *
     * @param syncLatch for sync call
     */
    public abstract void writeValue(R response, CountDownLatch syncLatch);


    public abstract int getTotalLength(int payloadLengthWithoutMetaData, Packet f);

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * If a request is already being written, writeNext returns false and this one waits in the
     * queue.
     */
    protected void enqueue(WriteRequest request) {
        writeQueue.offer(request);
        writeNext();
    }

    /**
     * Returns true only when a frame was taken; returns false when the queue is empty, a frame is
     * still in flight, or the current request has no frames left.
     */
    public boolean writeNext() {
        if (currentRequest == null) {
            if (writeQueue.isEmpty()) {
                Logger.i("当前无需要处理的写命令包");
                return false;
            } else {
                currentRequest = writeQueue.peek();
            }
        }

        if (pendingFrame != null && !pendingFrame.isWriteDone()) {
            return false;
        }

        Packet packet = currentRequest.nextFrame();
        if (packet != null) {
            Logger.i("write value to characteristic " + currentRequest.characteristic.getUuid().toString() + "payload " + HexUtils.byte2hexString(packet.getPayload()));
            currentRequest.characteristic.setValue(packet.getPayload());
            pendingFrame = (T) packet;
            // Outside CONNECTED and CONNECT_GATT the frame is not written and every queued request
            // is discarded, and true is still returned.
            if (owner.getConnectionState() != ConnectionState.CONNECTED
                    && owner.getConnectionState() != ConnectionState.CONNECT_GATT) {
                clear();
            } else {
                owner.getBluetoothGatt().writeCharacteristic(currentRequest.characteristic);
            }
            return true;
        }

        return false;
    }

    /**
     * Marks the in-flight frame written, then sends the next frame of the current request; only
     * when none remain does it finish that request.
     */
    public void onLLFrameWriteDone() {
        if (pendingFrame != null) {
            pendingFrame.setWriteDone(true);
        }

        if (writeNext()) {
            return;
        } else {
            if (currentRequest == null) {
                return;
            }

            // Releases a caller waiting on the latch for the whole request.
            if (currentRequest.latch != null && currentRequest.latch.getCount() > 0) {
                try {
                    Logger.i("countDownLatch");
                    currentRequest.latch.countDown();
                } catch (Exception e) {
                    Logger.e(e, e.getMessage());
                }
            }

            // The next command is taken before the request is removed and the following request is
            // started.
            Command command = null;
            if (currentRequest.command != null) {
                command = currentRequest.command.nextCommand(owner);
            }

            writeQueue.remove(currentRequest);
            currentRequest = null;

            writeNext();
            // The follow-up action runs with a null frame, and only when no request is left in the
            // queue after writeNext.
            if (writeQueue.isEmpty() && command != null && command.getAction() != null) {
                command.getAction().doAction(null, owner);
            }
        }
    }

    /**
     * Clears only the send side; partially received frames are kept.
     */
    public void clear() {
        writeQueue.clear();
        currentRequest = null;
        pendingFrame = null;
    }

    /**
     * 包含底层帧数据的写请求
     */
    public static class WriteRequest {

        public WriteRequest(BluetoothGattCharacteristic characteristic, List<Packet> frames, Command command, CountDownLatch latch) {
            this.characteristic = characteristic;
            this.frames = frames;
            this.command = command;
            this.latch = latch;
        }

        private List<Packet> frames;
        private int index;
        private BluetoothGattCharacteristic characteristic;

        private Command command;

        private CountDownLatch latch;

        /**
         * Returns each frame once, in list order, then null; index never resets.
         */
        Packet nextFrame() {
            if (index < frames.size()) {
                return frames.get(index++);
            }
            return null;
        }
    }
}
