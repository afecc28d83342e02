/*
 * Resolves a phone number to a contact display name through the contacts provider. The
 * one-argument method uses the application context and falls back to the number itself when no
 * name is found. The two-argument method queries the phone-lookup filter URI and, if that query
 * throws, retries once with the legacy Contacts.Phones filter. It returns an empty string when
 * nothing matches or both queries fail.
 */
package com.calrovia.android.ble.device.band.ancs.telephony;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

/**
 * 通过phone号码去通讯录中得到名字
 */
public class ContactNameLookup {

    public static String getContactNameByNumber(String phoneNumber) {
        final Context context = ApplicationContext.context;

        String contactName = getContactNameByNumber(context, phoneNumber);
        // Null and empty names both fall back to the raw number.
        if (contactName == null || contactName.length() == 0) {
            contactName = phoneNumber;
        }

        return contactName;
    }

    static public String getContactNameByNumber(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = null;

        // first try
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        try {
            pCur = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                    projection,
                    null,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            // try backup
            try {
                pCur = cr.query(
                        Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber)),
                        projection,
                        null,
                        null,
                        null);
            } catch (Exception e1) {
                String backUpErrMsg = Optional.ofNullable(e1.getMessage()).orElse("NPE");
                Log.e(EventType.NOR, backUpErrMsg);
            }
        }

        // Starts empty so that a failed or empty lookup returns "" rather than null.
        String contactName = "";
        if (pCur != null) {
            int pCurCount = pCur.getCount();
            if (pCurCount > 0 && pCur.moveToFirst()) {
                // Column 1 is DISPLAY_NAME, following the projection, and only the first matching
                // row is used.
                contactName = pCur.getString(1);
            }
            // The cursor is closed after reading, whether or not a row matched.
            pCur.close();
        }
        return contactName;
    }
}
