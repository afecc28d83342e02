/*
 * Call-state changes reach the consumer through a listener that subscribe registers with the
 * TelephonyManager; the listener filters the states and hands the rest to publish. The consumer
 * stays stored after unsubscribe, which only detaches the listener.
 */
package com.calrovia.android.ble.core.ancs.provider;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrovia.android.ble.core.ancs.model.CallMessage;
import com.calrovia.android.ble.core.util.Logger;

import io.reactivex.functions.Consumer;

/**
 * Forwards phone call-state changes to one consumer through a PhoneStateListener.
 */
public class CallProvider implements MessageProvider<CallMessage> {

    private Consumer<CallMessage> consumer;
    private CallStateListener listener;
    private TelephonyManager manager;

    @Override
    public void subscribe(Context context, Consumer<CallMessage> consumer) {

        this.consumer = consumer;

        // Detaches any listener from an earlier subscribe, so only one listener gets callbacks at
        // a time.
        unsubscribe();

        manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Each subscribe creates a new listener, whose lastState starts at 0 (CALL_STATE_IDLE).
        listener = new CallStateListener();

        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void unsubscribe() {
        if (manager != null && listener != null) {
            manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        listener = null;
    }

    @Override
    public void publish(CallMessage callMessage) {

        if (consumer != null){
            try {
                // Exceptions thrown by the consumer are printed and swallowed, so they never
                // escape the telephony callback.
                consumer.accept(callMessage);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    public class CallStateListener extends PhoneStateListener {

        /**
         * Holds the last published state, not the last received one. For RINGING, OFFHOOK, IDLE,
         * OFFHOOK is published and stored, so the IDLE after it is dropped.
         */
        private int lastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String number) {

            CallMessage message = new CallMessage();
            message.setContact(number);

            Logger.i("call state:"+state);

            // A ringing state is always published.
            if (TelephonyManager.CALL_STATE_RINGING == state){

                message.setState(state);
                // Storing RINGING lets the next non-ringing state through.
                lastState = state;

                CallProvider.this.publish(message);

            }else {

                // Any other state is published only right after ringing. So RINGING→OFFHOOK and
                // RINGING→IDLE are sent, while OFFHOOK→IDLE or an outgoing IDLE→OFFHOOK are not.
                if (!isCallEnded(state)) {
                    message.setState(state);

                    lastState = state;

                    CallProvider.this.publish(message);
                }
            }
        }

        /**
         * Returns true, meaning the state is dropped, when neither the new state nor the last
         * published one is RINGING.
         */
        private boolean isCallEnded(int state){

            if (TelephonyManager.CALL_STATE_RINGING != state &&
                    TelephonyManager.CALL_STATE_RINGING != lastState){
                return true;
            }

            return false;
        }
    }
}
