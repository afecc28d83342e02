/*
 * Checks whether a Bluetooth device may be used by the app. A MAC address already recorded as
 * authorized returns SUCCESS at once. Otherwise a JSON POST describing the app and the device is
 * sent over HTTPS, and the reply's code is mapped to an AuthorizationResult. A SUCCESS reply is
 * recorded against the MAC so that later calls skip the network, and a non-200 status is thrown as
 * an IOException.
 */
package com.calrovia.android.ble.core.validation;

import android.text.TextUtils;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.util.HttpsUtils;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * <p>
 * 功能描述：设备授权验证
 */
public class DeviceAuthorizationValidation {

    public static AuthorizationResult validate(DeviceInfo deviceInfo) throws Exception {

        // The local check comes first, so a MAC that has already been authorized never causes a
        // network request.
        if (PreferenceUtils.authedDevice(deviceInfo.getMac())) {
            return AuthorizationResult.SUCCESS;
        }

        //校验链接地址
        String serviceURL = "https://sports.example/rbac-web/auth/app";

        HttpsURLConnection connection = HttpsUtils.createPostConnection(serviceURL);

        //初始化参数
        JSONObject requestParams = new JSONObject();
        requestParams.put("artifactId", ApplicationContext.context.getPackageName());
        requestParams.put("platform", 2);
        requestParams.put("appId", ApplicationContext.getParams("appId"));
        requestParams.put("serviceId", "device-activate");
        requestParams.put("serviceVersion", "1.0");
        requestParams.put("uuid", deviceInfo.getMac());

        //设备信息，用于标识
        requestParams.put("mac", deviceInfo.getMac());
        //设备型号
        if (TextUtils.isEmpty(deviceInfo.getModelNumber())) {
            // This falls back to the device name and writes it into the passed DeviceInfo, so the
            // caller's object keeps the change after the call returns.
            deviceInfo.setModelNumber(deviceInfo.getDeviceName());
        }
        requestParams.put("model", deviceInfo.getModelNumber());

        HttpsUtils.setRequestBody(connection, requestParams);

        // The body is written before this call because getResponseCode sends the request and
        // blocks until the status line arrives.
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpsURLConnection.HTTP_OK) {
            String response = HttpsUtils.getResponseBody(connection);
            JSONObject jsonObject = new JSONObject(response);

            // An empty JSON object yields UN_KNOWN without logging and without caching the MAC.
            if (jsonObject.length() == 0) {
                return AuthorizationResult.UN_KNOWN;
            }

            Log.i(EventType.NET, deviceInfo.getMac(), "requestParams: " + requestParams.toString() + " response: " + response);

            // The code field is cast to Integer and mapped through AuthorizationResult.valueOf,
            // and only a SUCCESS result is cached.
            Integer code = (Integer) jsonObject.get("code");
            AuthorizationResult authorizationResult = AuthorizationResult.valueOf(code.intValue());
            //已授权的设备，加入到缓存中
            if (authorizationResult == AuthorizationResult.SUCCESS) {
                PreferenceUtils.addAuthDevice(deviceInfo.getMac());
            }

            return authorizationResult;
        } else {
            throw new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode);
        }
    }

}
