/*
 * Watches telephony call-state changes and forwards selected ones to the consumer given to
 * subscribe, as CallStateMessage objects. subscribe stores the consumer, fetches the
 * TelephonyManager and registers a new CallStateListener. unsubscribe re-registers that same
 * listener with LISTEN_NONE, so it relies on the fields subscribe set. The listener builds a
 * message for each change and calls publish. publish delivers it, logging a consumer exception
 * instead of propagating it.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.model.CallStateMessage;

import io.reactivex.functions.Consumer;

public class CallProvider implements MessageProvider<CallStateMessage> {

    private Consumer<CallStateMessage> callConsumer;
    private CallStateListener phoneListener;
    private TelephonyManager telephony;

    @Override
    public void subscribe(Context context, Consumer<CallStateMessage> consumer) {
        callConsumer = consumer;
        telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new CallStateListener();
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void unsubscribe() {
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void publish(CallStateMessage message) {
        // Without a subscribed consumer the message is dropped silently.
        if(callConsumer != null) {
            try {
                callConsumer.accept(message);
            }catch (Exception e) {
                Log.i(EventType.NOR, "publish call message error:" + e.getMessage());
            }
        }
    }

    public class CallStateListener extends PhoneStateListener {

        /**
         * Holds the last state that was published, not the last one seen; a suppressed change
         * leaves it untouched.
         */
        private int lastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            CallStateMessage message = new CallStateMessage();
            message.setContact(phoneNumber);
            // state: 0 空闲，1 响铃，2 接听
            Log.i(EventType.NOR, "call state:" + state);
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                message.setState(state);
                lastState = state;
                publish(message);
            }
            // 与响铃无关的状态变化不发布
            else if(!isSuppressed(state)) {
                message.setState(state);
                lastState = state;
                publish(message);
            }
        }

        /**
         * True for any non-ringing state that does not follow a published ringing state. Example:
         * idle to ringing publishes 1 and sets lastState to 1. Answering gives 2, which is
         * published because lastState is ringing. Hanging up gives 0 with lastState 2, so it is
         * suppressed. An outgoing call, 0 then 2, never publishes.
         */
        private boolean isSuppressed(int state) {
            return TelephonyManager.CALL_STATE_RINGING != state &&
                    TelephonyManager.CALL_STATE_RINGING != lastState;
        }
    }
}
