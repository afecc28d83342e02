/*
 * Answers or ends the ringing phone call. Calls go either through the telephony binder, which is
 * looked up by reflection on the system service registry, or, on API 28 and later with
 * ANSWER_PHONE_CALLS granted, through TelecomManager. Caught failures are logged and reported as a
 * false result rather than rethrown.
 */
package com.calrovia.android.ble.core.ancs.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telecom.TelecomManager;

import com.android.internal.telephony.ITelephony;
import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.utils.Log;

import java.lang.reflect.Method;

public class PhoneCall {

    /**
     * Returns true only when the binder was obtained and answerRingingCall completed without a
     * RemoteException or SecurityException. A null binder gives false with nothing further logged
     * here.
     */
    public static boolean receiveCall() {
        boolean receiveResult = false;

        try {
            ITelephony iTelephony = getITelephony();
            if (iTelephony == null) {
                return false;
            }
            iTelephony.answerRingingCall();
            receiveResult = true;
        } catch (RemoteException | SecurityException e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return receiveResult;
    }

    /**
     * Tries TelecomManager first on API 28 and later. It falls back to the reflected binder when
     * the API level is lower or the permission is not granted. A null context returns false at
     * once.
     */
    public static boolean stopCall(Context context){
        if (context == null) {
            return false;
        }

        // With the permission granted, the TelecomManager result is returned directly and the
        // binder path is skipped. An exception on this path returns false without trying the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    return telecomManager.endCall();
                }
            } catch (Exception e) {
                Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
                return false;
            }
        }

        boolean result = false;
        try {
            ITelephony iTelephony = getITelephony();
            if (iTelephony == null) {
                return false;
            }
            result = iTelephony.endCall();
        } catch (Exception e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            // After a failure, the result reports that the call was not ended.
            result = false;
        }
        return result;
    }

    /**
     * Invokes ServiceManager.getService reflectively with the telephony service name and wraps the
     * returned binder in an ITelephony proxy. Any failure is logged and null is returned, which
     * both callers turn into false.
     */
    private static ITelephony getITelephony() {
        ITelephony iTelephony = null;
        try {
            Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
            Method getService = ServiceManager.getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, Context.TELEPHONY_SERVICE);
            iTelephony = ITelephony.Stub.asInterface(binder);
        } catch (Exception e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return iTelephony;
    }

}
