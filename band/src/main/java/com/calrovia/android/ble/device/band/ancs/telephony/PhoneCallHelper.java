/*
 * Answers and ends phone calls for the band. Each operation uses TelecomManager on newer releases,
 * from API 26 for answering and from API 28 for ending. Older releases reach the hidden ITelephony
 * binder through reflection on ServiceManager. Each method reports success as a boolean and logs
 * the messages of the exceptions it catches, writing "NPE" when a message is null.
 */
package com.calrovia.android.ble.device.band.ancs.telephony;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telecom.TelecomManager;

import com.android.internal.telephony.ITelephony;
import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.lang.reflect.Method;

public class PhoneCallHelper {

    /**
     * From API 26 answers through TelecomManager: false when that throws (e.g. no
     * ANSWER_PHONE_CALLS). Before, false when the telephony binder cannot be obtained or the
     * remote call throws, and true once answerRingingCall returns.
     */
    public static boolean receiveCall() {
        // 安卓 8 以上通过 TelecomManager 接听电话: the framework's ITelephony has no answerRingingCall there
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                TelecomManager manager = (TelecomManager) ApplicationContext.context.getSystemService(Context.TELECOM_SERVICE);
                // acceptRingingCall returns nothing, so success is assumed when it does not throw.
                manager.acceptRingingCall();
                return true;
            } catch (Exception e) {
                String errMsg = Optional.ofNullable(e.getMessage()).orElse("NPE");
                Log.e(EventType.NOR, errMsg);
                return false;
            }
        }
        try {
            ITelephony iTelephony = PhoneCallHelper.getTelephony();
            if (iTelephony == null) {
                return false;
            }
            iTelephony.answerRingingCall();
            return true;
        } catch (RemoteException | SecurityException e) {
            String errMsg = Optional.ofNullable(e.getMessage()).orElse("NPE");
            Log.e(EventType.NOR, errMsg);
        }
        return false;
    }

    public static boolean stopCall(Context context) {
        // Unlike receiveCall, this uses the caller's context and returns false at once when it is
        // null.
        if (context == null) {
            return false;
        }
        // 安卓 9 以上通过 TelecomManager 关闭电话
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                // endCall's own result is passed through, so false can also mean no call was ended
                // even though nothing threw.
                return manager.endCall();
            } catch (Exception e) {
                String errMsg = Optional.ofNullable(e.getMessage()).orElse("NPE");
                Log.e(EventType.NOR, errMsg);
                return false;
            }
        }
        boolean retVal;
        try {
            ITelephony iTelephony = getTelephony();
            if (iTelephony == null) {
                // A ITelephony is null so can not reject this call.
                return false;
            }

            retVal = iTelephony.endCall();
        } catch (Exception e) {
            String errMsg = Optional.ofNullable(e.getMessage()).orElse("NPE");
            Log.e(EventType.NOR, errMsg);
            // On an exception the call was not ended.
            retVal = false;
        }

        return retVal;
    }

    private static ITelephony getTelephony() {
        Method getService;
        ITelephony api = null;
        try {
            // ServiceManager is a hidden framework class, so it is looked up by name. Any failure
            // in the lookup or the invoke is logged and null is returned, which the callers treat
            // as failure.
            getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            IBinder serviceBinder = (IBinder) getService.invoke(null, Context.TELEPHONY_SERVICE);
            api = ITelephony.Stub.asInterface(serviceBinder);
        } catch (Exception e) {
            String errMsg = Optional.ofNullable(e.getMessage()).orElse("NPE");
            Log.e(EventType.NOR, errMsg);
        }
        return api;
    }
}
