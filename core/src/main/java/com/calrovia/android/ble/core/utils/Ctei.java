/*
 * Fetches a device's CTEI code over HTTPS, looked up by its MAC with colons removed, and stores it
 * on the DeviceInfo. A CTEI already set skips the request.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Ctei {

    public static boolean getCtei(DeviceInfo deviceInfo) throws Exception {
        if (deviceInfo.getCtei() != null) {
            return true;
        }
        HttpsURLConnection conn = HttpsConnection.createGetConnection("https://api-r1.device-service.example/device-rest/api/thirdparty/chinatelecom/v1.0/getCteiByMac?requestId=1&mac=" + deviceInfo.getMac().replace(":", ""));
        try {
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 is read; any other code throws IOException, and the finally block
            // disconnects in every case.
            if (responseCode != -1 && responseCode == 200) {
                String responseString = HttpsConnection.getResponseBody(conn);
                JSONObject jsonObject = new JSONObject(responseString);
                // An empty JSON object returns false before anything is logged.
                if (jsonObject.length()  == 0) {
                    return false;
                }
                Log.i(EventType.NOR, " response: " + responseString);

                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // optString gives an empty string when "ctei" is absent, so the emptiness
                    // check covers both missing and blank values; only a non-empty value is
                    // stored.
                    String ctei = data.optString("ctei");

                    if (!TextUtils.isEmpty(ctei)) {
                        deviceInfo.setCtei(ctei);
                        return true;
                    }

                }
                return false;
            }
            throw new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode);
        } finally {
            conn.disconnect();
        }
    }

}
