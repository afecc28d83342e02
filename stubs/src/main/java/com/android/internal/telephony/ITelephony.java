/*
 * Stand-in for Android's hidden com.android.internal.telephony.ITelephony (an AIDL interface that
 * is not in the public SDK). android-all 15's copy lacks endCall and answerRingingCall, which the
 * band's PhoneCallHelper calls before API 26 (answer) and 28 (end). Only the members PhoneCallHelper
 * uses are declared; on a device the framework's own class is loaded in place of this one, and so is
 * android-all's under Robolectric (its sandbox looks in android-all before the class path), so this
 * declaration serves the compiler only.
 */
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

        /**
         * The local interface behind the binder, or null: this stand-in has no remote proxy.
         */
        public static ITelephony asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITelephony ? (ITelephony) local : null;
        }
    }
}
