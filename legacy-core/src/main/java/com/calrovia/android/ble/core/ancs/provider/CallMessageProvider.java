/*
 * Watches the phone's call state and forwards selected changes to a consumer as CallMessage
 * objects. subscribe registers a PhoneStateListener with TelephonyManager, and the listener builds
 * a message for each change and calls publish. The listener forwards every ringing event, and a
 * later state only when the previously published state was ringing, so incoming-call transitions
 * reach the consumer.
 */
package com.calrovia.android.ble.core.ancs.provider;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.android.ble.core.ancs.model.CallMessage;

import io.reactivex.functions.Consumer;

public class CallMessageProvider implements ANCSMessageProvider<CallMessage> {

    private Consumer<CallMessage> receiver;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    @Override
    public void subscribe(Context context, Consumer<CallMessage> receiver) {
        // Dropping any earlier listener first keeps repeated subscribe calls from leaving an old
        // listener registered.
        unsubscribe();
        this.receiver = receiver;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new DefaultPhoneStateListener();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The receiver is left in place; only the listener is detached, so no further call events are
     * published from it.
     */
    @Override
    public void unsubscribe() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
        phoneStateListener = null;
    }

    @Override
    public void publish(CallMessage message) {
        if (receiver != null) {
            try {
                receiver.accept(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public class DefaultPhoneStateListener extends PhoneStateListener {
        /**
         * Last published state, starting at idle; it changes only when a message is published.
         */
        private int currentPhoneState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CallMessage message = new CallMessage();
            message.setContact(incomingNumber);
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                message.setState(state);
                currentPhoneState = state;
                publish(message);
            } else if (!isSuppressed(state)) {
                message.setState(state);
                currentPhoneState = state;
                publish(message);
            }
        }

        /**
         * True unless the new state or the last published state is ringing.
         */
        private boolean isSuppressed(int state) {
            return !(TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_RINGING == currentPhoneState);
        }
    }

}
