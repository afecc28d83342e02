/*
 * Sends log records to a remote debug service, batched and rate-limited. The first record triggers
 * a query of the user's debug state; the answer is cached in enable, and while it is false records
 * are dropped. Enabled records collect in logList. A batch is uploaded at most once every
 * DELAY_UPLOAD_TIME ms and only when no upload is in flight. After a successful upload, a timer
 * flushes whatever arrived meanwhile once the window ends. All shared state is changed under the
 * instance lock, including inside the asynchronous callbacks.
 */
package com.calrovia.android.ble.core.log.handler;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.util.HttpsUtils;
import com.calrovia.android.ble.core.log.LogRecord;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

@AutoService({LogHandler.class})
public class RemoteLogHandler implements LogHandler {
    private static final boolean DEBUG = false;
    private static final String TAG = RemoteLogHandler.class.getSimpleName();
    private static final long DELAY_UPLOAD_TIME = 5000; // 每5秒最多上报一次数据

    // Holds records not yet confirmed as uploaded. Copy-on-write lets snapshots and removeAll run
    // while other threads add.
    private List<LogRecord> logList = new CopyOnWriteArrayList<>();
    private Disposable debugStateDisposable;
    // Null until the debug-state query succeeds. It then stays fixed for the handler's lifetime.
    private Boolean enable;
    // Time in ms when the last upload started, used for the 5 s window.
    private long lastUploadLogTs;
    // Non-null exactly while an upload request is in flight, which blocks a second concurrent
    // upload.
    private Disposable uploadDisposable;
    // Pending flush timer scheduled after a successful upload.
    private Disposable delayDisposable;

    @Override
    public synchronized void handle(LogRecord logRecord) {
        // Only one state query runs at a time. Records that arrive while it runs are queued in
        // logList and go out with the first batch once enable turns true.
        if (enable == null) {
            if (debugStateDisposable == null) {
                debugStateDisposable = getDebugState()
                        .subscribeOn(Schedulers.io())
                        .subscribe(debugEnable -> {
                            // The callback runs on an io thread, so it takes the same lock as
                            // handle.
                            synchronized (this) {
                                debugStateDisposable = null;
                                enable = debugEnable;
                                pushEvent(logRecord);
                            }
                        }, throwable -> {
                            // On failure enable stays null, so the next record starts a new query.
                            synchronized (this) {
                                debugStateDisposable = null;
                            }
                        });
            } else {
                logList.add(logRecord);
            }
        } else {
            pushEvent(logRecord);
        }
    }

    private void pushEvent(LogRecord logRecord) {
        if (!enable) { // 如果没有启用远端日志调试则直接跳过
            return;
        }
        logList.add(logRecord);
        // Example: with the last upload at t=0, a record at t=3000 only waits in the list. A
        // record at t=5000 starts an upload of the whole list, as long as the earlier one has
        // finished.
        if (System.currentTimeMillis() - lastUploadLogTs >= DELAY_UPLOAD_TIME && uploadDisposable == null) {
            if (delayDisposable != null) {
                // An immediate upload supersedes the pending timer flush.
                delayDisposable.dispose();
            }
            lastUploadLogTs = System.currentTimeMillis();
            List<LogRecord> tempLogList = new ArrayList<>(logList);
            upload(tempLogList);
        }
    }

    private void upload(final List<LogRecord> allLogList) {
        // Records go out in ascending timestamp order.
        Collections.sort(allLogList, (o1, o2) -> (int) (o1.getTs() - o2.getTs()));

        uploadDisposable = Observable.create(e -> {
            String url = "https://api.example/mobile-web/api/device/debug/v1.0/uploadDeviceDebugLog";
            // The requestId is a random UUID with its hyphens removed.
            HttpsURLConnection connection = HttpsUtils.createPostConnection(url + "?requestId=" + UUID.randomUUID().toString().replaceAll("-", ""));
            JSONArray bodyJSONArray = new JSONArray();
            for (LogRecord logRecord : allLogList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appKey", logRecord.getAppId());
                jsonObject.put("userIdent", logRecord.getUserId());
                jsonObject.put("deviceId", logRecord.getDeviceId());
                jsonObject.put("mac", logRecord.getMac());
                // Enum ordinals are sent, so reordering the type or priority enums changes the
                // values the server receives.
                jsonObject.put("logType", logRecord.getType().ordinal());
                jsonObject.put("logLevel", logRecord.getPriority().ordinal());
                jsonObject.put("logTime", logRecord.getTs());
                jsonObject.put("logContent", logRecord.getContent());
                bodyJSONArray.put(jsonObject);
            }
            HttpsUtils.setRequestBody(connection, bodyJSONArray);
            int responseCode = connection.getResponseCode();
            // Any other status code, or an empty JSON body, fails the upload. The records then
            // stay in logList for the next attempt.
            if (responseCode != -1 && responseCode == HttpsURLConnection.HTTP_OK) {
                String response = HttpsUtils.getResponseBody(connection);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.length() != 0) {
                    boolean enable = (boolean) jsonObject.get("data");
                    e.onNext(enable);
                } else {
                    e.onError(new IOException("response body is empty"));
                }
            } else {
                e.onError(new IOException("Could not retrieve response code from HttpUrlConnection." + responseCode));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    synchronized (this) {
                        // Only the records that were sent are removed. Records added during the
                        // upload stay queued.
                        logList.removeAll(allLogList);
                        uploadDisposable = null;
                        // The delay is whatever remains of the window. An upload started at t=0
                        // that finishes at t=1200 waits 3800 ms. One finishing after t=5000 gets a
                        // delay of 0.
                        delayDisposable = Observable.timer(Math.max(DELAY_UPLOAD_TIME - (System.currentTimeMillis() - lastUploadLogTs), 0), TimeUnit.MILLISECONDS).subscribe(timer -> {
                            synchronized (this) {
                                if (!logList.isEmpty()) {
                                    lastUploadLogTs = System.currentTimeMillis();
                                    List<LogRecord> tempLogList = new ArrayList<>(logList);
                                    upload(tempLogList);
                                }
                                delayDisposable = null;
                            }
                        });
                    }
                }, throwable -> {
                    synchronized (this) {
                        // No timer is scheduled after a failure. Queued records are retried only
                        // when a later handle call passes the window check.
                        uploadDisposable = null;
                    }
                });
    }

    /**
     * 是否允许实时上传日志
     *
     * @return
     */
    private Observable<Boolean> getDebugState() {
        // A non-200 status or empty body yields false rather than an error. Only exceptions, such
        // as I/O or JSON failures, reach the error path.
        return Observable.create(e -> {
            String url = "https://api.example/mobile-web/api/device/debug/v1.0/queryUserDebugState";
            HttpsURLConnection connection = HttpsUtils.createPostConnection(url + "?requestId=" + UUID.randomUUID().toString().replaceAll("-", ""));
            JSONObject requestBody = new JSONObject();
            requestBody.put("appKey", ApplicationContext.getParams("appId"));
            requestBody.put("userIdent", ApplicationContext.getParams("userId"));
            HttpsUtils.setRequestBody(connection, requestBody);
            int responseCode = connection.getResponseCode();
            if (responseCode != -1 && responseCode == HttpsURLConnection.HTTP_OK) {
                String response = HttpsUtils.getResponseBody(connection);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.length() != 0) {
                    boolean enable = (boolean) jsonObject.get("data");
                    e.onNext(enable);
                } else {
                    e.onNext(false);
                }
            } else {
                e.onNext(false);
            }
        });
    }
}
