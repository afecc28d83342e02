/*
 * Turns phone call-state callbacks into CallMessage objects and hands them to one consumer.
 * subscribe registers a DefaultPhoneStateListener with the TelephonyManager, and each callback
 * builds a message and passes it through publish. The listener remembers the last published state,
 * so changes between two non-ringing states are dropped. unsubscribe detaches the listener and
 * clears all three fields.
 */
package com.calrovia.android.ble.device.band.ancs.provider;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.device.band.ancs.model.CallMessage;

import io.reactivex.functions.Consumer;

/**
 * Turns call-state changes into CallMessages. Only state 1 (ringing) carries the contact.
 */
public class CallMessageProvider implements ANCSMessageProvider<CallMessage> {

    private Consumer<CallMessage> receiver;
    private DefaultPhoneStateListener listener;
    private TelephonyManager telephonyManager;

    @Override
    public void subscribe(Context context, Consumer<CallMessage> receiver) {
        // Detaching any earlier listener first keeps a repeated subscribe from leaving two
        // listeners publishing.
        unsubscribe();
        this.receiver = receiver;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        listener = new DefaultPhoneStateListener();
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    @Override
    public void unsubscribe() {
        if (telephonyManager != null && listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        listener = null;
        telephonyManager = null;
        receiver = null;
    }

    @Override
    public void publish(CallMessage message) {
        // Before subscribe or after unsubscribe the message is dropped. Consumer errors are logged
        // rather than thrown back into the telephony callback.
        if (receiver != null)
            try {
                receiver.accept(message);
            } catch (Exception e) {
                Log.i(EventType.NOR, "publish call message error:"+e.getMessage());
            }

    }

    public class DefaultPhoneStateListener extends PhoneStateListener {
        /**
         * Holds the last published state. It starts at 0, CALL_STATE_IDLE.
         */
        private int currentPhoneState = 0;

        public DefaultPhoneStateListener() {
            super();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            CallMessage message = new CallMessage();
            message.setContact(incomingNumber);
            Log.i(EventType.NOR, "call state:" + state);
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                message.setState(state);
                // Recording ringing lets the next idle or offhook change pass isSuppressed once.
                currentPhoneState = state;
                publish(message);
            } else {
                // Example: idle→ringing→offhook→idle publishes 1 and 2, then drops 0 because
                // offhook was the last published state. An idle report right after subscribe is
                // also dropped, since currentPhoneState starts at idle.
                if (!isSuppressed(state)) {
                    message.setState(state);
                    currentPhoneState = state;
                    publish(message);
                }
            }
        }

        /**
         * Returns false when this state or the last published state is ringing.
         */
        private boolean isSuppressed(int state) {
            if (TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_RINGING == currentPhoneState) {
                return false;
            }
            return true;
        }
    }
}
