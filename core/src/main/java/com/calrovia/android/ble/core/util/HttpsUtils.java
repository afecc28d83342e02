/*
 * Builds HTTPS connections with a fresh TLS context and a host filter, sends a request body and
 * reads the reply as text. Callers create a connection with the GET or POST helper, then for POST
 * call setRequestBody, then read the status and getResponseBody. Failures are logged and turned
 * into null or a skipped write instead of being thrown.
 */
package com.calrovia.android.ble.core.util;

import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * the helper class for call a HTTPS API
 */
public class HttpsUtils {


    /**
     * Any exception during setup is logged and null is returned, so callers must check the result
     * before using it. Only configuration happens here; no network traffic starts until the
     * connection is used.
     */
    public static HttpsURLConnection createConnection(String url, String method) {
        try {
            // 创建SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The empty key-manager array means no client certificate is offered. Passing null
            // trust managers makes the context use the platform's default trust store.
            sslContext.init(new KeyManager[]{}, null, new SecureRandom());
            // 从上述SSLContext对象中得到SSLSocketFactory对象
            SSLSocketFactory sslFactory = sslContext.getSocketFactory();

            URL urlConnection = new URL(url);
            HttpsURLConnection urlConnect = (HttpsURLConnection) urlConnection.openConnection();
            urlConnect.setSSLSocketFactory(sslFactory); // https
            // A host passes only if it is non-empty, contains one of the two substrings and also
            // passes the default verifier. For example, "api-r1.device-cloud.example" passes the
            // substring test, and the default check then decides.
            urlConnect.setHostnameVerifier((hostname, session) -> {
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                } else {
                    return (hostname.contains("device-vendor") || hostname.contains("device-cloud"))
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            urlConnect.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnect.setRequestMethod(method);
            urlConnect.setDoInput(true); // 是否从httpUrlConnection读入

            // setRequestBody calls getOutputStream, which HttpURLConnection rejects with
            // ProtocolException unless doOutput is true. For that reason, only POST connections
            // can carry a body.
            if ("POST".equalsIgnoreCase(method)) {
                urlConnect.setDoOutput(true); // 是否向httpUrlConnection输出
            }

            return urlConnect;
        } catch (Exception e) {
            Log.e(EventType.NET,Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return null;
    }



    /**
     * 创建POST方式的https连接
     *
     * @param url 请求的url地址
     */
    public static HttpsURLConnection createPostConnection(String url) {
        Log.i(EventType.NET,"request url = " + url + ";method = post");
        return createConnection(url, "POST");
    }

    public static HttpsURLConnection createGetConnection(String url) {
        Log.i(EventType.NET,"request url = " + url + ";method = get");
        return createConnection(url, "GET");
    }

    /**
     * The body is obj.toString() encoded with the platform default charset. writeAll closes the
     * output stream afterwards. An IOException is logged, not rethrown, so the caller learns of it
     * only from the response.
     */
    public static void setRequestBody(HttpsURLConnection conn, Object obj) {
        if (null == conn || null == obj) {
            return;
        }
        try {
            writeAll(conn.getOutputStream(), obj.toString().getBytes());
        } catch (IOException e) {
            Log.e(EventType.NET, Optional.ofNullable(e.getMessage()).orElse("stream error"));
        }

    }

    public static String getResponseBody(HttpsURLConnection urlConn) {
        if (urlConn == null) {
            return null;
        }
        InputStream in = null;
        // getInputStream throws for error statuses such as 4xx and 5xx. The error stream is read
        // instead so the server's error body is still returned.
        try {
            in = urlConn.getInputStream();
        } catch (IOException e) {
            in = urlConn.getErrorStream();
        }
        String response = null;
        try {
            // The bytes are decoded with the platform default charset. A read failure leaves the
            // result null.
            response = new String(readAll(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Copies the data in 1 KB chunks, then flushes and closes the output stream. The output stream
     * cannot be reused after this.
     */
    private static void writeAll(OutputStream out, byte[] data) throws IOException {
        InputStream is = new ByteArrayInputStream(data);
        byte[] buffer = new byte[1024];
        int r;
        while ((r = is.read(buffer)) != -1) {
            out.write(buffer, 0, r);
        }
        out.flush();
        out.close();
        is.close();
    }


    /**
     * 获取指定URL的响应结果
     *
     * @param in input stream from URL
     * @return bytes from given URL
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int r;
        // Reads until end of stream, and closes the passed stream itself once everything is read.
        while ((r = in.read(buffer)) != -1) {
            baos.write(buffer, 0, r);
        }
        byte[] ret = baos.toByteArray();
        baos.close();
        in.close();
        return ret;
    }

}
