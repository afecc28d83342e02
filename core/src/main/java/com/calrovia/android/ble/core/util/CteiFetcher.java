/*
 * Asks a cloud HTTPS endpoint for a device's CTEI code by MAC address and stores the answer on the
 * DeviceInfo. A cached value short-circuits the request. A well-formed 200 reply yields true or
 * false, and any other status raises IOException.
 */
package com.calrovia.android.ble.core.util;

import android.text.TextUtils;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * the helper class for calling the API to get ctei code of the device(telecom project)
 */
public class CteiFetcher {
    /**
     * Returns true at once when a CTEI is already set. Returns false for an empty JSON object, for
     * a missing "data" object, or for an empty "ctei". The connection is disconnected in the
     * finally block on every path, including thrown exceptions.
     */
    public static boolean getCtei(DeviceInfo deviceInfo) throws Exception {

        if (deviceInfo.getCtei() != null) {
            return true;
        }


        String url = String.format("https://api-r1.device-cloud.example/device-rest/api/thirdparty/chinatelecom/v1.0/getCteiByMac?requestId=1&mac=%s",
                deviceInfo.getMac().replace(":", ""));
        HttpsURLConnection connection = HttpsUtils.createGetConnection(url);
        try {
            //这行代码会触发上面代码中的网络请求操作
            int code = connection.getResponseCode();
            // HttpURLConnection reports -1 when the reply is not valid HTTP. Both -1 and any
            // non-200 code end in an IOException that carries the code.
            if (code != -1) {
                switch (code) {
                    case HttpURLConnection.HTTP_OK:
                        String result = HttpsUtils.getResponseBody(connection);
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.length() == 0) {
                            return false;
                        }
                        Log.i(EventType.NOR," response: "+result);
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            String cteiValue = dataObject.optString("ctei");
                            if (!TextUtils.isEmpty(cteiValue)) {
                                // The CTEI is written only on a non-empty value, so later calls
                                // take the early return above.
                                deviceInfo.setCtei(cteiValue);
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    default:
                        throw new IOException("Could not retrieve response code from HttpUrlConnection." + code);
                }
            }
            throw new IOException("Could not retrieve response code from HttpUrlConnection." + code);
        } finally {
            connection.disconnect();
        }
    }
}
