/*
 * Answers or ends the ringing phone call. Answering, and hanging up below Android P, go through
 * the hidden ITelephony binder obtained from ServiceManager by reflection. From P on, hanging up
 * uses TelecomManager.endCall. Failures are logged and reported as false, except on the pre-P
 * hang-up path.
 */
package com.calrovia.android.ble.device.band.ancs.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telecom.TelecomManager;

import com.android.internal.telephony.ITelephony;
import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PermissionUtil;

import java.lang.reflect.Method;

public class PhoneCall {


    /**
     * Returns true only when answerRingingCall returned without throwing. A null binder proxy
     * gives false before any call is attempted.
     */
    public static boolean receiveCall() {
        boolean result = false;
        try {
            ITelephony telephony = getITelephony();
            if (telephony == null) {
                return false;
            }
            // RemoteException and SecurityException (no privileged phone-state permission) are
            // caught here and give false.
            telephony.answerRingingCall();
            result = true;
        } catch (RemoteException | SecurityException e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return result;
    }

    public static boolean stopCall(Context context) {
        if (context == null) {
            return false;
        }
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                // endCall reports whether a call was ended. A null service or a refused permission
                // surfaces as an exception and gives false.
                result = tm.endCall();
            } catch (Exception e) {
                Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
                result = false;
            }
            return result;
        }
        try {
            ITelephony telephony = getITelephony();
            if (telephony == null) {
                return false;
            }
            result = telephony.endCall();
        } catch (Exception e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            // After a failure, the result becomes whether CALL_PHONE is granted rather than
            // whether the call was ended.
            result = PermissionUtil.checkPermission(context, "android.permission.CALL_PHONE");
        }
        return result;
    }

    private static ITelephony getITelephony() {
        ITelephony telephony = null;
        try {
            // ServiceManager is not public API, so it is loaded by name. getService is static,
            // hence the null receiver passed to invoke.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(null, Context.TELEPHONY_SERVICE);
            telephony = ITelephony.Stub.asInterface(binder);
        } catch (Exception e) {
            // Any reflection failure leaves telephony null, which both callers treat as failure.
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return telephony;
    }
}
